/*
 * Wraps a Google Maps fragment hosted in an activity: the constructor looks up the
 * SupportMapFragment by id, requests the map asynchronously and wires a button that switches
 * between normal and hybrid map types. When onMapReady delivers the map, it enables the UI
 * controls and, unless zoom is NO_ZOOM, starts a one-second retry loop on the supplied Handler
 * that centers the camera on the device location. It also registers tap, drag and marker-click
 * handlers that report to a MapEventListener. Callers add markers with addMarker, optionally
 * joined by lines in the order they were added, and fitToMarkers frames them. pause and resume
 * gate every delayed callback through the shared paused flag, and any method that uses map needs
 * onMapReady to have run first.
 */
package com.sollaren.ui.activity;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.sollaren.mcomet2.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import app.ui.UiHelper;
import app.permissions.PermissionRequester;

import java.util.ArrayList;
import java.util.List;

public class OrderMapView implements OnMapReadyCallback {
    private FragmentActivity activity;
    private Handler handler;

    private int fragmentId;
    private int buttonId;
    private int zoom;
    private boolean drawLines;
    private boolean notifyEnabled;
    private boolean markerClickEnabled;

    private boolean paused;
    /**
     * Cleared the first time TrackingRunnable drops a marker at the device location and never set
     * back, so tracking started again by resume only moves the camera.
     */
    private boolean awaitingFirstFix = true;
    private boolean mapReady = false;

    private GoogleMap map;
    private IconGenerator iconGenerator;
    private TextView titleView;
    private TextView snippetView;
    private MapEventListener listener;
    private List<Marker> markers;
    /**
     * Position of the most recently added marker, used as the start of the next line segment; it
     * is null until the first addMarker call, so the first marker draws no line.
     */
    private LatLng lastPosition = null;

    /**
     * Passing NO_ZOOM as zoom turns off location tracking in both onMapReady and resume.
     */
    public static int NO_ZOOM = -1;
    public static int DEFAULT_ZOOM = 15;

    public OrderMapView(FragmentActivity activity, Handler handler, int fragmentId, int buttonId,
            int zoom, boolean drawLines, boolean notifyEnabled,
            boolean markerClickEnabled, MapEventListener listener) {
        this.activity = activity;
        this.handler = handler;
        this.fragmentId = fragmentId;
        this.buttonId = buttonId;
        this.zoom = zoom;
        this.drawLines = drawLines;
        this.notifyEnabled = notifyEnabled;
        this.markerClickEnabled = markerClickEnabled;
        this.listener = listener;
        markers = new ArrayList<Marker>();
        bindMapFragment(activity);
    }

    // -----------------------------------------------------------------
    // Binding and event handlers

    private void bindMapFragment(FragmentActivity activity) {
        // If no fragment matches fragmentId, getMapAsync is never called, so map stays null and
        // onMapReady never runs for this instance.
        SupportMapFragment mapFragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId);

        if (mapFragment != null) {
            // Register to be notified when the map is available
            mapFragment.getMapAsync(this);
            View mapFragmentView = mapFragment.getView();
            Button mapTypeButton = (Button) mapFragmentView.findViewById(buttonId);
            if (mapTypeButton != null) {
                mapTypeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleMapType(v);
                    }
                });
            }
        }
    }

    private void placeMarker(LatLng latLng) {
        // Clearing first removes every marker and line on the map, including those from addMarker,
        // so picking mode shows a single draggable marker.
        map.clear();
        MarkerOptions marker = new MarkerOptions().position(latLng).draggable(true);
        map.addMarker(marker);
        // For example, a tap at (40.4, -3.7) clears the map, drops a marker there and calls
        // onPositionPicked(40.4, -3.7), but only when notifications are enabled.
        if (notifyEnabled && listener != null) {
            listener.onPositionPicked(latLng.latitude, latLng.longitude);
        }
    }

    private void toggleMapType(View v) {
        // The button label names the type the next tap switches to, so in hybrid mode it reads
        // "satellite" while the map goes back to normal.
        if (map.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
            ((Button) v).setText(activity.getResources().getString(R.string.satellite));
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        } else {
            ((Button) v).setText(activity.getResources().getString(R.string.map));
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
    }

    /**
     * Polls map.getMyLocation and reposts itself every 1000 ms while no location is known; once a
     * location arrives, it animates the camera once and stops rescheduling. While paused it
     * returns without reposting, which ends the loop until resume starts a new one.
     */
    private class TrackingRunnable implements Runnable {
        @Override
        public void run() {
            if (paused) {
                return;
            }
            Location location = map.getMyLocation();
            if (location != null) {
                LatLng newPosition = new LatLng(location.getLatitude(), location.getLongitude());
                // On the first fix in picking mode, the device location also becomes the picked
                // position and is reported to the listener.
                if (listener != null && notifyEnabled && awaitingFirstFix) {
                    awaitingFirstFix = false;
                    placeMarker(newPosition);
                }
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(newPosition, zoom);
                map.animateCamera(update);
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    }

    private void startLocationTracking() {
        // Tracking needs an enabled provider with its matching permission: GPS with fine location,
        // or network with coarse location. Otherwise only an error is shown.
        LocationManager lm = (LocationManager) activity
                .getSystemService(Context.LOCATION_SERVICE);
        // Check that location access is allowed
        if ((lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && PermissionRequester
                    .isPermissionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION))
                || (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && PermissionRequester
                    .isPermissionGranted(activity, Manifest.permission.ACCESS_COARSE_LOCATION))) {
            // The null check matters when this is called before the map exists; resume only calls
            // it once mapReady is set.
            if (map != null) {
                // Center on the current location once the map reports it,
                // retrying every second until it is available
                handler.postDelayed(new TrackingRunnable(), 1000);
            }
        } else {
            UiHelper.showError(activity, R.string.position_restricted_error);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        this.map.getUiSettings().setCompassEnabled(true);
        this.map.getUiSettings().setZoomControlsEnabled(true);
        this.map.getUiSettings().setMapToolbarEnabled(false);

        mapReady = true;

        if (PermissionRequester.isPermissionGranted(activity
                .getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            this.map.setMyLocationEnabled(true);
        }

        // Lanzar tracking y centrado
        if (zoom != NO_ZOOM) {
            // Tracking uses the zoom level passed to the constructor, for example DEFAULT_ZOOM of
            // 15.
            startLocationTracking();
        }

        // Every handler below calls listener directly, so none of them is registered when no
        // listener was given.
        if (listener != null) {
            if (notifyEnabled) {
                this.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng position) {
                        placeMarker(position);
                    }
                });
                this.map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                    @Override
                    public void onMarkerDragEnd(Marker marker) {
                        placeMarker(marker.getPosition());
                    }

                    @Override
                    public void onMarkerDrag(Marker marker) {
                    }

                    @Override
                    public void onMarkerDragStart(Marker marker) {
                    }
                });
            }
            if (markerClickEnabled) {
                this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        LatLng latLng = marker.getPosition();
                        listener.onMarkerClick(marker.getTitle(), marker
                                .getSnippet(), latLng.latitude, latLng.longitude);
                        // Returning true consumes the click, so the map does not run its default
                        // marker behaviour such as showing the info window.
                        return true;
                    }
                });
            }

            /*
             * Invocar al callback que notifica que el mapa está cargado
             * pasado un segundo
             */
            this.handler.postDelayed(new Runnable() {
                // Fires once, one second after the map is ready. It is skipped if paused at that
                // moment and is not retried by resume.
                public void run() {
                    if (paused) {
                        return;
                    }
                    listener.onReady();
                }
            }, 1000);
        }
    }

    /**
     * With a title or snippet, the icon is rendered from the custom_map_marker layout through one
     * lazily created IconGenerator. Its text views are rewritten for each marker before makeIcon
     * copies them into a bitmap, so each icon keeps the text it had at call time. Without either,
     * a default marker is used.
     */
    public void addMarker(String title, String snippet, double lat, double lng) {
        LatLng position = new LatLng(lat, lng);
        if (title != null || snippet != null) {
            // Inflate view and provide it to icon generator
            if (iconGenerator == null) {
                iconGenerator = new IconGenerator(activity);
                LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View iconView = inflater.inflate(R.layout.custom_map_marker, null);
                iconGenerator.setContentView(iconView);
                iconGenerator.setBackground(null);


                // Store references for text views
                titleView = (TextView) iconView.findViewById(R.id.customMapMarkerTitle);
                snippetView = (TextView) iconView
                        .findViewById(R.id.customMapMarkerSnippet);
            }

            // Update views
            titleView.setText(title);
            snippetView.setText(snippet);

            // Add marker with generated icon
            Marker newMarker = this.map.addMarker(new MarkerOptions()
                    .title(title)
                    .snippet(snippet)
                    .position(position)
                    .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon()))
                    .anchor(iconGenerator.getAnchorU(), iconGenerator.getAnchorV()));
            markers.add(newMarker);
        } else {
            Marker newMarker = this.map.addMarker(new MarkerOptions()
                    .position(position));
            markers.add(newMarker);
        }

        // Joins consecutive markers, so adding A, B and C draws the segments A-B and B-C, each 10
        // pixels wide.
        if (lastPosition != null && drawLines) {
            this.map.addPolyline(new PolylineOptions()
                    .add(lastPosition, position)
                    .color(activity.getColor(R.color.map_line_color))
                    .width(10));
        }

        lastPosition = position;
    }

    public boolean isMapReady() {
        return mapReady;
    }

    public interface MapEventListener {
        public abstract void onReady();

        public abstract void onPositionPicked(double lat, double lng);

        public abstract void onMarkerClick(String title, String snippet,
                double lat, double lng);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;

        // Before the map is ready, onMapReady starts tracking itself, so resume only restarts the
        // loop that pause ended.
        if (zoom != NO_ZOOM && mapReady) {
            /*
             * Restart tracking after pause only if zoom is active (map centered
             * on first retrieved position) and the map is ready (not right
             * after initiating)
             */
            startLocationTracking();
        }
    }

    /**
     * Builds bounds from the current location, when a location permission is granted and a fix
     * exists, plus every marker, then moves the camera with 50 dp padding. When there is no
     * location and no marker, the camera is left unchanged, which also keeps build from running on
     * an empty builder.
     */
    public void fitToMarkers() {
        CameraUpdate cameraPosition = null;
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        Location currentLocation = null;
        if (PermissionRequester.isPermissionGranted(activity
                        , Manifest.permission.ACCESS_FINE_LOCATION)
                || PermissionRequester.isPermissionGranted(activity
                        , Manifest.permission.ACCESS_COARSE_LOCATION)) {
            currentLocation = map.getMyLocation();
        }

        if (currentLocation != null) {
            boundsBuilder.include(new LatLng(currentLocation.getLatitude(), currentLocation
                    .getLongitude()));
        }
        if (currentLocation != null || markers.size() > 0) {
            for (Marker marker : markers) {
                boundsBuilder.include(marker.getPosition());
            }
            cameraPosition = CameraUpdateFactory.newLatLngBounds(boundsBuilder
                    .build(), UiHelper.dpToPx(50));
            map.moveCamera(cameraPosition);
        }
    }
}
