package app.scanner;

/**
 * Specifications about what a barcode scanner must support
 */
public interface BarcodeScanner {

	public void disconnect2();

	public void connect2();

	/**
	 * Requires a prior connect2(), because the reader is only created there.
	 */
	public void trigger2();

	public void setListener(BarcodeListener listener);
}
