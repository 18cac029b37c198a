/*
 * A named set of integer item ids with a selection flag, serialized as a UTF name, a boolean, a
 * count and then each id. load replaces any existing items.
 */
package app.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Group {
	public String name = null;
	public boolean selected = false;
	public Vector<Integer> items = new Vector<Integer>();

	public Group(String groupName) {
		if (groupName != null)
			name = groupName;
	}
	
	public void load(DataInputStream dis) throws IOException {
		name = dis.readUTF();
		selected = dis.readBoolean();
		int count = dis.readInt();
		items.removeAllElements();
		for (int i = 0; i < count; i++)
			items.addElement(dis.readInt());
	}

	public void save(DataOutputStream dos) throws IOException {
		// writeUTF needs a non-null name, so a group built with null must be loaded or named
		// before saving.
		dos.writeUTF(name);
		dos.writeBoolean(selected);
		int count = items.size();
		dos.writeInt(count);
		for (int i = 0; i < count; i++)
			dos.writeInt(items.elementAt(i).intValue());
	}
}
