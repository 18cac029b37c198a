/*
 * Separator choices that the reader's Settings can hold.
 */
package kdc.reader;

public enum Delimiter {	
	NONE,
	TAB,
	SPACE,
	COMMA,
	SEMICOLON
}
