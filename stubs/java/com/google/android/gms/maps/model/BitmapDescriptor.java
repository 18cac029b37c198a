// Stand-in for Google Maps (play-services-maps): a marker image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Stand-in accessor used by the stand-in map view to draw the marker. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
