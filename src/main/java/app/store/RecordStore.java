package app.store;

import android.content.ContentValues;
import android.database.Cursor;

import com.sollaren.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A record store implementation.
 * This class acts as the foundation for all persistent stores used in the application.
 * 
 */
public abstract class RecordStore extends BaseStore {
	private String storeName = null;
	private String version = null;
	private String storedVersion = null;
	/**
	 * Every store table has an integer _id key and one blob column holding one serialized record.
	 */
	private Column[] columns = {
			new Column(1, "_id", Column.ColumnType.PRIMARY_KEY, Column.Nullability.FALSE),
			new Column(1, "data", Column.ColumnType.BLOB, Column.Nullability.TRUE) };

	private final static class EmptyStoreException extends Exception {

	}

	public RecordStore(String storeName, String version) {
		this.storeName = storeName;
		this.version = version;
	}

	private void open() {
		this.open(this.storeName, 1, this.columns);
	}

	/**
	 * Inserts an amount of data (that has already been written to an
	 * ByteArrayOutputStream as an array of bytes) into a new record in the
	 * database
	 */
	public int addRecord(byte[] b) {
		while (true) {
			try {
				open();
				long count = super.count();
				// an empty store first gets its header record, then the insert is retried
				if (count == 0)
					throw new EmptyStoreException();
				ContentValues values = new ContentValues();
				values.put("data", b);
				return (int) database.insert(this.storeName, null, values);
			} catch (Throwable e) {
				// Only the empty-store signal retries, once the header row is in. Any other failure
				// is logged and swallowed.
				if (e instanceof EmptyStoreException) {
					saveStore(0);
					if (super.count() > 0)
						continue;
				}
				Logger.debug("RMS:addRecToRMS(): " + e.toString());
			}
			return -1;
		}
	}

	/**
	 * Removes all names records, including the version header from persistence.
	 */
	public void deleteStore() {
		try {
			open();
			try {
				Logger.debug("Deleting : " + storeName);
				deleteAll();
				return;
			} finally {
				// onOpen() runs after the delete whether or not it throws.
				onOpen();
			}
		} catch (Exception e) {
			Logger.debug("Could not delete the store");
			return;
		}
	}

	/**
	 * Attempts to delete the top n number of records after the first record
	 * of the store.
	 */
	public void deleteTopRecords(int RecsToDelete) {
		try {
			open();
			// Fetch one extra id in _id order, because the first row is the header and must
			// survive. For example, RecsToDelete=3 fetches up to 4 ids and deletes the last 3.
			Cursor cursor = database.query(storeName, new String[] { "_id" }, null, null, null, null, "_id",
					String.format("%d", RecsToDelete + 1));
			BaseStore.moveToFirstOrClose(cursor);
			if (cursor == null)
				return;
			try {
				StringBuffer sb = new StringBuffer(String.format("delete from %s where %s in (", storeName, "_id"));
				// The leading moveToNext() skips the header row the cursor already sits on.
				for (cursor.moveToNext(); !cursor.isAfterLast(); cursor.moveToNext()) {
					int _id = BaseStore.getIntValue(cursor, "_id", -1);
					sb.append(_id);
					sb.append(',');
				}
				sb.setLength(sb.length() - 1); // delete last ','
				sb.append(')');
				database.execSQL(sb.toString());
			} finally {
				cursor.close();
			}
		} catch (Throwable e) {
			Logger.debug("RMS:deleteRecsFromTopRMS(): " + e.toString());
		}
	}

	/**
	 * Reads all records from the given store. On each record, readHeader() or
	 * readRecord() is called as appropriate so that derived classes can read
	 * the individual records and write to the correct objects.
	 */
	public void loadStore() {
		// The first row read is always treated as the version header.
		boolean isFirst = true;

		try {
			open();
			DataInputStream dais = null;
			Cursor cursor = null;

			try {
				cursor = query("data");
				moveToFirstOrClose(cursor);
				if (cursor == null)
					return;

				while (!cursor.isAfterLast()) {
					Logger.debug("Reading store input stream: " + storeName);
					dais = new DataInputStream(new ByteArrayInputStream(cursor.getBlob(0)));

					try {
						if (isFirst) { // version record
							isFirst = false;
							Logger.debug("Reading store version");
							storedVersion = dais.readUTF();
							// A version mismatch is only logged. The header and records are still
							// read.
							if (storedVersion.compareTo(version) != 0)
								Logger.debug("Store version mismatch:"
										+ new StringBuffer(storeName).append(" Ver:").append(storedVersion)
												.append(" App Ver:").append(version).toString());
							Logger.debug("Reading store header rec");
							readHeader(dais);
							Logger.debug("Finished reading store header rec");
						} else {
							readRecord(dais);
						}
					} finally {
						dais.close();
					}
					cursor.moveToNext();
				}
			} finally {
				if (cursor != null)
					cursor.close();
				// onOpen() runs even when the store is empty or a record fails to parse.
				onOpen();
			}
		} catch (Throwable e) {
			// Any read error stops loading. Records already passed to readRecord() stay with the
			// derived class.
			Logger.error("RMS:readStoreFromRMS(): " + e.toString());
		}
	}

	/**
	 * Provides the mechanism for a derived class to save header information
	 * when saving a store to persistent storage.
	 */
	protected abstract void writeHeader(DataOutputStream dos) throws IOException;

	/**
	 * After a record has been read, the data read is passed to a derived class
	 * through this mechanism. Derived classes must override this method to
	 * support derialising their objects.
	 */
	protected abstract boolean readRecord(DataInputStream dais) throws IOException;

	/**
	 * Provides the mechanism for a derived class to load header information
	 * when reading a store from persistent storage.
	 */
	protected abstract void readHeader(DataInputStream dais) throws IOException;

	/**
	 * Provides the mechanism for a derived class to save itself to persistent
	 * storage.
	 */
	protected abstract void writeRecord(int index, DataOutputStream dos) throws IOException;

	/**
	 * Writes out all the records in the given store. For each record,
	 * writeHeader() or writeRecord() is called as appropriate so that derived
	 * classes can write the data for individual records.
	 */
	public void saveStore(int lastRecordNo) {
		// Rewrites the whole table: all rows are deleted, then rows 0..lastRecordNo are inserted.
		// Row 0 is the version string followed by writeHeader(), and row n comes from
		// writeRecord(n). For example, saveStore(2) writes three rows.
		ContentValues values = new ContentValues();
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			open();
			// Deleted before writing, so a failure partway leaves only the rows inserted before
			// it.
			deleteAll();
			for (int index = 0; index <= lastRecordNo; index++) {
				// One buffer is reused for every row, and reset() keeps the previous row's bytes
				// out of this one.
				baos.reset();
				if (index == 0) {
					dos.writeUTF(version); // version
					writeHeader(dos);
				} else {
					writeRecord(index, dos);
				}
				values.put("data", baos.toByteArray());
				database.insert(storeName, null, values);
				values.clear();
			}
			dos.close();
		} catch (Throwable e) {
			Logger.debug("RMS:saveStoreToRMS(): " + e.toString());
		}
	}
}
