/*
 * Persists permission state in private shared preferences: a string set holding the permission
 * history, and a flag recording whether the background location disclosure was shown. The
 * preferences are looked up again on each access.
 */
package app.permissions

import android.content.Context
import android.content.SharedPreferences

class PermissionHistoryStore(private val context: Context) {
    private val preferences: SharedPreferences
        get() = context.getSharedPreferences("permission_history", Context.MODE_PRIVATE)

    val history: Set<String>
        get() {
            // Returns a new mutable copy, empty when nothing is stored, so callers can change it
            // without touching the stored set.
            val newSet = mutableSetOf<String>()
            preferences.getStringSet("history", null)?.let {
                newSet.addAll(it)
            }
            return newSet
        }

    fun setHistory(permissionHistory: Set<String>) {
        preferences.edit().putStringSet("history", permissionHistory).apply()
    }

    var isBackgroundDisclosureShown: Boolean
        get() = preferences.getBoolean("background_location_disclosure_shown", false)
        set(value) {
            preferences.edit().putBoolean("background_location_disclosure_shown", value).apply()
        }
}
