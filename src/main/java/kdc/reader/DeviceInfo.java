/*
 * Holds the serial, model code, version and output mode read from the device; the model code is
 * the serial's third character, set only for ten-character serials.
 */
package kdc.reader;

/**
 * Contains information about the connected device.
 */
class DeviceInfo {
	String serialNumber = "";
	String modelCode = "";
	String version;
	OutputMode outputMode;
	
	DeviceInfo(String serial) {
		KdcModel model = KdcModel.UNKNOWN;

		if (serial.length() != 10) return;
		
		serialNumber = serial;
		modelCode = serial.substring(2,3);

		for (KdcModel aModel : KdcModel.values()) {
			if (aModel.getCode().equals(modelCode)){
				break;
			}
		}
	}
}
