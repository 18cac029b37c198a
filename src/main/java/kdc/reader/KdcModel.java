/*
 * Lists the reader models, each given a one-character code, a display name and four boolean flags,
 * with UNKNOWN last. The code is what DeviceInfo compares with the third character of a
 * ten-character device serial.
 */
package kdc.reader;

/**
 * Enum for all possible KDC models.
 */
enum KdcModel {
	KDC100("2", "KDC100", false, false, false, false),
	KDC200("3", "KDC200", false, false, false, false),
	KDC250("7", "KDC250", false, false, true, false),
	KDC300("5", "KDC300", true, false, false, false),
	KDC410("8", "KDC410", false, false, false, false),
	KDC420("9", "KDC420", true, false, false, false),
	KDC415("A", "KDC415", false, true, false, false),
	KDC425("B", "KDC425", true, true, false, false),
	KDC430("C", "KDC430", false, true, false, false),
	KDC350L("E", "KDC350L", false, false, true, true),
	KDC350C("F", "KDC350C", true, false, true, true),
	KDC450("G", "KDC450", true, false, false, true),
	KDC350L2("J", "KDC350L2", false, false, true, true),
	KDC350C2("K", "KDC350C2", true, false, true, true),
	KDC415R2("L", "KDC415R2", false, true, false, true),
	KDC425R2("M", "KDC425R2", true, true, false, true),
	KDC411("N", "KDC411", false, false, false, false),
	KDC421("O", "KDC421", true, false, false, false),
	KDC350C2KT("P", "KDC350C2KT", true, false, false, false),	
	KDC20("Q", "KDC20", false, false, false, false),
	KDC20i("R", "KDC20i", false, false, false, false),
	KDC30("S", "KDC30", true, false, false, false),
	KDC30i("T", "KDC30i", true, false, false, false),
	KBMXP67("U", "KBMXP67", false, false, false, false),
	UNKNOWN("", "Unknown", false, false, false, false);
	
	String code;

	/**
	 * Only the code is stored in a field; the name and flags passed to each constant are not kept.
	 */
	KdcModel(String code, String name, boolean isUsb, boolean secondOption, boolean thirdOption, boolean fourthOption) {
		this.code = code;
	}

	/**
	 * DeviceInfo compares this value with the model code taken from the serial.
	 */
	public String getCode() {
		return code;
	}

}
