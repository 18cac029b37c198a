package com.sollaren.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.sollaren.Fixture;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.LandmarkActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;

import standin.server.StandInServer;

/** Job 12: a tap on the landmark map fills latitude and longitude; Done posts the landmark (tsk rt 11). */
@RunWith(RobolectricTestRunner.class)
public class LandmarkTest {
    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
        // The statics outlive a test in this JVM, so without this a later test would inherit this
        // screen's pending state.
        Ui.clear();
    }

    @Test
    public void aMapTapFillsThePositionAndDonePostsTheLandmark() throws Exception {
        server = Ui.start(true);
        LandmarkActivity landmark = Ui.open(LandmarkActivity.class, new Intent());
        List<EditText> fields = Ui.boxes(landmark.findViewById(R.id.field_parent));
        fields.get(0).setText("North gate");

        // Only the name box is filled at this point, so Done must show the no-location dialog and
        // post nothing.
        Ui.click(landmark, R.id.button_one);
        assertEquals("without a position nothing is sent", 0, server.posts("tsk").size());
        assertEquals(landmark.getString(R.string.no_location), Ui.message(Ui.dialog()));
        Ui.dialog().dismiss();

        // Gives the map fragment time to lay out; until it does, its width and height are 0 and
        // the tap point below would be the corner.
        Fixture.idle(1500);
        MapView map = (MapView) landmark.getSupportFragmentManager().findFragmentById(R.id.landmarkMap).getView();
        assertTrue("the map has a size", map.getWidth() > 0 && map.getHeight() > 0);
        // A point at 70% of the width and 30% of the height, away from the edges; on a 1000 by 800
        // view that is (700, 240).
        float x = map.getWidth() * 0.7f, y = map.getHeight() * 0.3f;
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event 50 ms after the down at the same spot makes a tap, not a drag.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Fixture.idle(100);
        LatLng tapped = map.fromScreen(x, y);
        // Locale.US keeps a '.' decimal point, so the text matches the boxes and the posted XML
        // whatever the default locale.
        String lat = String.format(Locale.US, "%.6f", tapped.latitude), lon = String.format(Locale.US, "%.6f", tapped.longitude);
        assertEquals(lat, fields.get(1).getText().toString());
        assertEquals(lon, fields.get(2).getText().toString());

        Ui.click(landmark, R.id.button_one);
        String tsk = Ui.posts(server, "tsk", 1).get(0);
        assertTrue(tsk, tsk.contains("<rt>11</rt>") && tsk.contains("North gate") && tsk.contains(lat) && tsk.contains(lon));
        assertTrue(landmark.isFinishing());
    }
}
