/*
 * Keeps the records in memory in a SortableVector that orders them with this store's isBefore.
 * They are loaded when the singleton is created and written back through saveStore. Punches only
 * set dirty, so the caller decides when saveIfDirty writes, while deletions save at once. The
 * header hooks read and write nothing, so only the records themselves are stored, in vector order.
 */
package app.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import com.sollaren.util.ElementOrder;
import com.sollaren.util.Logger;
import com.sollaren.util.SortableVector;

/**
 * Singleton store of the supervisor time-entry board: one EmployeeRecord per employee number,
 * persisted as "EmployeeStore", format "1".
 */
public class EmployeeStore extends RecordStore implements ElementOrder {

	private static EmployeeStore instance = null;

	private SortableVector records = null;

	/** Set when a record changed since the last save. */
	public boolean dirty = false;

	private EmployeeStore() {
		super("EmployeeStore", "1");
		records = new SortableVector(this);
		loadStore();
	}

	public static synchronized EmployeeStore getInstance() {
		if (instance == null)
			instance = new EmployeeStore();
		return instance;
	}

	@Override
	protected void readHeader(DataInputStream dis) {
	}

	@Override
	protected boolean readRecord(DataInputStream dis) throws IOException {
		EmployeeRecord rec = new EmployeeRecord();
		rec.readFrom(dis);
		records.addElement(rec);
		return true;
	}

	@Override
	protected void writeHeader(DataOutputStream dos) {
	}

	/**
	 * index is one more than the vector position: index 1 writes the record at position 0.
	 */
	@Override
	protected void writeRecord(int index, DataOutputStream dos) throws IOException {
		((EmployeeRecord) records.elementAt(index - 1)).writeTo(dos);
	}

	/**
	 * Records a punch of the given type for the employee, adding the employee if new. A clock-in
	 * starts a new shift: its time is kept as clockInTime and the break and lunch times are cleared.
	 */
	public synchronized void setRecord(String name, int type, int time) {
		EmployeeRecord rec = findRecord(name);
		if (rec == null) {
			rec = new EmployeeRecord();
			rec.name = name;
			records.addElement(rec);
		}
		// Only these types touch the lists; any other type, such as 8 for clock-out, just updates
		// status and timestamp. E.g. 7 at 1000 then 9 at 1500 leaves clockInTime 1000 and
		// breakTimes [1500].
		switch (type) {
		case 7:
			rec.clockInTime = time;
			rec.breakTimes.removeAllElements();
			rec.lunchTimes.removeAllElements();
			break;
		case 9:
		case 10:
			rec.breakTimes.addElement(Integer.valueOf(time));
			break;
		case 13:
		case 14:
			rec.lunchTimes.addElement(Integer.valueOf(time));
			break;
		}
		rec.status = type;
		rec.timestamp = time;
		// Nothing is written here; saveIfDirty does that later.
		dirty = true;
	}

	/**
	 * Sorts the records by status, keeping the order of equal ones, and returns them.
	 */
	public synchronized Vector getAllRecords() {
		// The caller gets the store's own vector, so later punches and deletions show up in it.
		records.sortElements();
		return records;
	}

	public synchronized void saveIfDirty() {
		if (dirty) {
			saveStore(records.size());
			dirty = false;
		}
	}

	public int getRecordCount() {
		return records.size();
	}

	public EmployeeRecord getRecord(int index) {
		return (EmployeeRecord) records.elementAt(index);
	}

	/** The employee's record, or null. */
	public synchronized EmployeeRecord findRecord(String name) {
		for (int i = 0; i < records.size(); i++) {
			EmployeeRecord rec = (EmployeeRecord) records.elementAt(i);
			if (rec.name.equals(name))
				return rec;
		}
		return null;
	}

	public synchronized void deleteRecord(String name) {
		EmployeeRecord rec = findRecord(name);
		if (rec != null) {
			records.removeElement(rec);
			// A removal is saved at once with the new count, which also writes any pending
			// punches, so dirty is cleared.
			saveStore(records.size());
			dirty = false;
		}
	}

	public synchronized void deleteAllRecords() {
		Logger.log("ES:Delete all employees");
		records.removeAllElements();
		saveStore(0);
		dirty = false;
	}

	public void clear() {
		deleteAllRecords();
	}

	@Override
	public boolean isBefore(Object a, Object b) {
		// Lower status sorts first: a clocked-in record (7) comes before a clocked-out one (8),
		// and lunch states (13, 14) come last.
		return ((EmployeeRecord) a).status < ((EmployeeRecord) b).status;
	}
}
