package app.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.sollaren.util.ElementOrder;
import com.sollaren.util.Logger;
import com.sollaren.util.SortableVector;

/*
 * Class for keeping track of the users.
 * Facilitates storing receiving and updating the records on the device's
 * storage. 
 */
public class UserStore extends RecordStore implements ElementOrder {
	
	// Singleton and only instance
	private static UserStore instance = new UserStore();
	
	// Collection of the user records.
	public SortableVector records = null;

	/*
	 * Initialize the object for use. 
	 */
	private UserStore() { 
		// Singleton store of NameValue user records, persisted as "UserStore", format "1".
		super("UserStore", "1");
		
		// Must exist before loadStore, because readRecord appends to it. The vector is ordered by
		// isBefore.
		records = new SortableVector(this);
		
		loadStore();
		
	}

	/*
	 * Singleton method to return the instance of the only UserStore object. 
	 */
	public static UserStore getInstance() {
		return instance;
	}
	
//------------------------------------------------------------------------------	
// Persistence support
//------------------------------------------------------------------------------

	/*
	 * Called to tell parent class how to read in the header data.
	 */
	@Override
	protected void readHeader(final DataInputStream dis) {
	}

	/*
	 * Called to tell parent class how to read in a record data.
	 */
	@Override
	protected boolean readRecord(final DataInputStream dis) throws IOException {
		NameValue nv = new NameValue();
		nv.readFrom(dis);
		
		records.addElement(nv);
		
		return true;
	}

	/*
	 * Called to tell parent class how to write out the header data.
	 */
	@Override
	protected void writeHeader(final DataOutputStream dos) {
	}

	/*
	 * Called to tell parent class how to write out a record data.
	 */
	@Override
	protected void writeRecord(final int index, final DataOutputStream dos) throws IOException {
		((NameValue) records.elementAt(index - 1)).writeTo(dos);
	}


	/**
	 * Clears every user and persists a record count of zero.
	 */
	public void deleteAllUsers(){
		Logger.log("Delete All Users");
		records.removeAllElements();
		updateRecordCount();
	}

	/*
	 * Ask parent to set the current count of records. 
	 */
	public void updateRecordCount() {
		super.saveStore(records.size());

	}

	/**
	 * Orders users by label using case-sensitive String.compareTo. Equal labels are not "before",
	 * and a null label throws.
	 */
	@Override
	public boolean isBefore(Object a, Object b) {
		NameValue tfa = (NameValue) a;
		NameValue tfb = (NameValue) b;
		return tfa.label.compareTo(tfb.label) < 0;
	}
	
	/**
	 * Returns the keycodes of all dirty records, separated by non-breaking spaces.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0, n = records.size(); i < n; i++) {
			NameValue nv = (NameValue)records.elementAt(i);
			if (nv.dirty) {
				sb.append(nv.keyCode);
				sb.append('\u00a0');
			}
		}
		// Drops the trailing separator. With no dirty records the result is the empty string.
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length()-1);
			return sb.toString();
		} else {
			return "";
		}
	}

}
