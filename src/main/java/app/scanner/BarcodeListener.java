package app.scanner;

/**
 * Told about the state of a barcode scanner and the codes it reads.
 */
public interface BarcodeListener {

	/**
	 * @param event the raw event number of the reader, e.g. "6" once it is connected
	 */
	public void onConnected(String event);

	/**
	 * A code the scanner has read, on the scanner's thread.
	 */
	public void onBarcode(String code);
}
