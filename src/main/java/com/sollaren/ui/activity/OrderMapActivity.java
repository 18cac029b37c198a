/*
 * Builds an OrderMapView in onCreate with this activity as its event listener, and forwards pause
 * and resume to it. Once the map reports ready, onReady places markers from OrderStore and frames
 * them. Marker taps come back through onMarkerClick, which finds the order by the marker title and
 * opens ReadOrderActivity.
 */
package com.sollaren.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sollaren.mcomet2.R;

import app.store.OrderItem;
import app.store.OrderStore;

/**
 * Shows every order that has "LAT: " and "LON: " lines as a labelled marker on a map, framed to
 * fit them all. Tapping a marker opens that order's details.
 */
public class OrderMapActivity extends BaseActivity implements OrderMapView.MapEventListener {
    private OrderMapView mapView;

    public OrderMapActivity() {
        super(R.layout.order_map_activity, R.string.view_on_map);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing this as the last argument routes onReady, onPositionPicked and onMarkerClick
        // back to this activity.
        mapView = new OrderMapView(this, handler, R.id.orderMap, R.id.orderMapLayers,
                OrderMapView.NO_ZOOM, false, false, true, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.resume();
    }

    /**
     * Markers are added once the map reports ready: one per order with coordinates, titled with
     * the order number.
     */
    @Override
    public void onReady() {
        OrderStore store = OrderStore.getInstance();
        // Reads store.items by index; each element is cast to OrderItem.
        for (int i = 0; i < store.items.size(); i++) {
            OrderItem order = (OrderItem) store.items.elementAt(i);
            String latitude = OrderActivity.extractNoteValue(order, "LAT", 0);
            String longitude = OrderActivity.extractNoteValue(order, "LON", 0);
            // An order missing either value is skipped and gets no marker.
            if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                try {
                    mapView.addMarker(order.orderNumber, order.getDisplayText(false),
                            Double.parseDouble(latitude), Double.parseDouble(longitude));
                } catch (NumberFormatException e) {
                    // An order whose coordinates are not numbers gets no marker.
                }
            }
        }
        // Called once, after all markers are added, so the frame covers every marker placed.
        mapView.fitToMarkers();
    }

    @Override
    public void onPositionPicked(double lat, double lng) {
        // Positions are not picked on this map.
    }

    /**
     * The marker's title is the order number, which finds the order to open.
     */
    @Override
    public void onMarkerClick(String title, String snippet, double lat, double lng) {
        OrderItem order = OrderStore.getInstance().findByNumber(title);
        // When no order matches the title, the tap does nothing.
        if (order != null) {
            Intent intent = new Intent(this, ReadOrderActivity.class);
            intent.putExtra("order_id", order.orderId);
            startActivity(intent);
        }
    }
}
