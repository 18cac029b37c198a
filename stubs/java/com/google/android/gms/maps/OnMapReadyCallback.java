// Stand-in for Google Maps (play-services-maps): the map-ready callback. Called members only.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
