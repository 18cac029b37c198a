/*
 * Keeps a pending lost-form entry in the SQLite table lostformdata through a lazily created
 * singleton. insert clears the table first, so each new entry replaces the previous one and insert
 * leaves a single row. clear hands back the field set id of the entry it removes, and loadLast
 * reads the row back into a LostFormRecord.
 */
package app.store;

import android.content.ContentValues;
import android.database.Cursor;

public class LostFormTable extends BaseStore {

  private static LostFormTable instance = null;

  private Column[] columns = new Column[] {
      new Column(1, "timestamp", Column.ColumnType.LONG, Column.Nullability.FALSE),
      new Column(1, "field_set_id", Column.ColumnType.LONG, Column.Nullability.FALSE),
      new Column(1, "order_status_candidate", Column.ColumnType.TEXT, Column.Nullability.TRUE),
      new Column(1, "order_status_id_candidate", Column.ColumnType.LONG, Column.Nullability.FALSE),
      new Column(1, "order_purge_candidate", Column.ColumnType.INT, Column.Nullability.FALSE),
      new Column(1, "order_id_candidate", Column.ColumnType.LONG, Column.Nullability.FALSE),
      new Column(1, "order_id", Column.ColumnType.LONG, Column.Nullability.FALSE),
      new Column(1, "order_form_only", Column.ColumnType.INT, Column.Nullability.FALSE),
      new Column(1, "form_type", Column.ColumnType.INT, Column.Nullability.FALSE),
      new Column(1, "worker_candidate", Column.ColumnType.LONG, Column.Nullability.FALSE),
  };

  LostFormTable() {
    createTable();
  }

  static synchronized public LostFormTable getInstance() {
    if (instance == null) {
      instance = new LostFormTable();
    }
    return instance;
  }

  /**
   * Booleans are stored as 1 or 0. The result is the row id from SQLiteDatabase.insert, or -1 on
   * failure.
   */
  synchronized public long insert(long timestamp, long fieldSetId, String orderStatusCandidate, long orderStatusIdCandidate,
      boolean orderPurgeCandidate, long orderIdCandidate, long orderId_, boolean orderFormOnly_, int formType_, long workerCandidate_) {
    clear();
    
    final ContentValues values = new ContentValues();
    values.put("timestamp", timestamp);
    values.put("field_set_id", fieldSetId);
    values.put("order_status_candidate", orderStatusCandidate);
    values.put("order_status_id_candidate", orderStatusIdCandidate);
    values.put("order_purge_candidate", (orderPurgeCandidate?1:0));
    values.put("order_id_candidate", orderIdCandidate);
    values.put("order_id", orderId_);
    values.put("order_form_only", orderFormOnly_?1:0);
    values.put("form_type", formType_);
    values.put("worker_candidate", workerCandidate_);
    return BaseStore.database.insert("lostformdata", null, values);
  }
  
  public long clear() {
  	// Returns the fieldSetId of the row found by loadLast before deleting, or 0 when the table is
  	// empty. A failed delete is ignored, but the id is still returned.
  	LostFormRecord rec = loadLast();
  	long result = 0;
  	if (rec != null)
  		result = rec.fieldSetId;
    try {
      BaseStore.database.execSQL(String.format("DELETE FROM lostformdata"));
    } catch (Exception ex) {
    }
    return result;
  }
  
  public LostFormRecord loadLast() {
    // Reads the first row of an unordered query, which is the only row when the table was written
    // through insert; returns null when the table is empty.
    final Cursor cursor = database.rawQuery("SELECT * FROM lostformdata", null);
    LostFormRecord result = null;
    if (cursor != null && cursor.moveToFirst()) {
    	result = new LostFormRecord(cursor.getLong(cursor.getColumnIndex("timestamp")),
          cursor.getLong(cursor.getColumnIndex("field_set_id")),
          cursor.getString(cursor.getColumnIndex("order_status_candidate")),
          cursor.getLong(cursor.getColumnIndex("order_status_id_candidate")),
        cursor.getInt(cursor.getColumnIndex("order_purge_candidate")) > 0,
          cursor.getLong(cursor.getColumnIndex("order_id_candidate")),
          cursor.getLong(cursor.getColumnIndex("order_id")),
        cursor.getInt(cursor.getColumnIndex("order_form_only")) > 0,
          cursor.getInt(cursor.getColumnIndex("form_type")),
          cursor.getLong(cursor.getColumnIndex("worker_candidate")));
    }
    if (cursor != null)
      cursor.close();
    return result;
  }

  public void createTable() {
    // Version 1 matches the version tagged on every column.
    super.open("lostformdata", 1, columns);
  }
}
