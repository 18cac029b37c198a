package kdc.reader;

// Enum for all possible values of the "Output Mode" setting.
public enum OutputMode {
	/**
	 * Ordinals go to the device, so reordering changes the value sent.
	 */
	BARCODE_ONLY,
	PACKET_DATA;
	
	/**
	 * Null for any reply value other than 0 or 1.
	 */
	static OutputMode fromOrdinal(int ordinal) {
		for (OutputMode val : OutputMode.values()) {
			if (val.ordinal() == ordinal) {
				return val;
			}
		}
		
		return null;
	}
}
