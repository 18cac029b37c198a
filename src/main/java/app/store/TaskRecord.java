/*
 * Holds one row of form values, with per-field hidden, editable and enabled flags, and turns it
 * into binary data, HTML table rows or XML field elements. Position i in values lines up with flag
 * index i and with element i of the page group's formulas, which supplies the FormField used for
 * labels, value maps and display rules. readFrom fills values by appending, so it expects the
 * empty vector made by the no-arg constructor. writeTo emits the same layout that readFrom parses.
 */
package app.store;

import android.text.TextUtils;

import com.sollaren.util.Logger;
import com.sollaren.util.Utils;
import com.sollaren.util.XmlBuilder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class TaskRecord {
	/**
	 * Each element is a String, an Integer, a Vector of Strings, or null; writeTo tags these 2, 0,
	 * 1 and 999.
	 */
	public Vector values;
	public byte kind = 0;
	public boolean[] hidden;
	public boolean[] editable;
	public boolean[] enabled;
	/** Per field: the value holds several choices. Not stored. */
	public boolean[] multiValue;

	/**
	 * Passes the value through String.valueOf before encoding, so a null map lookup renders as the
	 * text "null" instead of throwing.
	 */
	private static String htmlText(Object value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	/**
	 * Describes each value of this record in HTML form.
	 * 
	 * @param pageGroup
	 *            the fields describing each value
	 * @param recordsFromDb
	 *            image records, matched to a value by their type
	 * @return the HTML table rows
	 */
	public String toHtml(PageGroup pageGroup, Vector<StoreRecord> recordsFromDb) {
		StringBuilder sb = new StringBuilder();
		// Set once the current field produced visible content; sb1 reaches the output only when it
		// is true, so fields with empty values drop out entirely.
		boolean appendRow = false;
		FormField iterField;
		StoreRecord iterRec;
		boolean needsMap;

		boolean showImgContent = false;
		for (int iChildCount = 0; iChildCount < values.size(); iChildCount++) {
			StringBuilder sb1 = new StringBuilder();
			if (!hidden[iChildCount]) {
				iterField = (FormField) pageGroup.formulas.elementAt(iChildCount);
				// Type 4 spans the full width of both columns
				if (iterField.type == 4) {
					sb1.append("<tr><td align='center' colspan ='2'>" + htmlText(iterField.name) + "</td></tr>");
					appendRow = true;
				} else {
					sb1.append("<tr><td>" + htmlText(iterField.name) + "</td>");
				}
				// A non-empty valueMap translates stored keys into display text, except for field
				// types 1 and 8, which always show the raw value.
				needsMap = (iterField.valueMap != null && iterField.valueMap.size() > 0) && iterField.type != 1
						&& iterField.type != 8;
				if (values.elementAt(iChildCount) != null) {
					if (values.elementAt(iChildCount) instanceof String) {
						// Example: value "A" with valueMap {"A"->"Apple"} gives <td>Apple</td>; a
						// missing or empty mapping falls back to "A", and an empty raw string adds
						// no cell.
						if (needsMap) {
							String mapValue = (String) iterField.valueMap.get((String) values.elementAt(iChildCount));
							if (mapValue != null && mapValue.length() > 0) {
								sb1.append("<td>" + htmlText(mapValue) + "</td></tr>");
								appendRow = true;
							} else {
								if (((String) values.elementAt(iChildCount)).length() > 0) {
									sb1.append("<td>" + htmlText((String) values.elementAt(iChildCount)) + "</td></tr>");
									appendRow = true;
								}
							}
						} else {
							String val = (String) values.elementAt(iChildCount);
							if (val.length() > 0) {
								sb1.append("<td>" + htmlText(val) + "</td></tr>");
								appendRow = true;
							}
						}
					} else if (values.elementAt(iChildCount) instanceof Integer) {
						sb1.append("<td>" + Integer.toString(((Integer) values.elementAt(iChildCount)).intValue()) + "</td></tr>");
						appendRow = true;
					} else if (values.elementAt(iChildCount) instanceof Vector) {
						if (((Vector) values.elementAt(iChildCount)).size() > 0) {
							// For data types 2, 3 and 4 only the second vector element is shown;
							// it must exist or elementAt throws.
							if (iterField.dataType == 4 || iterField.dataType == 2 || iterField.dataType == 3) {
								Vector vectTemp = (Vector) values.elementAt(iChildCount);
								if (((String) vectTemp.elementAt(1)).length() > 0) {
									sb1.append("<td>" + htmlText((String) vectTemp.elementAt(1)) + "</td></tr>");
									appendRow = true;
								}

							} else {
								// All values are added to a single cell
								if (iterField.mask == null) {
									// Without a mask every element goes into one cell, with a
									// bullet and line break per mapped entry, while unmapped
									// entries are run together with no separator.
									sb1.append("<td>");
									Vector vectTemp = (Vector) values.elementAt(iChildCount);
									for (int iCount = 0; iCount < vectTemp.size(); iCount++) {
										if (needsMap) {
											sb1.append("&#149; " + htmlText(iterField.valueMap.get(vectTemp.elementAt(iCount))) + "<br />");
										} else {
											sb1.append(htmlText((String) ((Vector) values.elementAt(iChildCount))
													.elementAt(iCount)));
										}

										appendRow = true;
									}
									sb1.append("</td></tr>");
								} else {
									Vector vectTemp = (Vector) values.elementAt(iChildCount);
									if (((String) vectTemp.elementAt(0)).length() > 0) {
										sb1.append("<td>" + htmlText((String) vectTemp.elementAt(0)) + "</td></tr>");
										appendRow = true;
									}
								}
							}
						}
					}
				}

				// Image records belong to a field when their type equals the field's position, so
				// several images can attach to one row.
				StringBuilder sbImages = new StringBuilder("<tr><td colspan = '2'><div>");

				for (int iCount1 = 0; iCount1 < recordsFromDb.size(); iCount1++) {
					iterRec = (StoreRecord) recordsFromDb.elementAt(iCount1);
					if (iterRec.type == iChildCount) {
						sbImages.append("<img style='border:5px solid white' src='data:image/jpeg;base64,"
								+ Utils.encodeImageBase64((String) iterRec.value) + "'>");
						showImgContent = true;
						appendRow = true;
					}
				}

				// If the page has one or more images add them
				// to the record
				if (showImgContent) {
					sb1.append(sbImages.toString() + "</div></td></tr>");
					// Reset so the next field does not reuse this field's image flag.
					showImgContent = false;
				}
				if (appendRow) {
					sb.append(sb1);
					appendRow = false;
				}
			}
		}
		return sb.toString();
	}

	public void readFrom(DataInputStream dais) throws IOException {
		// Layout: field count, three booleans per field, the kind byte, then a type tag and
		// payload per field.
		int varCount = dais.readInt();
		enabled = new boolean[varCount];
		editable = new boolean[varCount];
		hidden = new boolean[varCount];
		// multiValue is sized here but never read from the stream, so it always comes back all
		// false.
		multiValue = new boolean[varCount];

		for (int iCnt = 0; iCnt < varCount; iCnt++) {
			enabled[iCnt] = dais.readBoolean();
			editable[iCnt] = dais.readBoolean();
			hidden[iCnt] = dais.readBoolean();
		}

		kind = dais.readByte();

		for (int iCnt = 0; iCnt < varCount; iCnt++) {

			// Tag 1 is followed by an element count and that many UTF strings, e.g. 1, 2, "x", "y"
			// yields a two-element Vector.
			switch (dais.readInt()) {
			case 2:
				values.addElement(dais.readUTF());
				break;
			case 0:
				values.addElement(new Integer(dais.readInt()));
				break;
			case 1:
				int vecSize = dais.readInt();
				Vector tempVec = new Vector();
				for (int iTempCnt = 0; iTempCnt < vecSize; iTempCnt++) {
					tempVec.addElement(dais.readUTF());
				}
				values.addElement(tempVec);
				break;
			case 999:
				values.addElement(null);
				break;
			}
		}
	}

	public void writeTo(DataOutputStream dos) throws IOException {
		// The flag arrays must be at least values.size() long, since they are indexed by the value
		// count.
		dos.writeInt(this.values.size());
		for (int iCnt = 0; iCnt < this.values.size(); iCnt++) {
			dos.writeBoolean(enabled[iCnt]);
			dos.writeBoolean(editable[iCnt]);
			dos.writeBoolean(hidden[iCnt]);
		}

		dos.writeByte(kind);

		for (int iCnt = 0; iCnt < values.size(); iCnt++) {
			if (values.elementAt(iCnt) instanceof String) {
				dos.writeInt(2);
				dos.writeUTF((String) values.elementAt(iCnt));
			} else if (values.elementAt(iCnt) instanceof Integer) {
				dos.writeInt(0);
				dos.writeInt(((Integer) values.elementAt(iCnt)).intValue());
			} else if (values.elementAt(iCnt) instanceof Vector) {
				dos.writeInt(1);
				dos.writeInt(((Vector) values.elementAt(iCnt)).size());
				for (int iCnt2 = 0; iCnt2 < ((Vector) values.elementAt(iCnt)).size(); iCnt2++) {
					dos.writeUTF((String) ((Vector) values.elementAt(iCnt)).elementAt(iCnt2));
				}
			} else {
				// Null or any other value type is written as the null tag with no payload, so
				// readFrom restores it as null.
				dos.writeInt(999);
			}
		}
	}

	public TaskRecord() {
		// Flag arrays stay null here; readFrom allocates them from the stored count.
		values = new Vector();
	}

	public TaskRecord(int vectSize) {
		// The capacity is vectSize but the vector starts empty, so callers must add vectSize
		// values for the flags to line up.
		values = new Vector(vectSize);
		enabled = new boolean[vectSize];
		editable = new boolean[vectSize];
		hidden = new boolean[vectSize];
		multiValue = new boolean[vectSize];

		// Set all to showing.
		for (int iCnt = 0; iCnt < vectSize; iCnt++) {
			hidden[iCnt] = false;
			editable[iCnt] = false;
			enabled[iCnt] = false;
		}
	}

	/** Save the child task to the XML buffer **/
	public void toXml(StringBuffer xml, PageGroup p) {
		FormField fld;
		for (int i = 0; i < values.size(); ++i) {
			if (!hidden[i]) {
				fld = (FormField) p.formulas.elementAt(i);
				// The buffer length is taken after the opening tag so the code can tell whether
				// any value text followed; if none did, the final '>' is swapped for "/>" to make
				// an empty element.
				XmlBuilder.openElement(xml, "field", fld.index);
				// do not add empty elements
				int len = xml.length();

				boolean needsMap = (fld.valueMap != null && fld.valueMap.size() > 0) && fld.type != 1 && fld.type != 8;
				// Any exception while appending a value is logged, and the element is still closed
				// or collapsed afterwards.
				try {
					if (values.elementAt(i) instanceof String)
						if (needsMap) {
							// Unlike toHtml, an empty mapped string is written as is; only a
							// missing mapping falls back to the raw value.
							Object key = fld.valueMap.get((String) values.elementAt(i));
							if (key != null)
								xml.append(XmlBuilder.escape((String) key));
							else
								xml.append(XmlBuilder.escape((String) values.elementAt(i)));
						} else {
							xml.append(XmlBuilder.escape((String) values.elementAt(i)));
						}
					else if (values.elementAt(i) instanceof Integer) {
						Logger.debug("Adding an Integer");
						xml.append((Integer) values.elementAt(i));
					} else if (values.elementAt(i) instanceof Vector) {
						if (fld.dataType == 4 || fld.dataType == 2 || fld.dataType == 3) {
							// we get the second in the Vector
							xml.append(XmlBuilder.escape((String) ((Vector) values.elementAt(i)).elementAt(1)));
						} else if (fld.mask != null) {
							xml.append(XmlBuilder.escape((String) ((Vector) values.elementAt(i)).elementAt(0)));
						} else {
							// Each element becomes its own v child, mapped through valueMap when
							// needsMap holds.
							for (int j = 0; j < ((Vector) values.elementAt(i)).size(); ++j) {
								if (!needsMap)
									XmlBuilder.appendValue(xml, "v",
											(String) ((Vector) values.elementAt(i)).elementAt(j));
								else
									XmlBuilder.appendValue(xml, "v", (String) fld.valueMap
											.get((String) ((Vector) values.elementAt(i)).elementAt(j)));
							}
						}
					}
				} catch (Exception e) {
					Logger.debug("Error in ChildTaskRec.saveToXML():" + Utils.getErrorMessage(e));
				}
				// if some value has been saved for this field, close the
				// element, otherwise make it an empty element
				if (xml.length() > len)
					XmlBuilder.closeElement(xml, "field");
				else
					// will replace the last character (the end of element
					// tag ">") with the shorter version "/>"
					xml.deleteCharAt(--len).append("/>");
			}
		}
	}

}
