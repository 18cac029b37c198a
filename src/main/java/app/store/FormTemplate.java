/*
 * Holds one list of saved field values for a template id and an optional sub id. It serializes the
 * list as the two ids, a count and one type-tagged entry per value. write uses tag 0 for Integer,
 * 1 for a vector of strings, 2 for String, 4 for Long and 3 for anything else, and read turns each
 * tag back into the same kind of value.
 */
package app.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class FormTemplate {
	// Handles saved data on a per template/subid basis.	
	
	public final Vector values;			
	long templateId = -1;				// Template keycode for field values.
	/**
	 * Stays -1 unless the three-argument constructor or read sets it; store lookups match on both
	 * ids.
	 */
	long subId = -1;						// SubForm keycode for field values.

	public FormTemplate(long keycode, Vector fldValues) {
		this.values = fldValues;
		this.templateId = keycode;
	}

	public void read(DataInputStream dis) throws IOException {
		templateId = dis.readLong();
		subId = dis.readLong();
		
		// Entries are appended to values, which is not cleared first, so reading into a non-empty
		// list keeps the old entries in front. A tag outside 0 to 4 adds nothing and reads no
		// payload.
		int len = dis.readInt();
		for (int i = 0; i < len; i++)
		{
			switch (dis.readInt())
			{
				case 0:
					values.addElement(new Integer(dis.readInt()));
					break;
				case 1:
					int vLen = dis.readInt();
					Vector tmp = new Vector();
					for (int j = 0; j < vLen; j++){
						tmp.addElement(dis.readUTF());
					}
					values.addElement(tmp);
					break;
				case 2:
					values.addElement(dis.readUTF());
					break;
				case 3:
					values.addElement(null);
					break;
                case 4:
                    values.addElement(new Long(dis.readLong()));
                    break;
			}
		}
	}

	public void write(DataOutputStream dos) throws IOException {
		dos.writeLong(templateId);
		dos.writeLong(subId);
		dos.writeInt(values.size());

		for (int i = 0; i < values.size(); i++)
		{
			// Example: values ["a", 5] are written as the two ids and the count 2, then tag 2 with
			// "a", then tag 0 with 5. A null value and any unlisted type both fall through to tag
			// 3 and read back as null.
			if (values.elementAt(i) instanceof String) {
				dos.writeInt(2);
				dos.writeUTF(((String)values.elementAt(i)));
			} else if (values.elementAt(i) instanceof Integer) {
				dos.writeInt(0);
				dos.writeInt(((Integer)values.elementAt(i)).intValue());
            } else if (values.elementAt(i) instanceof Long) {
                dos.writeInt(4);
                dos.writeLong(((Long) values.elementAt(i)).longValue());
			} else if (values.elementAt(i) instanceof Vector){
				dos.writeInt(1);
				dos.writeInt(((Vector)values.elementAt(i)).size());
				for (int j = 0, k = ((Vector)values.elementAt(i)).size(); j < k; j++){
					// Each element of a nested vector is cast to String, so any other element type
					// throws ClassCastException.
					dos.writeUTF(((String)((Vector)values.elementAt(i)).elementAt(j)));
				}
			} else {
				dos.writeInt(3);
			}
		}
	}

	public FormTemplate(long currentRecordId, long currentTemplateId, Vector saved) {
		values = saved;
		templateId = currentTemplateId;
		subId = currentRecordId;
	}

	public FormTemplate() {
		values = new Vector();	
	}
}
