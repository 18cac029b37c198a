// Stand-in for the Sonim XPand SDK (com.sonimtech.sdkplugin, a vendor jar of Sonim XP5s/XP8
// devices, not on Maven Central): the manager of the XPand accessory port that kdc.reader's
// XPandConnection uses to talk to a Koamtac KDC barcode module. Only the members the app calls.
// It plays a device with a KBMXP67 reader attached: init() opens the port, and the reader answers
// each command written to it the way KdcReader reads replies (the reply data, then ACK, or NAK for
// a command it does not know); the trigger command "D" makes it read the code in front of it
// (presentBarcode) and send that code followed by CR LF. Replies come on the reader's own thread
// through the listener's onDataReceived, as from the real port.
package com.sonimtech.sdkplugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class XPandManager {

	/** init() result: the port is open. */
	public static final int XPAND_SUCCESS = 0;

	/** Reply end: the command was done. */
	public static final byte ACK = 0x06;
	/** Reply end: the command was refused. */
	public static final byte NAK = 0x15;

	/** Serial number of the reader; its third character is the model code of a KBMXP67. */
	private static final String SERIAL = "XPU0000067";
	private static final String VERSION = "1.0.0";

	private static XPandManager instance;

	private boolean open = false;

	private xpandListener listener;

	/** The reader's output mode setting (0 barcode only, 1 packet data). */
	private int outputMode = 0;

	/** The code the reader reads on its next trigger. */
	private String barcode = "012345678905";

	private final ExecutorService reader = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "XPand reader");
			thread.setDaemon(true);
			return thread;
		}
	});

	private XPandManager() {
	}

	public static synchronized XPandManager getXpandInstance() {
		if (instance == null) {
			instance = new XPandManager();
		}
		return instance;
	}

	/**
	 * Opens the accessory port. May be called again after close().
	 * @return XPAND_SUCCESS: the reader is attached
	 */
	public synchronized int init() {
		open = true;
		return XPAND_SUCCESS;
	}

	/**
	 * Sets the listener that gets what the accessory sends (context: the caller's own object).
	 */
	public synchronized void setNotifier(xpandListener listener, Object context) {
		this.listener = listener;
	}

	/**
	 * Writes the bytes to the accessory and returns at once; the reader's answer follows on its
	 * own thread.
	 */
	public synchronized void writeData(byte[] data) throws XPandException {
		if (!open) {
			throw new XPandException("XPand port is not open");
		}
		final String command = new String(data);
		// the code in front of the reader when it is triggered
		final String code = barcode;
		reader.execute(new Runnable() {
			public void run() {
				byte[] reply = answer(command, code);
				if (reply != null) {
					deliver(reply);
				}
			}
		});
	}

	public synchronized void close() {
		open = false;
	}

	public synchronized void unregisterXpandListener(xpandListener listener) {
		if (this.listener == listener) {
			this.listener = null;
		}
	}

	/**
	 * Puts a code in front of the reader: the next trigger reads it.
	 */
	public synchronized void presentBarcode(String code) {
		barcode = code;
	}

	/**
	 * The reader's answer to one command, or null for none.
	 */
	private synchronized byte[] answer(String command, String code) {
		if (command.equals("W")) {
			return reply(new byte[0], ACK);
		} else if (command.equals("M") || command.equals("V")) {
			return reply(SERIAL.getBytes(), ACK);
		} else if (command.equals("Iv")) {
			return reply(VERSION.getBytes(), ACK);
		} else if (command.equals("GnF")) {
			return reply(new byte[]{(byte) outputMode}, ACK);
		} else if (command.startsWith("w") && command.endsWith("#")) {
			try {
				int mode = Integer.parseInt(command.substring(1, command.length() - 1), 16);
				if (mode == 0 || mode == 1) {
					outputMode = mode;
					return reply(new byte[0], ACK);
				}
			} catch (NumberFormatException e) {
			}
			return reply(new byte[0], NAK);
		} else if (command.equals("D")) {
			// the trigger: no reply, the code read follows
			return (code + "\r\n").getBytes();
		}
		return reply(new byte[0], NAK);
	}

	private static byte[] reply(byte[] data, byte end) {
		byte[] bytes = new byte[data.length + 1];
		System.arraycopy(data, 0, bytes, 0, data.length);
		bytes[data.length] = end;
		return bytes;
	}

	private void deliver(byte[] data) {
		xpandListener target;
		synchronized (this) {
			target = open ? listener : null;
		}
		if (target != null) {
			target.onDataReceived(data);
		}
	}

	/**
	 * Listener of the accessory port: gets the bytes the accessory sends.
	 */
	public static class xpandListener {
		public xpandListener() {
		}

		public void onDataReceived(byte[] data) {
		}
	}

	public static class XPandException extends Exception {
		public XPandException(String message) {
			super(message);
		}
	}
}
