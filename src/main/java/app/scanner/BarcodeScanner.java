package app.scanner;

/**
 * Specifications about what a barcode scanner must support
 */
public interface BarcodeScanner {

	public void disconnect();

	public void connect();

	/**
	 * Requires a prior connect(), because the reader is only created there.
	 */
	public void trigger();

	public void setListener(BarcodeListener listener);
}
