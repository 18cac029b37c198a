/*
 * Keeps the saved field-value records in one static vector that is filled from storage when the
 * singleton is built and written back through the RecordStore hooks. Loading calls readHeader for
 * the stored modification time and readRecord for each record, and each call appends a
 * SavedRecord. Saving passes the vector size to saveStore, and writeRecord serializes the element
 * for a given index. The static finders and deleteByArchiveId all work on that same shared vector,
 * so they see whatever the singleton loaded.
 */
package app.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import com.sollaren.ui.activity.BaseFieldsActivity;
import com.sollaren.util.Logger;

public class FieldValueStore extends RecordStore {

	// Singleton and only instance
	private static FieldValueStore instance = new FieldValueStore();

	// Collection of saved field value records.
	public static Vector fieldValues;

	/*
	 * Initialize the object for use.
	 */
	private FieldValueStore() {
		super("FieldValues", "4");

		// Must be created before loadStore, because readRecord appends into this vector while
		// loading.
		fieldValues = new Vector();

		loadStore();

	}

	/*
	 * Singleton method to return the instance of the only FieldValueStore object.
	 */
	public static FieldValueStore getInstance() {
		return instance;
	}

	/**
	 * Set right after the super constructor returns and before loadStore runs, so the value
	 * readHeader reads is kept and writeHeader writes it back.
	 */
	private int modTime = 0;

	/**
	 * Matches on formId, not archiveId. Returns the first match, or null.
	 */
	public static SavedRecord findByFormId(long formId) {
		for (int i = 0; i < fieldValues.size(); ++i) {
			if (((SavedRecord) fieldValues.elementAt(i)).formId == formId) {
				return (SavedRecord) fieldValues.elementAt(i);
			}
		}
		return null;
	}

	/**
	 * Matches on archiveId. Returns the first match, or null.
	 */
	public static SavedRecord findByArchiveId(long archiveId) {
		for (int i = 0; i < fieldValues.size(); ++i) {
			if (((SavedRecord) fieldValues.elementAt(i)).archiveId == archiveId) {
				return (SavedRecord) fieldValues.elementAt(i);
			}
		}
		return null;
	}

    public static Vector<SavedRecord> findAllByFormId(long formId) {
        Vector<SavedRecord> ret = new Vector();

        for (int i = 0; i < fieldValues.size(); ++i) {
            SavedRecord r = (SavedRecord) fieldValues.elementAt(i);
            if (r.formId == formId) {
                ret.addElement(r);
            }
        }
        // An empty result becomes null, so callers must check for null rather than for an empty
        // vector.
        return ret.size() > 0 ? ret : null;
    }

	public static boolean deleteByArchiveId(final long archiveId, final boolean deleteFiles) {
		SavedRecord del = null;
		// The loop does not stop at a hit, so if several records share the archive id, the last
		// one is chosen and only that one is removed.
		for (int i = 0; i < fieldValues.size(); i++) {
			if (((SavedRecord) fieldValues.elementAt(i)).archiveId == archiveId) {
				del = (SavedRecord) fieldValues.elementAt(i);
			}
		}
		if (del != null) {
            // With deleteFiles set, the record's binary files, its child binary files and those of
            // each non-null repeat-cell vector go to deleteBinaryFiles before the record leaves
            // the list.
            if (deleteFiles) {
                if (del.binaryData != null) {
                    BaseFieldsActivity.deleteBinaryFiles(del.binaryData);
                }
                if (del.childBinaryData != null) {
                    BaseFieldsActivity.deleteBinaryFiles(del.childBinaryData);
                }
                if (del.repeatCells != null) {
                    for (int i = 0, n = del.repeatCells.size(); i < n; i++) {
                        Vector triplet = (Vector) del.repeatCells.elementAt(i);
                        if (triplet != null) {
                            BaseFieldsActivity.deleteBinaryFiles(triplet);
                        }
                    }
                }
            }
			// Only the in-memory vector is changed here.
			fieldValues.removeElement(del);
			return true;
		}
		return false;
	}

	@Override
	public void deleteStore() {
		// The vector is emptied before the parent clears storage, so the static finders find
		// nothing afterwards.
		fieldValues.removeAllElements();
		super.deleteStore();
	}

	@Override
	protected void readHeader(final DataInputStream dis) throws IOException {
		modTime = dis.readInt();
		Logger.log("FieldValueStore taskFieldSetModTime: " + String.valueOf(modTime));
	}

	@Override
	protected boolean readRecord(final DataInputStream dis) throws IOException {
		Logger.log("Reading field value store record");
		SavedRecord tf = new SavedRecord();
		tf.readFrom(dis);
		fieldValues.addElement(tf);
		Logger.log("Finished reading field value store record: "
				+ String.valueOf(tf.formId) + " " + tf.name);
		return true;
	}

	@Override
	protected void writeHeader(final DataOutputStream dos) throws IOException {
		dos.writeInt(modTime);
	}

	/**
	 * index is one-based: index 1 writes the first element of fieldValues.
	 */
	@Override
	protected void writeRecord(final int index, final DataOutputStream dos)
			throws IOException {
		((SavedRecord) fieldValues.elementAt(index - 1)).writeTo(dos);
	}

	// Return the internal vector of data
	public Vector<SavedRecord> getFieldValues() {
		// Returns the shared vector itself, so changes made by the caller affect what the finders
		// and writeRecord see.
		return fieldValues;
	}

	/*
	 * Ask parent to set the current count of records.
	 */
	public void updateRecordCount() {
		super.saveStore(fieldValues.size());
	}

}
