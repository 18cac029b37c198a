/*
 * Packs a byte array big-endian into an int; {1, 2} gives 258.
 */
package kdc.reader;

class ByteUtils {
	static int bytesToInt(byte[] bytes) {
		int ret = 0;
		
		for (byte aByte : bytes) {
			ret <<= 8;
			ret |= (int) aByte & 0xFF;
		}
		
		return ret;
	}
}
