/*
 * Writes request XML by appending straight to a caller's StringBuffer, so elements are built in
 * call order and nesting is never checked. openTag and openTagIndexed start elements, the value
 * helpers write whole elements through appendString, and appendAttribute edits the start tag
 * written last. Escaping is applied to values and attribute values, but not to names or to content
 * passed to wrapTag.
 */
package com.sollaren.util;

import java.util.Vector;

/**
 * Builds the XML bodies of the requests. Everything is appended to a StringBuffer.
 * <ul>
 * <li>Bodies start with no XML declaration: HEADER is empty.</li>
 * <li>Elements: openTag writes {@code <name>} (name may carry attributes), closeTag
 * {@code </name>}, the value helpers {@code <name>value</name>}. Indexed elements carry the index
 * as attribute i: {@code <field i="3">}.</li>
 * <li>Attributes: appendIntAttr and the char-named helpers add {@code  name="value"} to the start
 * tag that ends the buffer.</li>
 * <li>User id: element {@code <uid>} (the setup reply's name), attribute uid in a start tag.</li>
 * <li>Login in {@code <stp>}: {@code <ptn>phone</ptn><uid>id</uid>} or
 * {@code <an>account</an><un>user</un>}.</li>
 * <li>Booleans are 1 or 0; list values are {@code <v>} elements.</li>
 * </ul>
 * Several callers use other names for the same operation; those are one-line delegates.
 */
public class XmlBuilder
{
	public static final String HEADER = "";

	public static final String USER_ID = "uid";
	public static final String INDEX = "i";
	public static final String VALUE = "v";

	// ---- start and end tags

	public static void openTag(StringBuffer sb, String name) {
		sb.append('<').append(name).append('>');
	}

	public static void startTag(StringBuffer sb, String name) {
		openTag(sb, name);
	}

	public static void openElement(StringBuffer sb, String name) {
		openTag(sb, name);
	}

	public static void openTagIndexed(StringBuffer sb, String name, int index) {
		// Example: openTagIndexed(sb, "field", 3) appends <field i="3">, the same start tag that
		// openTag(sb, "field") followed by appendIndex(sb, 3) produces.
		sb.append('<').append(name).append(' ').append(INDEX).append("=\"").append(index).append("\">");
	}

	public static void openElement(StringBuffer sb, String name, int index) {
		openTagIndexed(sb, name, index);
	}

	public static void startIndexedTag(StringBuffer sb, String name, int index) {
		openTagIndexed(sb, name, index);
	}

	public static void openIndexedElement(StringBuffer sb, String name, int index) {
		openTagIndexed(sb, name, index);
	}

	public static void closeTag(StringBuffer sb, String name) {
		sb.append("</").append(name).append('>');
	}

	public static void endTag(StringBuffer sb, String name) {
		closeTag(sb, name);
	}

	public static void closeElement(StringBuffer sb, String name) {
		closeTag(sb, name);
	}

	public static void endIndexedTag(StringBuffer sb, String name) {
		closeTag(sb, name);
	}

	public static void closeIndexedElement(StringBuffer sb, String name) {
		closeTag(sb, name);
	}

	/**
	 * {@code <name i="index">content</name>}; content is taken as it is (already XML).
	 */
	public static void wrapTag(StringBuffer sb, String name, int index, StringBuffer content) {
		// content goes in unescaped, so it must already be valid XML; an empty buffer gives an
		// empty indexed element.
		openTagIndexed(sb, name, index);
		sb.append(content);
		closeTag(sb, name);
	}

	// ---- elements with a value

	/**
	 * {@code <name>text</name>} with text XML-escaped; null is written as empty.
	 */
	public static void appendString(StringBuffer sb, String name, String value) {
		openTag(sb, name);
		sb.append(escape(value));
		closeTag(sb, name);
	}

	public static void addString(StringBuffer sb, String name, String value) {
		appendString(sb, name, value);
	}

	public static void appendValue(StringBuffer sb, String name, String value) {
		appendString(sb, name, value);
	}

	public static void appendLong(StringBuffer sb, String name, long value) {
		// Example: appendLong(sb, "n", -5) gives <n>-5</n>; the int variants widen to long and
		// write the same text.
		appendString(sb, name, String.valueOf(value));
	}

	public static void addLong(StringBuffer sb, String name, long value) {
		appendLong(sb, name, value);
	}

	public static void appendInt(StringBuffer sb, String name, int value) {
		appendLong(sb, name, value);
	}

	public static void addInt(StringBuffer sb, String name, int value) {
		appendLong(sb, name, value);
	}

	public static void appendNumber(StringBuffer sb, String name, int value) {
		appendLong(sb, name, value);
	}

	public static void appendTime(StringBuffer sb, String name, int value) {
		appendLong(sb, name, value);
	}

	public static void appendBoolean(StringBuffer sb, String name, boolean value) {
		appendString(sb, name, value ? "1" : "0");
	}

	public static void appendFlag(StringBuffer sb, String name, boolean value) {
		appendBoolean(sb, name, value);
	}

	/**
	 * One {@code <v>} element per entry of the vector.
	 */
	public static void appendList(StringBuffer sb, Vector values) {
		// A null vector writes nothing; a null entry writes an empty v element, so the other
		// entries keep their positions.
		if (values == null) {
			return;
		}
		for (int i = 0; i < values.size(); i++) {
			Object value = values.elementAt(i);
			appendString(sb, VALUE, value == null ? null : value.toString());
		}
	}

	// ---- user id and login

	/**
	 * {@code <uid>id</uid>}.
	 */
	public static void appendUser(StringBuffer sb, String userId) {
		appendString(sb, USER_ID, userId);
	}

	public static void appendUser(StringBuffer sb, int userId) {
		// The int id is written as decimal text, so 0 gives <uid>0</uid> rather than an empty
		// element.
		appendUser(sb, String.valueOf(userId));
	}

	public static void addUserId(StringBuffer sb, int userId) {
		appendUser(sb, userId);
	}

	/**
	 * The user id as attribute uid of the start tag that ends the buffer ({@code <bin uid="5">}).
	 */
	public static void appendUserId(StringBuffer sb, int userId) {
		// Unlike appendUser, which writes a uid element, this adds the attribute uid to the last
		// start tag.
		appendIntAttr(sb, USER_ID, userId);
	}

	/**
	 * Login by the line-1 phone number; userId is the one the server gave earlier, or 0.
	 */
	public static void addPhoneLogin(StringBuffer sb, String phoneNumber, int userId) {
		appendString(sb, "ptn", phoneNumber);
		appendUser(sb, userId);
	}

	public static void addAccountLogin(StringBuffer sb, String account, String user) {
		appendString(sb, "an", account);
		appendString(sb, "un", user);
	}

	// ---- attributes of the last start tag

	/**
	 * Adds {@code  name="value"} (value XML-escaped) inside the start tag at the end of the buffer:
	 * {@code <c>} becomes {@code <c n="1">}. If the buffer does not end with a start tag the
	 * attribute is appended as it is.
	 */
	public static void appendAttribute(StringBuffer sb, String name, String value) {
		// Trace for <c>: end is 2, the last char is >, the one before is not /, and the last < (at
		// 0) lies after the last </ (none, -1), so the > is cut, n="1" is added and the > is put
		// back. For <c></c>, the last < is the </ at 3, so the attribute is appended after the end
		// tag.
		int end = sb.length() - 1;
		// end > 0 needs at least two characters, so an empty or one-character buffer takes the
		// append-as-is path; a self-closing tag does too, because of the / check.
		boolean startTag = end > 0 && sb.charAt(end) == '>' && sb.charAt(end - 1) != '/'
				&& sb.lastIndexOf("<") > sb.lastIndexOf("</");
		if (startTag) {
			sb.setLength(end);
		}
		sb.append(' ').append(name).append("=\"").append(escape(value)).append('"');
		if (startTag) {
			sb.append('>');
		}
	}

	public static void appendNamedString(StringBuffer sb, String name, String value) {
		appendAttribute(sb, name, value);
	}

	/**
	 * With a char name this overload adds an attribute, while appendString with a String name
	 * writes an element.
	 */
	public static void appendString(StringBuffer sb, char name, String value) {
		appendAttribute(sb, String.valueOf(name), value);
	}

	public static void appendIntAttr(StringBuffer sb, String name, int value) {
		appendAttribute(sb, name, String.valueOf(value));
	}

	public static void appendNamedInt(StringBuffer sb, String name, int value) {
		appendIntAttr(sb, name, value);
	}

	/**
	 * A char name makes this an attribute, unlike appendInt with a String name, which writes an
	 * element.
	 */
	public static void appendInt(StringBuffer sb, char name, int value) {
		appendIntAttr(sb, String.valueOf(name), value);
	}

	/**
	 * The index attribute i of the last start tag.
	 */
	public static void appendIndex(StringBuffer sb, int index) {
		appendIntAttr(sb, INDEX, index);
	}

	// ---- escaping

	/**
	 * XML escaping of &amp;, &lt;, &gt;, &quot; and &apos;; null gives "".
	 */
	public static String escape(String text) {
		if (text == null) {
			return "";
		}
		// sb is created only at the first character that needs an entity, with the text before it
		// copied in; text with no such character is returned as the same String object.
		StringBuffer sb = null;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String entity;
			switch (c) {
				case '&': entity = "&amp;"; break;
				case '<': entity = "&lt;"; break;
				case '>': entity = "&gt;"; break;
				case '"': entity = "&quot;"; break;
				case '\'': entity = "&apos;"; break;
				default: entity = null;
			}
			if (entity != null) {
				if (sb == null) {
					sb = new StringBuffer(text.length() + 16);
					// Example: for "a<b", "a" is copied here at i = 1, then &lt; and b are
					// appended, giving a&lt;b.
					sb.append(text, 0, i);
				}
				sb.append(entity);
			} else if (sb != null) {
				sb.append(c);
			}
		}
		return sb == null ? text : sb.toString();
	}

	public static String escapeText(String text) {
		return escape(text);
	}

	public static String escapeValue(String text) {
		return escape(text);
	}
}
