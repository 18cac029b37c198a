// Stand-in for Google Maps (play-services-maps): the map object. Called members only. It keeps the
// markers, polylines, camera and map type, and has the stand-in MapView redraw them; the view
// turns taps and drags into the listeners' callbacks.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final Context context;
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<Marker>();
    final List<Polyline> polylines = new ArrayList<Polyline>();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    /** The camera as last moved; a bounds update is resolved by the view when it has a size. */
    CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 2);
    OnMapClickListener mapClickListener;
    OnMarkerClickListener markerClickListener;
    OnMarkerDragListener markerDragListener;
    MapView view;

    GoogleMap(Context context) {
        this.context = context;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        redraw();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        redraw();
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        // A bounds update is kept even before the view exists or has a size and is resolved later.
        // Play services throws IllegalStateException for bounds before the map has been laid out.
        camera = update;
        if (view != null) {
            view.applyCamera();
        }
        redraw();
    }

    /** No animation in the stand-in: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        redraw();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        redraw();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only sets the flag, with no permission check; Play services throws SecurityException
        // here without a location permission.
        myLocationEnabled = enabled;
        redraw();
    }

    /**
     * The device's last known location (GPS first, then network) while the my-location layer is
     * on; null otherwise or when none is known.
     */
    @Deprecated
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        try {
            // Reads LocationManager's last known fixes itself, where Play services reports the fix
            // from the map's own location source.
            Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            return location;
        } catch (SecurityException e) {
            return null;
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    /** The markers on the map, oldest first (stand-in accessor for tests). */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }
}
