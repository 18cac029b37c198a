package kdc.reader;

/**
 * Kept in Settings by KdcReader.setLineEnding.
 */
public enum LineEnding {
	NONE,
	LF,// Line Feed
	CR,// Carriage Return
	TAB,
	/**
	 * CR followed by LF.
	 */
	CRnLF
}
