/*
 * One location-history row: a timestamp plus coordinates, each defaulting to zero.
 */
package app.store

data class LocationHistoryItem(
    val timestamp: Long = 0,
    val latitude: Double = 0.toDouble(),
    val longitude: Double = 0.toDouble()
)
