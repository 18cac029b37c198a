/*
 * Shows stored location history as markers on a map screen. In onCreate the activity gets a
 * LocationHistoryViewModel through LocationHistoryViewModelFactory, observes its history LiveData
 * and builds the OrderMapView; onReady then asks the view model to load, and each list it
 * publishes is drawn by populateMapWithLocationMarkers. The map view is paused and resumed along
 * with the activity's own lifecycle.
 */
package com.sollaren.ui.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.lifecycle.ViewModelProvider
import app.store.LocationHistoryItem
import com.sollaren.mcomet2.R
import com.sollaren.util.Logger

class LocationHistoryActivity : BaseActivity(R.layout.activity_location_history, R.string.my_map), OrderMapView.MapEventListener {
    private lateinit var locationHistoryViewModel: LocationHistoryViewModel
    private lateinit var mapManager: OrderMapView

    override fun onReady() {
        locationHistoryViewModel.launchReadLocationHistory()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val factory = LocationHistoryViewModelFactory()
        locationHistoryViewModel = ViewModelProvider(this, factory).get(LocationHistoryViewModel::class.java)
        // The observer is bound to this activity's lifecycle, so updates are delivered only while
        // the activity is at least started.
        locationHistoryViewModel.history.observe(this) { locationHistory ->
            populateMapWithLocationMarkers(locationHistory)
        }
        mapManager = OrderMapView(
            this,
            handler,
            R.id.locationHistoryMap,
            R.id.myLocationMapLayers,
            OrderMapView.NO_ZOOM,
            true,
            false,
            false,
            this
        )
    }

    /**
     * The toolbar home button behaves like back and consumes the event by returning true; every
     * other item goes to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        } else {
            return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        mapManager.pause()
    }

    override fun onResume() {
        super.onResume()
        mapManager.resume()
    }

    override fun onMarkerClick(title: String?, snippet: String?, latitude: Double, longitude: Double) {
        // Do nothing
    }

    override fun onPositionPicked(latitude: Double, longitude: Double) {
        // Do nothing
    }

    /**
     * Nothing is drawn unless the map reports ready and the list has entries; otherwise the list
     * is ignored. Each item gets an untitled marker, then the camera fits all markers, and the log
     * records the count with the first and last items' timestamps.
     */
    private fun populateMapWithLocationMarkers(locationHistory: List<LocationHistoryItem>) {
        if (mapManager.isMapReady && locationHistory.isNotEmpty()) {
            for (location in locationHistory) {
                mapManager.addMarker(null, null, location.latitude, location.longitude)
            }
            mapManager.fitToMarkers()
            val size = locationHistory.size
            Logger.log("populateMapWithLocationMarkers(): Count=$size" +
                    ", Min Ts=" + (if (size > 0) locationHistory.get(0).timestamp else "") +
                    ", Max Ts=" + (if (size > 0) locationHistory.get(size-1).timestamp else ""))
        }
    }
}
