/*
 * Holds one interval and writes its four ints in a fixed order that readFrom reads back the same
 * way.
 */
package app.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One timekeeping interval. Start types: 0 break, 1 lunch, 2 clock-in; end types: 3 break end,
 * 4 lunch end, 5 clock-out. A type of -1 means that end is not set yet; a time of 0 means the
 * same.
 */
public class RangeRecord {
	public int startTime = 0;
	public int endTime = 0;
	public int startType = -1;
	public int endType = -1;

	/**
	 * The order must match writeTo: start time, end time, start type, end type.
	 */
	public void readFrom(DataInputStream r) throws IOException {
		startTime = r.readInt();
		endTime = r.readInt();
		startType = r.readInt();
		endType = r.readInt();
	}

	public void writeTo(DataOutputStream w) throws IOException {
		w.writeInt(startTime);
		w.writeInt(endTime);
		w.writeInt(startType);
		w.writeInt(endType);
	}
}
