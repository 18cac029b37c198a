package app.scanner;

import android.content.Context;

import com.sollaren.util.Logger;

import kdc.reader.Delimiter;
import kdc.reader.EventListener;
import kdc.reader.KdcReader;
import kdc.reader.LineEnding;
import kdc.reader.ReaderCallbacks;

/**
 * Implements basic capabilities of a Komatac barcode scanner
 * 
 * Must be initialized by calling connect()
 * 
 */
public class KomatacBarcodeScanner implements BarcodeScanner, ReaderCallbacks, EventListener {

	private KdcReader scanner;
	private boolean connected;
	private boolean pendingDisconnect;
	private BarcodeListener listener;

	public KomatacBarcodeScanner(Context ctx) {

	}

	/**
	 * Runs on every connect(), since each call builds a new reader instance.
	 */
	private void configure() {
		scanner.setOptionD(true);
		scanner.setOptionE(true);
		scanner.setOptionC(true);
		scanner.setOptionF(true);
		scanner.setDelimiter(Delimiter.SEMICOLON);
		scanner.setLineEnding(LineEnding.CRnLF);
	}

	@Override
	public void disconnect() {
		Logger.debug("KomatacBarcodeScanner:disconnect():Enter");
		// A null reader makes this a no-op. If the reader has not yet reported a connection,
		// closing is deferred until onEvent() sees event 6.
		if (scanner != null) {
			if (connected) {
				connected = false;
				scanner.close();
				scanner = null;
			} else {
				Logger.debug("KomatacBarcodeScanner:disconnect():Not connected-pending");
				pendingDisconnect = true;
			}
		}
	}

	@Override
	public void connect() {
		Logger.debug("KomatacBarcodeScanner:connect():Enter");
		// This object is both the callbacks and the event listener, so connection changes arrive
		// in onEvent().
		scanner = new KdcReader("XP67", this, this);
		configure();
	}

	@Override
	public void onEvent(int event) {
		Logger.debug("KomatacBarcodeScanner:ConnectionChanged(" + event + "):Enter");
		// event 6 means the reader is connected
		connected = (event == 6);

		// Clear the flag before calling disconnect(). With connected now true, that call closes
		// the reader instead of deferring again.
		if (pendingDisconnect && connected) {
			Logger.debug("KomatacBarcodeScanner:ConnectionChanged():pendingDisconnect=true");
			pendingDisconnect = false;
			disconnect();
		}

		// The listener gets every raw event number as text, not only connects.
		if (this.listener != null) {
			this.listener.onConnected(String.valueOf(event));
		}
	}

	@Override
	public void onBarcode(String code) {
		Logger.debug("KomatacBarcodeScanner:onBarcode():Enter");
		if (this.listener != null) {
			this.listener.onBarcode(code);
		}
	}

	@Override
	public void trigger() {
		Logger.debug("KomatacBarcodeScanner:trigger():Enter");
		// Throws if called before connect() or after a disconnect has set the reader to null.
		scanner.reset();
	}

	@Override
	public void setListener(BarcodeListener listener) {
		this.listener = listener;
	}
}
