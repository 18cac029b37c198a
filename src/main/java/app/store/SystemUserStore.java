/*
 * Keeps the user list in one SQLite table that the setup XML fills, and maps between the names
 * shown on screen and the ids sent to the server. The table is opened in the private constructor,
 * so it exists whenever getInstance returns.
 */
package app.store;

import android.content.ContentValues;
import android.database.Cursor;

import com.sollaren.util.Logger;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Singleton store for the "system_users" table: the users messages can be sent to, as the setup
 * reply lists them. _id is the user's server id.
 */
public class SystemUserStore extends BaseStore {

	private static SystemUserStore instance;

	/**
	 * _id is the primary key, so a repeated id within one setup makes the second insert fail with
	 * -1 and keeps the first user.
	 */
	private Column[] columns = new Column[] {
			new Column(1, "_id", Column.ColumnType.PRIMARY_KEY, Column.Nullability.FALSE),
			new Column(1, "name", Column.ColumnType.TEXT, Column.Nullability.FALSE, "") };

	private SystemUserStore() {
		super.open("system_users", 1, columns);
	}

	public static synchronized SystemUserStore getInstance() {
		if (instance == null)
			instance = new SystemUserStore();
		return instance;
	}

	/**
	 * Replaces all users with those of the setup's su section:
	 * &lt;su&gt;&lt;u&gt;&lt;id&gt;user id&lt;/id&gt;&lt;n&gt;name&lt;/n&gt;&lt;/u&gt;...&lt;/su&gt;.
	 * Expects the parser on &lt;su&gt; and leaves it on the tag after &lt;/su&gt;.
	 */
	public synchronized void parseXml(XmlPullParser xpp) throws IOException, XmlPullParserException {
		Logger.info("SU:Parsing system users");
		xpp.require(XmlPullParser.START_TAG, null, "su");
		// The old rows are removed before parsing, so a parse error leaves only the users read so
		// far.
		deleteAll();
		// One ContentValues is reused for every user; clear() keeps one user's values out of the
		// next.
		final ContentValues v = new ContentValues();
		while (xpp.nextTag() == XmlPullParser.START_TAG) {
			xpp.require(XmlPullParser.START_TAG, null, "u");
			v.clear();
			// Each child is read with nextText; tags other than id and n are read and ignored, and
			// a u without n gets the column's default name.
			while (xpp.nextTag() == XmlPullParser.START_TAG) {
				final String tag = xpp.getName();
				final String data = xpp.nextText();
				if (tag.equals("id"))
					v.put("_id", Long.parseLong(data.trim()));
				else if (tag.equals("n"))
					v.put("name", data);
			}
			database.insert("system_users", null, v);
		}
		xpp.require(XmlPullParser.END_TAG, null, "su");
		// Steps past </su>, so the caller's parser is on the next section.
		xpp.nextTag();
	}

	/**
	 * All user names, sorted.
	 */
	public String[] getNames() {
		final Vector<String> names = new Vector<String>();
		// Sorted in SQLite's default byte order, so upper-case names come before lower-case ones.
		final Cursor c = database.query("system_users", new String[] { "name" }, null, null, null, null, "name");
		try {
			while (c.moveToNext())
				names.addElement(c.getString(0));
		} finally {
			c.close();
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Turns names, one a line, into the users' ids separated by commas. A name of no known user
	 * is kept as it is.
	 */
	public String namesToIds(String names) {
		final StringBuffer sb = new StringBuffer();
		final String[] parts = (names == null ? "" : names).split("\n");
		for (int i = 0; i < parts.length; i++) {
			final String name = parts[i].trim();
			if (name.length() == 0)
				continue;
			String id = name;
			// The match on the trimmed name is exact and case-sensitive; if several users share
			// it, the first row found is used. E.g. "Dispatch\nYard", with Dispatch at id 5 and no
			// Yard user, gives "5,Yard".
			final Cursor c = database.query("system_users", new String[] { "_id" }, "name=?", new String[] { name },
					null, null, null);
			try {
				if (c.moveToFirst())
					id = String.valueOf(c.getLong(0));
			} finally {
				c.close();
			}
			if (sb.length() > 0)
				sb.append(',');
			sb.append(id);
		}
		return sb.toString();
	}

	/**
	 * Turns user ids separated by commas into the users' names, one a line. An id of no known
	 * user is kept as it is.
	 */
	public String idsToNames(String ids) {
		final StringBuffer sb = new StringBuffer();
		final String[] parts = (ids == null ? "" : ids).split(",");
		for (int i = 0; i < parts.length; i++) {
			final String id = parts[i].trim();
			// Blank parts are skipped, so "5,,7" counts as two ids; with 5 known as Dispatch and 7
			// unknown, it gives "Dispatch\n7".
			if (id.length() == 0)
				continue;
			String name = id;
			final Cursor c = database.query("system_users", new String[] { "name" }, "_id=?", new String[] { id },
					null, null, null);
			try {
				if (c.moveToFirst())
					name = c.getString(0);
			} finally {
				c.close();
			}
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(name);
		}
		return sb.toString();
	}
}
