// Stand-in for the Sonim XPand SDK (com.sonimtech.sdkplugin, a vendor jar of Sonim XP5s/XP8
// devices, not on Maven Central): the manager of the XPand accessory port that kdc.reader's
// XPandConnection uses to talk to a Koamtac KDC barcode module. Only the members the app calls.
// This stand-in has no accessory port to open, so init() reports that no XPand accessory is
// attached, and writes to a port that is not open fail with XPandException.
package com.sonimtech.sdkplugin;

public class XPandManager {

	/** init() result: the port is open. */
	public static final int XPAND_SUCCESS = 0;

	/** init() result: no XPand accessory is attached. */
	public static final int XPAND_ERROR_NO_ACCESSORY = -1;

	private static XPandManager instance;

	private boolean open = false;

	private xpandListener listener;

	private Object notifierContext;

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
	 * @return XPAND_SUCCESS, or XPAND_ERROR_NO_ACCESSORY when no accessory is attached
	 */
	public synchronized int init() {
		open = false;
		return XPAND_ERROR_NO_ACCESSORY;
	}

	/**
	 * Sets the listener that is told about the port, and the object passed back with it.
	 */
	public synchronized void setNotifier(xpandListener listener, Object context) {
		this.listener = listener;
		this.notifierContext = context;
	}

	/**
	 * Writes the bytes to the accessory and returns at once.
	 */
	public synchronized void writeData(byte[] data) throws XPandException {
		if (!open) {
			throw new XPandException("XPand port is not open");
		}
	}

	public synchronized void close() {
		open = false;
	}

	public synchronized void unregisterXpandListener(xpandListener listener) {
		if (this.listener == listener) {
			this.listener = null;
			this.notifierContext = null;
		}
	}

	/**
	 * Listener of the accessory port.
	 */
	public static class xpandListener {
		public xpandListener() {
		}
	}

	public static class XPandException extends Exception {
		public XPandException(String message) {
			super(message);
		}
	}
}
