/*
 * Exercises the position service end to end with a StandInServer started by Device.start. Fixes
 * fed through Device.feed are expected to be posted as pos requests, stored in LocationHistoryDao
 * and drawn as markers on the history map. The tracking status screen's Update button asks for one
 * fix and shows it. When location permission is denied, it shows the restricted error dialog and
 * posts nothing. The server is stopped after every test, whatever its outcome.
 */
package com.sollaren.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.sollaren.Fixture;
import com.sollaren.Screens;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.LocationHistoryActivity;
import com.sollaren.ui.activity.TrackingStatusActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.store.LocationHistoryDao;
import standin.server.StandInServer;

/** Job 16: the position service tracks, posts and keeps the history; the tracking status screen; the history map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationTest {
    private StandInServer server;

    @After
    public void stop() {
        // Null when a test failed before Device.start returned.
        if (server != null) server.stop();
    }

    @Test
    public void trackedFixesArePostedKeptAndShownOnTheHistoryMap() throws Exception {
        server = Device.start();
        assertNotNull("the service runs in the foreground", shadowOf(Device.service()).getLastForegroundNotification());
        // Deleting everything older than a day from now empties the history, so the count checked
        // below covers only the fed route.
        LocationHistoryDao.INSTANCE.deleteOlderThan(System.currentTimeMillis() + 86400000L); // a device without history
        // A window of 0 to 86399 seconds on all seven day bits (127), with 1 as the second
        // argument, so each of the five fixes is expected as its own post.
        Device.track(60, 1, 0, 86399, 127);
        double[][] route = {{45.5017, -73.5673}, {45.5088, -73.5540}, {45.5150, -73.5600}, {45.5200, -73.5800}, {45.5100, -73.5900}};
        // The third argument rises by 60 per fix: 1000, 1060, 1120, 1180, 1240.
        for (int i = 0; i < route.length; i++) Device.feed(route[i][0], route[i][1], 1000 + 60 * i);

        List<String> pos = Device.posts(server, "pos", route.length);
        assertEquals(route.length, pos.size());
        // Coordinates are posted with six decimals, so 45.5017 is sent as 45.501700.
        assertTrue(pos.get(0), pos.get(0).contains("<uid>" + Fixture.UID + "</uid>")
                && pos.get(0).contains("<lat>45.501700</lat><lon>-73.567300</lon>") && pos.get(0).contains("<ft>G</ft>"));
        assertEquals(route.length, LocationHistoryDao.INSTANCE.getAll().size());
        // The current position is the last fed fix, and its longitude is held as a six-decimal
        // string.
        assertEquals("-73.590000", Device.service().getCurrentPosition().longitude);

        LocationHistoryActivity map = Robolectric.buildActivity(LocationHistoryActivity.class).setup().get();
        // getMapAsync hands the map to a callback, so a one-element array carries it out of the
        // lambda. The wait polls until it is set and holds one marker per fix.
        final GoogleMap[] shown = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.locationHistoryMap))
                .getMapAsync(m -> shown[0] = m);
        assertTrue("the day's fixes are drawn", Device.until(() -> shown[0] != null && shown[0].getMarkers().size() == route.length, 5000));
        // Markers keep the order of the fixes, so the last has the last route point's latitude,
        // 45.5100.
        Marker last = shown[0].getMarkers().get(route.length - 1);
        assertEquals(45.5100, last.getPosition().latitude, 1e-6);
        Screens.shot(map, null, "location_history");
    }

    @Test
    public void trackingStatusAsksForAFixAndSendsIt() throws Exception {
        server = Device.start();
        MainApp.firstSetupCompleted = true;
        TrackingStatusActivity screen = Robolectric.buildActivity(TrackingStatusActivity.class).setup().get();
        screen.findViewById(R.id.update).performClick();
        // The click gets 50 ms of looper time to ask for a fix before the fix arrives.
        Fixture.idle(50);
        Device.feed(40.7128, -74.0060, 2000);

        String pos = Device.posts(server, "pos", 1).get(0);
        assertTrue(pos, pos.contains("<lat>40.712800</lat><lon>-74.006000</lon>"));
        // The status text is read only after a further 1100 ms, so it is not expected to update at
        // once.
        Fixture.idle(1100);
        String shown = ((TextView) screen.findViewById(R.id.content)).getText().toString();
        assertTrue(shown, shown.contains("Latitude: 40.712800"));
    }

    @Test
    public void withoutLocationPermissionTheUpdateShowsTheRestrictedError() throws Exception {
        server = Device.start();
        // Denying both fine and coarse location leaves the app with no location access.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MainApp.firstSetupCompleted = true;
        TrackingStatusActivity screen = Robolectric.buildActivity(TrackingStatusActivity.class).setup().get();
        screen.findViewById(R.id.update).performClick();
        Fixture.idle(200);

        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error != null && error.isShowing());
        assertEquals(screen.getString(R.string.position_restricted_error),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // With no fix there is no post, so the pos list stays empty.
        assertTrue(server.posts("pos").isEmpty());
    }
}
