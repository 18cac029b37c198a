package app.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Basic record structure used by most stores.<br>
 * The type, first, last, value & index combination can be use in a range of ways.
 */
public class StoreRecord {
	public int type;
	public int first = -1;
	public int last = -1;
	public int index;
	public Object value;

	/**
	 * Fields are read in the order writeTo() writes them. value always comes back as a String,
	 * whatever type was saved.
	 */
	public void readFrom(DataInputStream dais) throws IOException {
		type = dais.readInt();
		first = dais.readInt();
		last = dais.readInt();
		index = dais.readInt();
		value = dais.readUTF();
	}

	public void writeTo(DataOutputStream dos) throws IOException {
		dos.writeInt(type);
		dos.writeInt(first);
		dos.writeInt(last);
		dos.writeInt(index);
		// value must be non-null, and its toString() is what gets stored.
		dos.writeUTF(value.toString());
	}

	public StoreRecord() {

	}

	public StoreRecord(int inType, Object inValue) {
		type = inType;
		value = inValue;
	}

}
