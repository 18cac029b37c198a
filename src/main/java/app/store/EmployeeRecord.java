/*
 * Writes one board line with DataOutputStream and reads it back in the same order: name, status,
 * timestamp, clockInTime, then the break and lunch lists, each as a count followed by its ints.
 */
package app.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One employee's line on the supervisor time-entry board. status is the last punch type (7 clocked
 * in, 8 clocked out, 9/10 on/off break, 13/14 on/off lunch), timestamp its time and clockInTime the
 * clock-in time. breakTimes holds break start/end times in pairs, lunchTimes lunch start/end times.
 */
public class EmployeeRecord {
	public String name = "";
	public int status = 0;
	public int timestamp = 0;
	public int clockInTime = 0;
	public Vector<Integer> breakTimes = new Vector<Integer>();
	public Vector<Integer> lunchTimes = new Vector<Integer>();

	public void readFrom(DataInputStream r) throws IOException {
		name = r.readUTF();
		status = r.readInt();
		timestamp = r.readInt();
		clockInTime = r.readInt();
		readInts(r, breakTimes);
		readInts(r, lunchTimes);
	}

	public void writeTo(DataOutputStream w) throws IOException {
		w.writeUTF(name);
		w.writeInt(status);
		w.writeInt(timestamp);
		w.writeInt(clockInTime);
		writeInts(w, breakTimes);
		writeInts(w, lunchTimes);
	}

	/**
	 * Clears the vector first, so reading into a reused record replaces its lists instead of
	 * adding to them.
	 */
	private static void readInts(DataInputStream r, Vector<Integer> v) throws IOException {
		v.removeAllElements();
		int ct = r.readInt();
		for (int i = 0; i < ct; i++)
			v.addElement(Integer.valueOf(r.readInt()));
	}

	/**
	 * E.g. break times 100 and 200 are written as 2, 100, 200.
	 */
	private static void writeInts(DataOutputStream w, Vector<Integer> v) throws IOException {
		w.writeInt(v.size());
		for (int i = 0; i < v.size(); i++)
			w.writeInt(v.elementAt(i).intValue());
	}
}
