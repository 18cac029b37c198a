package app.store

import android.database.Cursor

/**
 * Kotlin form of BaseStore.moveToFirstOrClose: the cursor on its first row, or null (closed) when empty.
 */
fun Cursor.moveToFirstOrClose(): Cursor? = BaseStore.moveToFirstOrClose(this)
