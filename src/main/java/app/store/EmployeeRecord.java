package app.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One employee's line on the supervisor time-entry board. status is the last punch type (7 clocked
 * in, 8 clocked out, 9/10 on/off break, 13/14 on/off lunch), timestamp its time and state the
 * clock-in time. codesA holds break start/end times in pairs, codesB lunch start/end times.
 */
public class EmployeeRecord {
	public String name = "";
	public int status = 0;
	public int timestamp = 0;
	public int state = 0;
	public Vector<Integer> codesA = new Vector<Integer>();
	public Vector<Integer> codesB = new Vector<Integer>();

	public void readFrom(DataInputStream r) throws IOException {
		name = r.readUTF();
		status = r.readInt();
		timestamp = r.readInt();
		state = r.readInt();
		readInts(r, codesA);
		readInts(r, codesB);
	}

	public void writeTo(DataOutputStream w) throws IOException {
		w.writeUTF(name);
		w.writeInt(status);
		w.writeInt(timestamp);
		w.writeInt(state);
		writeInts(w, codesA);
		writeInts(w, codesB);
	}

	private static void readInts(DataInputStream r, Vector<Integer> v) throws IOException {
		v.removeAllElements();
		int ct = r.readInt();
		for (int i = 0; i < ct; i++)
			v.addElement(Integer.valueOf(r.readInt()));
	}

	private static void writeInts(DataOutputStream w, Vector<Integer> v) throws IOException {
		w.writeInt(v.size());
		for (int i = 0; i < v.size(); i++)
			w.writeInt(v.elementAt(i).intValue());
	}
}
