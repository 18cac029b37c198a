/*
 * Shares one SQLite database among all stores through static fields, and gives each store instance
 * table helpers bound to the table named in its last open() call. open() brings a table up to the
 * version a store asks for. It records versions in a side table and caches them per opened
 * database, so later opens skip the checks. The cache is emptied whenever the database is reopened
 * or closed. The single-row helpers read the row with the lowest _id and write every row of the
 * table.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.sollaren.mcomet.MainApp;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Base of the SQLite stores. All stores share one database, opened on the first open() call.
 * Each store works on the table it last passed to open().
 */
public class BaseStore {

	/** File name of the app's database. */
	public static final String DATABASE_NAME = "mcomet.db";
	/** Keeps the version each table was created or upgraded to. */
	private static final String VERSIONS_TABLE = "table_versions";

	/**
	 * Static and shared by every store; null until the first open() and again after
	 * closeDatabase().
	 */
	public static SQLiteDatabase database = null;

	/** Tables already brought up to date since the database was opened, by name. */
	private static final HashMap<String, Integer> openedTables = new HashMap<String, Integer>();

	/** The table of this store, set by open(). */
	protected String tableName = null;

	public BaseStore() {
	}

	/**
	 * Does nothing while the database is open; otherwise it opens it, makes sure the version table
	 * exists and empties the version cache, since cached versions only hold for the database they
	 * were checked against.
	 */
	private static synchronized void openDatabase() {
		if (database != null && database.isOpen())
			return;
		// When the app context is not available yet, the application instance is used instead.
		Context context = MainApp.getAppContext();
		if (context == null)
			context = MainApp.getInstance();
		database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		database.execSQL("CREATE TABLE IF NOT EXISTS " + VERSIONS_TABLE
				+ " (name TEXT PRIMARY KEY NOT NULL, version INTEGER NOT NULL)");
		openedTables.clear();
	}

	/**
	 * Opens the shared database if needed and makes the table match the columns: a missing table is
	 * created with all of them; a table stored at a lower version gains the columns it lacks.
	 */
	protected void open(String table, int version, Column[] columns) {
		// Set before the lock and before any early return, so the store always works on the table
		// of its last open() call, even when the table needs no check.
		tableName = table;
		synchronized (BaseStore.class) {
			openDatabase();
			Integer known = openedTables.get(table);
			// A table cached at the same or a higher version was already brought up to date since
			// the database opened.
			if (known != null && known.intValue() >= version)
				return;
			int stored = -1;
			Cursor c = database.rawQuery("SELECT version FROM " + VERSIONS_TABLE + " WHERE name=?", new String[] { table });
			try {
				if (c.moveToFirst())
					stored = c.getInt(0);
			} finally {
				c.close();
			}
			// -1 means the table has no version row; with no row and no table, every column is
			// created at once.
			if (stored < 0 && !tableExists(table)) {
				StringBuffer sb = new StringBuffer("CREATE TABLE ").append(table).append(" (");
				for (int i = 0; i < columns.length; i++) {
					if (i > 0)
						sb.append(", ");
					sb.append(columns[i].toSql());
				}
				sb.append(')');
				database.execSQL(sb.toString());
			} else if (stored < version) {
				HashSet<String> present = new HashSet<String>();
				Cursor info = database.rawQuery("PRAGMA table_info(" + table + ")", null);
				try {
					while (info.moveToNext())
						present.add(info.getString(info.getColumnIndex("name")));
				} finally {
					info.close();
				}
				for (int i = 0; i < columns.length; i++) {
					if (!present.contains(columns[i].name))
						database.execSQL("ALTER TABLE " + table + " ADD COLUMN " + columns[i].toSql());
				}
			}
			// The version row is written for new and upgraded tables alike; a stored version above
			// the one asked for is left as it is and is what gets cached.
			if (stored < version) {
				ContentValues values = new ContentValues();
				values.put("name", table);
				values.put("version", version);
				database.insertWithOnConflict(VERSIONS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
				stored = version;
			}
			openedTables.put(table, Integer.valueOf(stored));
		}
	}

	private static boolean tableExists(String table) {
		return DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?",
				new String[] { table }) > 0;
	}

	/** Hook run after a store is loaded or deleted; nothing to do here. */
	protected void onOpen() {
	}

	/** Hook for stores that open their table on creation; never called here. */
	protected void initialize() {
	}

	public long count() {
		return DatabaseUtils.queryNumEntries(database, tableName);
	}

	public void deleteAll() {
		database.delete(tableName, null, null);
	}

	public void deleteById(long id) {
		database.delete(tableName, "_id=?", new String[] { String.valueOf(id) });
	}

	/** All rows of the table, one column, in _id order. */
	public Cursor query(String column) {
		return database.query(tableName, new String[] { column }, null, null, null, null, "_id");
	}

	/**
	 * Moves the cursor to its first row and returns it; an empty cursor is closed and null returned.
	 */
	public static Cursor moveToFirstOrClose(Cursor c) {
		if (c == null)
			return null;
		if (c.moveToFirst())
			return c;
		c.close();
		return null;
	}

	/**
	 * getColumnIndex gives -1 for a column the cursor lacks, so a missing column and a NULL both
	 * give defaultValue.
	 */
	public static int getIntValue(Cursor c, String column, int defaultValue) {
		int index = c.getColumnIndex(column);
		if (index < 0 || c.isNull(index))
			return defaultValue;
		return c.getInt(index);
	}

	public static long getLongValue(Cursor c, String column, long defaultValue) {
		int index = c.getColumnIndex(column);
		if (index < 0 || c.isNull(index))
			return defaultValue;
		return c.getLong(index);
	}

	/** Closes the shared database. */
	public static synchronized void closeDatabase() {
		if (database != null)
			database.close();
		database = null;
		// Emptying the cache makes the next open() check each table against the version table
		// again.
		openedTables.clear();
	}

	// Single-row tables (setup): read and write a column of the first row.

	private Cursor queryColumn(String column) {
		// Ordered by _id with a limit of 1, so a table with several rows always answers from its
		// lowest _id.
		Cursor c = database.query(tableName, new String[] { column }, null, null, null, null, "_id", "1");
		return moveToFirstOrClose(c);
	}

	/** The column's value, or defaultValue when there is no row or the value is NULL. */
	public int getIntOrDefault(String column, int defaultValue) {
		Cursor c = queryColumn(column);
		if (c == null)
			return defaultValue;
		try {
			return c.isNull(0) ? defaultValue : c.getInt(0);
		} finally {
			c.close();
		}
	}

	/** The column's value; NULL gives 0. */
	public int getInt(String column) {
		return getIntOrDefault(column, 0);
	}

	/** The column's value; NULL gives 0. */
	public long getLong(String column) {
		Cursor c = queryColumn(column);
		if (c == null)
			return 0;
		try {
			return c.isNull(0) ? 0 : c.getLong(0);
		} finally {
			c.close();
		}
	}

	/** The column's value; NULL gives "". */
	public String getString(String column) {
		Cursor c = queryColumn(column);
		if (c == null)
			return "";
		try {
			return c.isNull(0) ? "" : c.getString(0);
		} finally {
			c.close();
		}
	}

	/**
	 * There is no where clause, so every row of the table is changed. On an empty table nothing is
	 * written and 0 is returned, so the setters below have no effect until a row exists.
	 */
	public int update(ContentValues values) {
		return database.update(tableName, values, null, null);
	}

	public void updateInt(String column, int value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		update(values);
	}

	public void updateLong(String column, long value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		update(values);
	}

	public void updateString(String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		update(values);
	}
}
