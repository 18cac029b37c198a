package app.scanner;

/**
 * Told about the state of a barcode scanner.
 */
public interface BarcodeListener {

	/**
	 * @param device the raw event number of the reader, e.g. "6" once it is connected
	 */
	public void onConnected(String device);
}
