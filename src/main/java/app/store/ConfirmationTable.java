/*
 * Keeps a history of confirmations in the SQLite table confirmation through the shared
 * BaseStore.database handle. A lazily created singleton opens the table when it is constructed.
 * insert records a new entry with the current time and day, markSent later stamps or resets its
 * sent time, and loadHistory reads the newest entries whose types are enabled in SetupSettings.
 * trimOld and clear prune the table, and failures in their SQL are swallowed so the table is left
 * as it was.
 */
package app.store;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Vector;

import com.sollaren.util.Utils;

public class ConfirmationTable extends BaseStore {

  private static ConfirmationTable instance = null;

  /**
   * Each column carries the database version that introduced it; createTable opens the table at
   * version 4, the highest version listed here.
   */
  private Column[] columns = new Column[] {
      new Column(1, "msg_id", Column.ColumnType.LONG, Column.Nullability.FALSE),
      new Column(1, "title", Column.ColumnType.TEXT, Column.Nullability.FALSE),
      new Column(1, "start_time", Column.ColumnType.INT, Column.Nullability.TRUE),
      new Column(1, "type", Column.ColumnType.INT, Column.Nullability.TRUE),
      new Column(1, "sent_time", Column.ColumnType.INT, Column.Nullability.TRUE),
  
      // introduced in database version 4 
      new Column(4, "form_html", Column.ColumnType.TEXT, Column.Nullability.TRUE),
      new Column(4, "calendar_day", Column.ColumnType.INT, Column.Nullability.TRUE),
  };
  
  ConfirmationTable() {
    createTable();
  }

  private SetupSettings settings = null;

  /**
   * Deletes every row whose rowid is below the smallest rowid among the newest 999. With rowids
   * 1..1500 that minimum is 502, so rows 1..501 are removed. With 999 rows or fewer nothing is
   * removed, and on an empty table MIN yields NULL, so the comparison matches no row.
   */
  static public void trimOld() {
    try {
      // keep only the newest 999 rows
      BaseStore.database.execSQL(String.format("DELETE FROM confirmation WHERE rowid < (SELECT MIN(rowid) FROM (SELECT rowid FROM confirmation ORDER BY rowid DESC LIMIT 999))"));
    } catch (Exception ex) {
    }
  }

  static synchronized public ConfirmationTable getInstance() {
    if (instance == null) {
      // Construction runs createTable, so the table is opened before getInstance first returns the
      // instance.
      instance = new ConfirmationTable();
    }
    return instance;
  }

  public void clear() {
    try {
      BaseStore.database.execSQL(String.format("DELETE FROM %s", "confirmation"));
    } catch (Exception ex) {
    }
  }

  /**
   * Stores a new unsent entry: start_time comes from Utils.getCurrentSeconds, sent_time 0 marks it
   * as not yet sent, and calendar_day comes from Utils.getTodayDateInt. Returns the row id from
   * SQLiteDatabase.insert, or -1 when the insert fails.
   */
  synchronized public long insert(long msgId, String title, int type, String formHtml) {
    final ContentValues values = new ContentValues();
    values.put("msg_id", msgId);
    values.put("title", title);
    values.put("type", type);
    values.put("start_time", Utils.getCurrentSeconds());
    values.put("sent_time", 0);
    values.put("form_html", formHtml);
    values.put("calendar_day", Utils.getTodayDateInt());
    return BaseStore.database.insert("confirmation", null, values);
  }

  /**
   * Returns null when no history type is enabled, otherwise up to history_max entries of the
   * enabled types, newest rowid first. With panic and forms enabled and history_max 50, the query
   * ends in WHERE type = 0 OR type = 3 ORDER BY rowid DESC LIMIT 50.
   */
  public Vector<Confirmation> loadHistory() {
    settings = SetupSettings.getInstance();
    final int maxLength = settings.getInt("history_max");
    final String historyFilter = buildHistoryFilter(settings);
    if (historyFilter == null)
      return null;
    final Vector<Confirmation> history = new Vector<Confirmation>();
    final Cursor cursor = database.rawQuery(String
        .format("SELECT * from %s WHERE %s ORDER BY rowid DESC LIMIT %s", "confirmation", historyFilter, maxLength),
        null);
    if (cursor.moveToFirst()) {
      do {
        if (cursor == null)
          break;
        history.addElement(new Confirmation(cursor.getLong(cursor.getColumnIndex("msg_id")), // msgId
            cursor.getString(cursor.getColumnIndex("title")), // title
            cursor.getInt(cursor.getColumnIndex("type")), // type
            cursor.getInt(cursor.getColumnIndex("start_time")), // startTime
            cursor.getInt(cursor.getColumnIndex("sent_time")), // sentTime
            cursor.getString(cursor.getColumnIndex("form_html")), // formHtml
            cursor.getInt(cursor.getColumnIndex("calendar_day")) // calendarDay
            ));
      }
      while (cursor.moveToNext());
    }
    cursor.close();
    return history;
  }

  // type 0 = panic, 1 = timekeeping, 2 = orders, 3 = form, 4 = ws, 5 = landmarks, 6 = STE, 7 = time punch
  public String buildHistoryFilter(SetupSettings settings_) {
    // Each setting equal to exactly 1 adds one type clause. OR is added only once the builder
    // already holds a clause, so the result never starts with OR; null means no type was selected.
    final StringBuilder sb = new StringBuilder();
    if (settings_.getInt("history_panic") == 1)
      sb.append("type = 0 ");
    if (settings_.getInt("history_timekeeping") == 1) {
      if (sb.length() > 0)
        sb.append("OR ");
      sb.append("type = 1 ");
    }
    if (settings_.getInt("history_orders") == 1) {
      if (sb.length() > 0)
        sb.append("OR ");
      sb.append("type = 2 ");
    }
    if (settings_.getInt("history_forms") == 1) {
      if (sb.length() > 0)
        sb.append("OR ");
      sb.append("type = 3 ");
    }
    if (settings_.getInt("history_ws") == 1) {
      if (sb.length() > 0)
        sb.append("OR ");
      sb.append("type = 4 ");
    }
    if (settings_.getInt("history_landmarks") == 1) {
      if (sb.length() > 0)
        sb.append("OR ");
      sb.append("type = 5 ");
    }
    if (settings_.getInt("history_ste") == 1) {
      if (sb.length() > 0)
        sb.append("OR ");
      sb.append("type = 6 ");
    }
    if (settings_.getInt("history_timepunch") == 1) {
      if (sb.length() > 0)
        sb.append("OR ");
      sb.append("type = 7 ");
    }
    if (sb.length() > 0)
      return sb.toString();
    return null;
  }

  public Confirmation findByMsgId(long msgId_) {
    // Builds a Confirmation from the first row returned for this msg_id, or returns null when no
    // row matches.
    final Cursor cursor = database.rawQuery(String.format("SELECT * FROM %s WHERE %s = %s", "confirmation", "msg_id", msgId_), null);
    Confirmation confirmation = null;
    if (cursor.moveToFirst()) {
      confirmation = new Confirmation(cursor.getLong(cursor.getColumnIndex("msg_id")), // msgId
          cursor.getString(cursor.getColumnIndex("title")), // title
          cursor.getInt(cursor.getColumnIndex("type")), // type
          cursor.getInt(cursor.getColumnIndex("start_time")), // startTime
          cursor.getInt(cursor.getColumnIndex("sent_time")), // sentTime
          cursor.getString(cursor.getColumnIndex("form_html")), // formHtml
          cursor.getInt(cursor.getColumnIndex("calendar_day")) // calendarDay
          );
    }
    cursor.close();
    return confirmation;
  }
  
  public long getMaxMsgId() {
    final Cursor cursor = database.rawQuery(String.format("SELECT MAX(%s) FROM %s ", "msg_id", "confirmation"), null);
    if (cursor.moveToFirst()) {
      final long result = cursor.getLong(0);
      cursor.close();
      return result;
    }
    cursor.close();
    return -1;
  }

  public void createTable() {
    super.open("confirmation", 4, columns);
  }
  
  /**
   * Sets sent_time on one row carrying msgId: the current seconds value, or -1 when undo is true.
   * The subquery limits the update to a single row even if msg_id repeats, and a msgId with no row
   * updates nothing.
   */
  synchronized public void markSent(long msgId, boolean undo) {
    try {
      BaseStore.database.execSQL(String.format("UPDATE confirmation SET sent_time = '"+(undo?-1:Utils.getCurrentSeconds())+"' WHERE rowid = (SELECT rowid FROM confirmation WHERE msg_id = "+msgId+" LIMIT 1)"));
    } catch (Exception ex) {
    }
  }
}
