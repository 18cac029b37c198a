// Stand-in for android-maps-utils' IconGenerator: draws a content view (over an optional
// background) into a Bitmap for a marker icon. Called members only.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

public class IconGenerator {
    private final Context context;
    private View contentView;
    private Drawable background;

    public IconGenerator(Context context) {
        this.context = context;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    /** The content view measured at its wanted size and drawn into a new bitmap. */
    public Bitmap makeIcon() {
        // With no content view this gives a blank 1×1 bitmap; the library's generator instead
        // starts with its own text view on a speech-bubble background.
        if (contentView == null) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        contentView.measure(unspecified, unspecified);
        int width = Math.max(1, contentView.getMeasuredWidth());
        int height = Math.max(1, contentView.getMeasuredHeight());
        contentView.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (background != null) {
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
        }
        contentView.draw(canvas);
        return bitmap;
    }

    /** The icon's anchor: its horizontal middle ... */
    public float getAnchorU() {
        return 0.5f;
    }

    /** ... and its bottom edge. */
    public float getAnchorV() {
        return 1f;
    }
}
