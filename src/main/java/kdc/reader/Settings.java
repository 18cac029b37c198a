package kdc.reader;

/**
 * Holds settings about the device.
 */
class Settings {
	/**
	 * Written only through KdcReader setters; the reader drops this object on disconnect.
	 */
	public boolean optionE;
	public boolean optionF;
	public boolean optionC;
	public boolean optionD;
	public Delimiter delimiter;

	public LineEnding lineEnding;  
}
