/*
 * Stores a rolling one-day history of location fixes in a SQLite table keyed by timestamp. The
 * object opens its table on first use, through init calling initialize. insert prunes rows older
 * than a day and adds the new row in one transaction, and all reads every remaining row, oldest
 * first.
 */
package app.store

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

object LocationHistoryDao : BaseStore() {
    val all: List<LocationHistoryItem>
        get() {
            val items = mutableListOf<LocationHistoryItem>()
            // When moveToFirstOrClose yields null, the loop is skipped and an empty list is
            // returned; use closes the cursor after reading.
            database.rawQuery(
                "select timestamp,latitude,longitude from location_history order by timestamp asc",
                null
            )
                .moveToFirstOrClose()
                ?.use { cursor ->
                    do {
                        items += LocationHistoryItem(
                            timestamp = cursor.getLong(0),
                            latitude = cursor.getDouble(1),
                            longitude = cursor.getDouble(2)
                        )
                    } while (cursor.moveToNext())
                }

            return items
        }

    // Removes entries that are more than one day older than currentTime
    fun deleteOlderThan(currentTime: Long) {
        // 86400000 ms is 24 hours; for example, currentTime 90000000 gives cutoff 3600000, and a
        // row at exactly the cutoff is kept.
        val cutoff = currentTime - 86400000
        database.execSQL("delete from location_history where timestamp<$cutoff")
    }

    override fun initialize() {
        super.open("location_history", 1, columns)
    }

    fun insert(item: LocationHistoryItem) {
        val values = ContentValues()

        database.beginTransaction(); try {
            // Pruning uses the device clock, not item.timestamp, and shares the transaction, so
            // both steps apply together.
            deleteOlderThan(System.currentTimeMillis())

            values.put("timestamp", item.timestamp)
            values.put("latitude", item.latitude)
            values.put("longitude", item.longitude)

            // With timestamp as the primary key, a second fix at the same millisecond is dropped
            // and the first is kept.
            database.insertWithOnConflict("location_history", null, values, SQLiteDatabase.CONFLICT_IGNORE)
            database.setTransactionSuccessful()
        } finally { database.endTransaction() }
    }

    private val columns: Array<Column>
        get() = tableColumns

    private val tableColumns by lazy {
        arrayOf(
            Column(
                1,
                "timestamp",
                Column.ColumnType.PRIMARY_KEY,
                Column.Nullability.FALSE
            ),
            Column(
                1, "latitude",
                Column.ColumnType.REAL,
                Column.Nullability.FALSE
            ),
            Column(
                1, "longitude",
                Column.ColumnType.REAL,
                Column.Nullability.FALSE
            )
        )
    }

    /**
     * This must stay below tableColumns: object initializers run in source order, and initialize()
     * reads columns through that lazy delegate.
     */
    init {
        initialize()
    }

}
