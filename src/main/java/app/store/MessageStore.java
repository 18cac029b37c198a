/*
 * Keeps the messages table in SQLite: server messages arrive as XML and are stored under their
 * positive ids, while rows made on the device get negative ids counting down from the current
 * minimum. Marking a message read or deleting it adds such a negative-id row whose read_receipt_id
 * points at the message. Those rows stay pending until markAllSent sets sent=1, and
 * deleteReadReceipts removes every row with a positive read_receipt_id. The single instance from
 * getInstance opens the table when built. getMessage and getPendingMessages return cursors already
 * moved to their first row, and the caller closes them.
 */
package app.store;

import android.content.ContentValues;
import android.database.Cursor;

import com.sollaren.mcomet.MockDataHelper;
import com.sollaren.util.Logger;
import com.sollaren.util.Utils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageStore extends BaseStore {

	private static MessageStore instance;

	/**
	 * Every column is declared at schema version 1; the four flag columns default to 0, so a new
	 * row starts unread, unsent, with no receipt link and not deleted.
	 */
	private Column columns[] = new Column[]{
			new Column(1, "_id", Column.ColumnType.PRIMARY_KEY, Column.Nullability.FALSE),
			new Column(1, "from_or_to", Column.ColumnType.TEXT, Column.Nullability.FALSE),
			new Column(1, "subject", Column.ColumnType.TEXT, Column.Nullability.TRUE),
			new Column(1, "message", Column.ColumnType.TEXT, Column.Nullability.TRUE),
			new Column(1, "rcvd_or_sent", Column.ColumnType.INT, Column.Nullability.FALSE),
			new Column(1, "task_id", Column.ColumnType.INT, Column.Nullability.TRUE),
			new Column(1, "read", Column.ColumnType.INT, Column.Nullability.FALSE, 0),
			new Column(1, "sent", Column.ColumnType.INT, Column.Nullability.FALSE, 0),
			new Column(1, "read_receipt_id", Column.ColumnType.INT, Column.Nullability.FALSE, 0),
			new Column(1, "deleted", Column.ColumnType.INT, Column.Nullability.FALSE, 0)
	};

	/**
	 * Adds a read receipt only when id is not negative and its row has read=0. The receipt takes
	 * the next negative id, copies from_or_to, stamps the current seconds into rcvd_or_sent and
	 * stores id as read_receipt_id. Returns 0 when nothing was inserted, which markRead uses to
	 * skip messages already read.
	 */
	private long insertIfUnread(final long id) {
		long rv = 0;
		if (id >= 0) {
			final Cursor c = getMessage(id);
			try {
				if (c.getInt(c.getColumnIndex("read")) == 0) {
					rv = insert(getMinId(), c.getString(c.getColumnIndex("from_or_to")), null, null, Utils.getCurrentSeconds(), 0, id);
				}
			} finally {
				c.close();
			}
		}
		return rv;
	}

    /**
     * Records a deletion as a local row with an empty from_or_to, deleted=1 and
     * read_receipt_id=id, under the next negative id, so getPendingMessages reports it.
     */
    private long insertPlaceholder(final long id) {
		return insertRow(getMinId(), "", null, null, 0, 0L, id, true);
	}

	public static synchronized MessageStore getInstance() {
		if (instance==null) {
			instance = new MessageStore();
		}

		return instance;
	}

	private MessageStore() {
		createTable();
	}

	public long insert(final long id, final String fromOrTo, final String subject, final String message, final int rcvdOrSent, final long taskId, final long readReceiptId) {
		return insertRow(id, fromOrTo, subject, message, rcvdOrSent, taskId, readReceiptId, false);
	}

	/**
	 * Subject and message are left out of the values when null, so those nullable columns stay
	 * NULL; read and sent always start at 0.
	 */
	public long insertRow(final long id, final String fromOrTo, final String subject, final String message, final int rcvdOrSent, final long taskId, final long readReceiptId, final boolean deleted) {
		final ContentValues v = new ContentValues();

		v.put("_id", id);
		v.put("from_or_to", fromOrTo);
		if (subject!=null) {
			v.put("subject", subject);
		}
		if (message!=null) {
			v.put("message", message);
		}
		v.put("rcvd_or_sent", rcvdOrSent);
		v.put("task_id", taskId);
		v.put("read", 0);
		v.put("sent", 0);
		v.put("read_receipt_id", readReceiptId);
		v.put("deleted", deleted ? 1 : 0);
		return database.insert("messages", null, v);
	}

	/**
	 * The message row is removed first, then a placeholder pointing at its id is queued for
	 * sending.
	 */
	public void deleteMessage(final long messageId) {
		deleteById(messageId);
		insertPlaceholder(messageId);
	}

	/**
	 * filter 0 lists rows with _id >= 0, and any other value lists local rows with _id < 0.
	 * read_receipt_id=0 drops rows that point at another message, and the newest rcvd_or_sent
	 * comes first.
	 */
	public Cursor queryMessages(int filter) {
		return database.query("messages", new String[]{"_id", "from_or_to", "subject", "message", "rcvd_or_sent", "task_id", "read", "sent", "read_receipt_id"},
				String.format("%s%s AND %s=0", "_id", 0 == filter ? " >= 0" : " < 0", "read_receipt_id"), null, null, null, "rcvd_or_sent DESC");

	}

	public Cursor getMessage(long id) {
		final Cursor c = database.query(true, "messages",
				new String[] {"_id", "from_or_to", "subject", "message", "rcvd_or_sent", "task_id", "read", "sent", "read_receipt_id"},
				"_id=" + id, null, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * Local rows not yet marked sent, returned with the deleted column so a caller can tell
	 * deletion placeholders from receipts.
	 */
	public Cursor getPendingMessages() {
		final Cursor c = database.query(true, "messages",
				new String[] {"_id", "from_or_to", "subject", "message", "rcvd_or_sent", "task_id", "read", "sent", "read_receipt_id", "deleted"},
				String.format("%s=0 and %s<0", "sent", "_id"), null, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	public long getMaxId() {
		long rv=0;
		final Cursor v = database.rawQuery("SELECT max(_id) from messages", null);

		if (v != null) {
			v.moveToFirst();
			rv = v.getLong(0);
			v.close();
		}

		return rv;
	}

	/**
	 * Next id for a local row: the table minimum, raised to 0 when positive, minus 1. With ids 5
	 * and 9 this gives -1; with -3 as the minimum it gives -4, so local ids keep counting down
	 * below the server ids.
	 */
	public long getMinId() {
		long rv=0;
		final Cursor v = database.rawQuery("SELECT min(_id) from messages", null);

		if (v != null) {
			v.moveToFirst();
			rv = v.getLong(0);
			v.close();
			if (rv>0) {
				rv=0;
			}
		}

		return rv-1;
	}

	/**
	 * Counts unread server messages only; local rows with negative ids are not counted.
	 */
	public int countUnread() {
		int rv=0;
		final Cursor v = database.rawQuery(String.format("SELECT * from %s where %s=0 and %s>0", "messages", "read", "_id"), null);

		if (v != null) {
			rv=v.getCount();
			v.close();
		}

		return rv;
	}

	public void createTable () {
		super.open("messages", 1, columns);
	}

	/**
	 * Rows with a positive read_receipt_id are receipts and placeholders made for server messages,
	 * so both kinds go.
	 */
	public void deleteReadReceipts() {
		final int rows = database.delete("messages", String.format("%s>0", "read_receipt_id"), null);

		Logger.debug(String.format("Deleted %d msgs", rows));
	}

	/** Parses messages */
	public boolean parseMessages(final XmlPullParser parser, boolean hasData) throws IOException, XmlPullParserException {
		// Expects srm holding a count tag c and, when the count is positive, a run of msg
		// elements. The loop stops at the first tag after a msg that is not msg, so the count only
		// decides whether any msg is read.
		int cnt;
		Logger.info("MS:Parsing messages");

		final SystemUserStore su = SystemUserStore.getInstance();

		// When hasData is set, deleteAll runs before the new messages are stored.
		if (hasData) {
			deleteAll();
		}

		parser.require(XmlPullParser.START_TAG, null, "srm");
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "c");
		cnt = Integer.parseInt(parser.nextText());
		if (cnt>0) {
			parser.nextTag();
			// One ContentValues is reused and cleared between messages, so a msg lacking a tag
			// does not inherit the previous message's value.
			final ContentValues v = new ContentValues();

			while (true) {
				parser.require(XmlPullParser.START_TAG, null, "msg");
				while (parser.nextTag() != XmlPullParser.END_TAG) {
					final String tag = parser.getName();
					final String data = parser.nextText();

					if (tag.equals("id")) {
						v.put("_id", Integer.parseInt(data));
					} else if (tag.equals("si")) {
						// si holds sender ids that SystemUserStore turns into names.
						v.put("from_or_to", su.idsToNames(data));
					} else if (tag.equals("st")) {
						int value = Integer.parseInt(data);
						// In mock mode the sent time is replaced by the current seconds.
						if (MockDataHelper.isMockMode()) value = Utils.getCurrentSeconds();
						v.put("rcvd_or_sent", value);
					} else if (tag.equals("s")) {
						v.put("subject", data);
					} else if (tag.equals("m")) {
						v.put("message", data);
					} else if (tag.equals("ti")) {
						v.put("task_id", Long.parseLong(data));
					}
				}
				// Downloaded messages always start unread and unsent; tags inside msg other than
				// the six handled are read and ignored.
				v.put("read", 0);
				v.put("sent", 0);

				parser.require(XmlPullParser.END_TAG, null, "msg");
				parser.nextTag();

				database.insert("messages", null, v);

				if  (parser.getName().equals("msg")) {
					v.clear();
				} else {
					break;
				}
			}

			parser.require(XmlPullParser.END_TAG, null, "srm");
		}

		// The highest id is saved as max_msg_id only when messages were announced, and the return
		// value reports the same condition.
		if (cnt > 0) {
			SetupSettings.getInstance().updateLong("max_msg_id", getMaxId());
		}
		return cnt>0;
	}

	/**
	 * Returns false without updating when id is negative or the message is already read; otherwise
	 * a receipt row is queued and the message gets read=1.
	 */
	public boolean markRead(long id) {
		if (insertIfUnread(id) == 0) {
			return false;
		}

		ContentValues v = new ContentValues();

		v.put("read", 1);

		database.update("messages", v, String.format("%s=%d and %s=0", "_id", id, "read"), null);

		return true;
	}

	/**
	 * Flags every pending local row as sent; true when at least one row changed.
	 */
	public boolean markAllSent() {
		final ContentValues v = new ContentValues();

		v.put("sent", 1);
		return database.update("messages", v, String.format("%s=0 and %s<0", "sent", "_id"), null) > 0;
	}
}
