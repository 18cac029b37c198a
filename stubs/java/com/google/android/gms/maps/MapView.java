// Stand-in for Google Maps (play-services-maps): the map's view. Not the real MapView API; it is
// what SupportMapFragment shows. It draws the GoogleMap's polylines and markers plainly on a flat
// background (Web Mercator projection, no tiles), turns a tap into a LatLng for the map click
// listener, a tap on a marker into the marker click listener, a long press on a draggable marker
// into a drag, and a swipe into a pan.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

public class MapView extends View {
    private static final float MAX_ZOOM = 21;

    private final GoogleMap map;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Camera centre in world units (0..1 on both axes) and zoom level. */
    private double centerX = 0.5;
    private double centerY = 0.5;
    private float zoom = 2;

    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean moved;
    private Marker touchedMarker;
    private Marker draggedMarker;
    private final Runnable startDrag = new Runnable() {
        public void run() {
            if (touchedMarker != null && touchedMarker.isDraggable() && !moved) {
                draggedMarker = touchedMarker;
                if (map.markerDragListener != null) {
                    map.markerDragListener.onMarkerDragStart(draggedMarker);
                }
            }
        }
    };

    /**
     * The library's MapView takes no GoogleMap. It is created with a Context (and optional
     * options), needs its onCreate, onResume and other lifecycle calls forwarded, and hands out
     * its map through getMapAsync. This one is bound to the given map at once and draws without
     * any lifecycle calls.
     */
    public MapView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        this.density = context.getResources().getDisplayMetrics().density;
        map.view = this;
        setClickable(true);
        applyCamera();
    }

    // ------------------------------------------------------------ projection

    private double worldSize() {
        return 256 * density * Math.pow(2, zoom);
    }

    private static double toWorldX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double toWorldY(double latitude) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private float screenX(LatLng p) {
        return (float) ((toWorldX(p.longitude) - centerX) * worldSize() + getWidth() / 2.0);
    }

    private float screenY(LatLng p) {
        return (float) ((toWorldY(p.latitude) - centerY) * worldSize() + getHeight() / 2.0);
    }

    /** The point under screen position (x, y). */
    public LatLng fromScreen(float x, float y) {
        double wx = centerX + (x - getWidth() / 2.0) / worldSize();
        double wy = centerY + (y - getHeight() / 2.0) / worldSize();
        double lon = wx * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
        return new LatLng(lat, lon);
    }

    /** Applies the map's camera; a bounds camera waits until the view has a size. */
    void applyCamera() {
        CameraUpdate camera = map.camera;
        if (camera.bounds == null) {
            centerX = toWorldX(camera.target.longitude);
            centerY = toWorldY(camera.target.latitude);
            zoom = Math.max(0, Math.min(MAX_ZOOM, camera.zoom));
        } else if (getWidth() > 0 && getHeight() > 0) {
            double west = toWorldX(camera.bounds.southwest.longitude);
            double east = toWorldX(camera.bounds.northeast.longitude);
            double north = toWorldY(camera.bounds.northeast.latitude);
            double south = toWorldY(camera.bounds.southwest.latitude);
            centerX = (west + east) / 2;
            centerY = (north + south) / 2;
            double w = Math.max(1, getWidth() - 2 * camera.padding);
            double h = Math.max(1, getHeight() - 2 * camera.padding);
            double spanX = Math.max(east - west, 1e-9);
            double spanY = Math.max(south - north, 1e-9);
            double scale = Math.min(w / spanX, h / spanY);
            zoom = (float) Math.max(0, Math.min(MAX_ZOOM, Math.log(scale / (256 * density)) / Math.log(2)));
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Here a bounds camera set while the view has no size is held and applied on the first
        // size change. The library's newLatLngBounds(bounds, padding) instead throws
        // IllegalStateException when the camera moves to it before layout.
        if (map.camera.bounds != null) {
            applyCamera();
        }
    }

    // ------------------------------------------------------------ drawing

    @Override
    protected void onDraw(Canvas canvas) {
        boolean dark = map.getMapType() == GoogleMap.MAP_TYPE_HYBRID
                || map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE;
        canvas.drawColor(dark ? Color.rgb(0x3b, 0x5e, 0x3b) : Color.rgb(0xee, 0xea, 0xdf));
        drawGrid(canvas, dark ? Color.rgb(0x5b, 0x7e, 0x5b) : Color.rgb(0xd0, 0xcc, 0xc0));

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (Polyline line : map.polylines) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            List<LatLng> points = line.getPoints();
            for (int i = 1; i < points.size(); i++) {
                canvas.drawLine(screenX(points.get(i - 1)), screenY(points.get(i - 1)),
                        screenX(points.get(i)), screenY(points.get(i)), paint);
            }
        }

        Location myLocation = map.getMyLocation();
        if (myLocation != null) {
            LatLng p = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(screenX(p), screenY(p), 9 * density, paint);
            paint.setColor(Color.rgb(0x1a, 0x73, 0xe8));
            canvas.drawCircle(screenX(p), screenY(p), 7 * density, paint);
        }

        for (Marker marker : map.markers) {
            drawMarker(canvas, marker);
        }
    }

    private void drawGrid(Canvas canvas, int color) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(color);
        // Degrees between lines: a quarter of the world's width at zoom 0, halved per zoom level.
        double step = 360 / Math.pow(2, Math.max(0, Math.floor(zoom + 2)));
        LatLng topLeft = fromScreen(0, 0);
        LatLng bottomRight = fromScreen(getWidth(), getHeight());
        for (double lon = Math.floor(topLeft.longitude / step) * step; lon <= bottomRight.longitude; lon += step) {
            float x = screenX(new LatLng(0, lon));
            canvas.drawLine(x, 0, x, getHeight(), paint);
        }
        for (double lat = Math.floor(bottomRight.latitude / step) * step; lat <= topLeft.latitude; lat += step) {
            float y = screenY(new LatLng(lat, 0));
            canvas.drawLine(0, y, getWidth(), y, paint);
        }
    }

    private RectF markerBounds(Marker marker) {
        float x = screenX(marker.getPosition());
        float y = screenY(marker.getPosition());
        float w;
        float h;
        Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
        if (icon != null) {
            w = icon.getWidth();
            h = icon.getHeight();
        } else {
            w = 22 * density;
            h = 34 * density;
        }
        float left = x - w * marker.getAnchorU();
        float top = y - h * marker.getAnchorV();
        return new RectF(left, top, left + w, top + h);
    }

    private void drawMarker(Canvas canvas, Marker marker) {
        RectF r = markerBounds(marker);
        Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
        if (icon != null) {
            canvas.drawBitmap(icon, r.left, r.top, null);
            return;
        }
        // Default pin: a red head on a dark stem ending at the marker's point.
        float cx = r.centerX();
        float radius = r.width() / 2;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * density);
        paint.setColor(Color.rgb(0x70, 0x10, 0x10));
        canvas.drawLine(cx, r.top + radius, cx, r.bottom, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(0xd9, 0x30, 0x25));
        canvas.drawCircle(cx, r.top + radius, radius, paint);
        paint.setColor(Color.rgb(0x70, 0x10, 0x10));
        canvas.drawCircle(cx, r.top + radius, radius / 3, paint);
    }

    // ------------------------------------------------------------ touch

    private Marker markerAt(float x, float y) {
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker marker = map.markers.get(i);
            if (markerBounds(marker).contains(x, y)) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Only the first pointer is tracked: a second finger's down and up go to View's own handler,
     * and moves pan by the first finger. Unlike the library, no gesture here zooms, tilts or
     * rotates the camera.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                moved = false;
                draggedMarker = null;
                touchedMarker = markerAt(x, y);
                if (touchedMarker != null && touchedMarker.isDraggable()) {
                    postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggedMarker != null) {
                    draggedMarker.setPosition(fromScreen(x, y));
                    if (map.markerDragListener != null) {
                        map.markerDragListener.onMarkerDrag(draggedMarker);
                    }
                    invalidate();
                } else {
                    int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    if (moved || Math.abs(x - downX) > slop || Math.abs(y - downY) > slop) {
                        moved = true;
                        removeCallbacks(startDrag);
                        centerX -= (x - lastX) / worldSize();
                        centerY -= (y - lastY) / worldSize();
                        invalidate();
                    }
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(startDrag);
                if (draggedMarker != null) {
                    Marker marker = draggedMarker;
                    draggedMarker = null;
                    if (map.markerDragListener != null) {
                        map.markerDragListener.onMarkerDragEnd(marker);
                    }
                } else if (!moved) {
                    performClick();
                    if (touchedMarker != null) {
                        if (map.markerClickListener != null) {
                            // The listener's boolean result is ignored here. In the library, a
                            // false result also runs the default behaviour of centring on the
                            // marker and showing its info window.
                            map.markerClickListener.onMarkerClick(touchedMarker);
                        }
                    } else if (map.mapClickListener != null) {
                        map.mapClickListener.onMapClick(fromScreen(x, y));
                    }
                }
                touchedMarker = null;
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(startDrag);
                draggedMarker = null;
                touchedMarker = null;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
