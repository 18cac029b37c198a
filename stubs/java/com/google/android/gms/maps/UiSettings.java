// Stand-in for Google Maps (play-services-maps): map UI switches. Called members only; the
// stand-in map view draws no compass, toolbar or zoom buttons, so the switches do nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
