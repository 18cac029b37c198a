/*
 * Holds one form field's definition: caption, type codes, indices, mask, default, ordered
 * key/value entries, and position and choice lists. parseXml fills it from a field element and
 * rejects bad types and masks. writeTo and readFrom store and restore it in one fixed binary
 * order. addEntry and removeEntry keep valueMap, keyOrder and entryCount moving together.
 */
package app.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

import com.sollaren.util.Logger;
import com.sollaren.util.Utils;

public class FormField implements Serializable {
	public String name;

	public int type;

	public int index = -1;

	public int groupIndex = -1;

	public int dataType = -1;

	/* value checks */
	public int precision;

	public boolean required;

	public int charLength;

	/**
	 * Only addEntry, removeEntry and readFrom change this; parseXml leaves it alone.
	 */
	public int entryCount = 0;

	public String mask;

	public String defaultValue;

	/**
	 * A Hashtable keeps no order, so keyOrder lists the keys in the order writeTo emits them.
	 */
	public Hashtable valueMap = new Hashtable(); // SV

	public Vector keyOrder = new Vector(); // KEYS

	public Vector<Integer> positions; // POSITION LIST

	public Vector<Integer> choices; // CHOICES LIST

	/**
	 * Reads in exactly the order writeTo writes. The text "null" stands for a null string, so a
	 * stored "null" comes back as null. Entries are appended to the existing map, and an empty
	 * list reads back as null.
	 */
	public void readFrom(DataInputStream in) throws IOException {
		name = in.readUTF();
		if (name.equals("null"))
			name = null;
		type = in.readInt();
		index = in.readInt();
		groupIndex = in.readInt();
		dataType = in.readInt();
		precision = in.readInt();
		required = in.readBoolean();
		charLength = in.readInt();
		entryCount = in.readInt();

		mask = in.readUTF();
		if (mask.equals("null"))
			mask = null;

		defaultValue = in.readUTF();
		if (defaultValue.equals("null"))
			defaultValue = null;

		int size = in.readInt();
		String key, value;
		for (int i = 0; i < size; i++) {
			key = in.readUTF();
			value = in.readUTF();
			valueMap.put(key, value);
			keyOrder.addElement(key);
		}

		size = in.readInt();
		if (size > 0)
			positions = new Vector<Integer>(size);
		else
			positions = null;

		for (int i = 0; i < size; i++) {
			positions.addElement(new Integer(in.readInt()));
		}

		size = in.readInt();
		if (size > 0)
			choices = new Vector<Integer>(size);
		else
			choices = null;
		for (int i = 0; i < size; i++) {
			choices.addElement(new Integer(in.readInt()));
		}
	}

	/**
	 * Expects the parser on a field start tag and leaves it past the matching end tag. Empty
	 * children are stepped over. An unhandled tag throws unless it is named field, in any letter
	 * case.
	 */
	final void parseXml(XmlPullParser xpp) throws Exception {
		String tag;
		xpp.nextTag();
		String typeText = null;
		do {
			if (xpp.isEmptyElementTag()) {
				xpp.nextTag();
				xpp.nextTag();
				continue;
			}
			tag = xpp.getName();
			// Entries come as sv elements inside v, each with a k and a vl; a pair is stored once
			// both have been read.
			if (tag.equals("v")) { 

				do { 
					xpp.nextTag();
					String key = null, value = null;
					do {
						String entryTag = xpp.getName();
						if (entryTag.equals("k"))
							key = xpp.nextText();
						else if (entryTag.equals("vl"))
							value = xpp.nextText();

						if (key != null && value != null) {
							valueMap.put(key, value);
							keyOrder.addElement(key);
						}

						xpp.nextTag();
					} while (xpp.getEventType() != XmlPullParser.END_TAG
							|| !xpp.getName().equals("sv"));
					xpp.nextTag();
				} while (!xpp.getName().equals("v"));
			}
			else if (tag.equals("cp"))
				name = xpp.nextText();
			else if (tag.equals("i"))
				index = Integer.parseInt(xpp.nextText());
			else if (tag.equals("ft")) {
				typeText = xpp.nextText();
				type = Integer.parseInt(typeText);
				// Types above 11, and type 9, throw: "10" passes, while "9" and "12" fail.
				if (type > 11 || type == 9)
					throw new Exception("Invalid field Type");
			}
			else if (tag.equals("phnt")) {
				mask = xpp.nextText();
			}
			else if (tag.equals("cn")) {
				precision = Integer.parseInt(xpp.nextText());
			}
			else if (tag.equals("cl")) {
				charLength = Integer.parseInt(xpp.nextText());
			}
			else if (tag.equals("dv")) {
				defaultValue = xpp.nextText();
			}
			// field positions
			else if (tag.equals("p")) {
				positions = Utils.parseIntList(xpp.nextText());
			}
			// choice associations
			else if (tag.equals("c")) {
				choices = Utils.parseIntList(xpp.nextText());
			}
			else if (tag.equals("gi")) {
				groupIndex = Integer.parseInt(xpp.nextText());
			}
			else if (tag.equals("dt")) {
				dataType = Integer.parseInt(xpp.nextText());
				if (dataType > 4)
					throw new Exception("Invalid data Type");
			}
			// input mask validation
			else if (tag.equals("m")) {
				mask = xpp.nextText();
				char ch;
				// A '9' may appear anywhere, and a '*' only right after a '9'. A '.' may go
				// anywhere but last, unless it is also first, and any other character only first.
				// So "999.99", "99*" and "$999" pass, while "*9", "99." and "9$" throw.
				for (int i = 0; i <= (mask.length() - 1); i++) {
					ch = mask.charAt(i);
					switch (ch) {
					case '.': {
						if (i != 0
								&& i == (mask.length() - 1))
							throw new Exception("Invalid Mask <.>");
					}
						break;
					case '*': {
						if (i == 0
								|| (mask.charAt(i - 1) != '9'))
							throw new Exception("Invalid Mask <*>");

					}
						break;
					case '9':
						break;
					default: {
						// any other character is only allowed first
						if (i != 0)
							throw new Exception("Invalid Mask <unknown>");
					}
					}
				}
			}
			else {
				Logger.debug(new StringBuffer().append("DFR:").append(
						"Not found " + tag + "=" + typeText).toString());
				if (tag != null && tag.equalsIgnoreCase("field") == false) {
					throw new Exception("Unknown Field Tag Found");
				}
			}
			xpp.nextTag();
		} while (!xpp.getName().equals("field"));
		xpp.nextTag();
		return;
	}

	/**
	 * Removes only the first matching key, and decrements entryCount even when the key was absent.
	 */
	public void removeEntry(String key) {
		keyOrder.remove(key);
		valueMap.remove(key);
		entryCount--;
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeUTF(name == null ? "null" : name);
		out.writeInt(type);
		out.writeInt(index);
		out.writeInt(groupIndex);
		out.writeInt(dataType);
		out.writeInt(precision);
		out.writeBoolean(required);
		out.writeInt(charLength);
		out.writeInt(entryCount);

		out.writeUTF(mask == null ? "null" : mask);
		out.writeUTF(defaultValue == null ? "null" : defaultValue);

		int size = valueMap.size();
		out.writeInt(size);
		String key, value;
		// Walks keyOrder by index up to valueMap.size(), so keyOrder must list each map key once.
		for (int i = 0; i < size; i++) {
			key = (String) keyOrder.get(i);
			value = (String) valueMap.get(key);
			out.writeUTF(key);
			out.writeUTF(value);
		}

		size = positions == null ? 0 : positions.size();
		out.writeInt(size);
		for (int i = 0; i < size; i++)
			out.writeInt(positions.elementAt(i).intValue());

		size = choices == null ? 0 : choices.size();
		out.writeInt(size);
		for (int i = 0; i < size; i++)
			out.writeInt(choices.elementAt(i).intValue());
	}

	public void addEntry(String key) {
		// Puts the key first with itself as its value; re-adding a present key doubles it in
		// keyOrder but not in valueMap.
		keyOrder.add(0, key);
		valueMap.put(key, key);
		entryCount++;
	}
}
