/*
 * Steps the device tests share. start() gives a server, a done setup, granted location
 * permissions, a running position service and enabled GPS and network providers. track() writes
 * tracking settings and restarts that service, and feed() pushes fixes through the location
 * manager's shadow. until() and posts() wait in real time while idling the looper, and count()
 * counts occurrences within a post.
 */
package com.sollaren.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.sollaren.Fixture;
import com.sollaren.mcomet.MainApp;
import com.sollaren.position.PositionManagerService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.concurrent.Callable;

import app.store.SetupSettings;
import standin.server.StandInServer;

/** Steps the device tests share: a set-up app with its position service, fixes fed through the host's location shadow. */
final class Device {
    private Device() {}

    /** The stand-in, a done setup, location granted and on, and the position service started as after a first setup. */
    static StandInServer start() throws Exception {
        StandInServer server = Fixture.server();
        Fixture.setUp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Started by hand after the permissions are granted, then idled so the service can
        // register for updates before the providers are switched on.
        MainApp.getInstance().startPositionService();
        Fixture.idle(50);
        ShadowLocationManager lm = locations();
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return server;
    }

    /** Tracking as a setup reply with dev option 16384 and these tags sets it, then the service's restart (SetupUpdater). */
    static void track(int interval, int threshold, int start, int stop, int days) {
        SetupSettings settings = SetupSettings.getInstance();
        // ORs in 16384, so the other dev options bits are kept.
        settings.updateInt("dev_options_mask", settings.getInt("dev_options_mask") | 16384);
        settings.updateInt("gps_req_interval", interval);
        settings.updateInt("send_threshold", threshold);
        settings.updateInt("track_start_time", start);
        settings.updateInt("track_stop_time", stop);
        settings.updateInt("track_days_mask", days);
        // Restarted after all settings are written, so the service reads the new values.
        service().restart();
        Fixture.idle(50);
    }

    static PositionManagerService service() {
        return MainApp.getPositionManagerService();
    }

    /** The host's location manager the service asks for updates. */
    static ShadowLocationManager locations() {
        return shadowOf((LocationManager) service().getSystemService(Context.LOCATION_SERVICE));
    }

    /** A network fix measured at elapsed seconds since boot, 20 h ago plus elapsed (elapsed under 72000) (the host drops fixes closer than the interval asked for). */
    static void feed(double lat, double lon, long elapsedSeconds) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(12);
        // Fix time is now minus 20 h plus elapsed; elapsed 60 gives now minus 71,940,000 ms, still
        // in the past while elapsed stays under 72000.
        l.setTime(System.currentTimeMillis() - 72000000L + elapsedSeconds * 1000L);
        // Elapsed time in nanoseconds; 60 s gives 60,000,000,000.
        l.setElapsedRealtimeNanos(elapsedSeconds * 1000000000L);
        locations().simulateLocation(l);
        // Idles about 20 ms, so the service handles the fix before the next one is fed.
        Fixture.idle(20);
    }

    static boolean until(Callable<Boolean> condition, long ms) throws Exception {
        // Real-time deadline. The condition is checked before any idling, so a condition that
        // already holds returns at once.
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            // Returns false on timeout instead of throwing; callers assert on the result.
            if (System.currentTimeMillis() > end) return false;
            Fixture.idle(20);
        }
        return true;
    }

    /** The stand-in's posts with this root once there are count of them (up to 10 s). */
    static List<String> posts(final StandInServer server, final String root, final int count) throws Exception {
        // Like Fixture.posts, but it waits with this class's real-time until and returns whatever
        // exists after 10 s.
        until(() -> server.posts(root).size() >= count, 10000);
        return server.posts(root);
    }

    static int count(String text, String part) {
        int n = 0;
        // The search resumes one past each match, so overlaps count; for example, "aa" occurs
        // twice in "aaa".
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
        return n;
    }
}
