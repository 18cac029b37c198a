/*
 * Robolectric tests for background behaviour: the boot broadcast, SyncManager's volume-key panic,
 * push-token registration and new-data notifications. Most tests start a StandInServer through
 * Fixture, run the sample setup, and then read the XML posts the app sends, with Device's waiting
 * helpers. Notification taps are replayed by sending their content intents and reading the next
 * activity the application started. The @After step stops the server.
 */
package com.sollaren.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.sollaren.Fixture;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet.SyncManager;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.MainMenuActivity;
import com.sollaren.ui.activity.MessageListActivity;
import com.sollaren.ui.activity.OrderActivity;
import com.sollaren.ui.activity.SetupActivity;
import com.sollaren.ui.activity.TrackingStatusActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.store.SetupSettings;
import app.ui.UiHelper;
import standin.server.StandInServer;

/** Job 17: boot start, SyncManager after setup and its volume-key panic, push registration, new-data notifications. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * Null in tests that need no server, so stop() checks before stopping.
     */
    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void bootOpensTheMainMenu() {
        // Needs no server: the boot broadcast alone must start the main menu, marked with an
        // autoStarted extra.
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MainMenuActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("autoStarted"));
    }

    @Test
    public void afterSetupTheSyncRunsAndAHeldVolumeKeyRaisesAndEndsThePanic() throws Exception {
        server = Fixture.server();
        SyncManager.getInstance().stopSync(); // a new process: the singleton from an earlier test would skip the start
        Fixture.setUp();
        // After setup, the timer service's AUTOSETUP timer has time left.
        assertTrue("the automatic setup timer runs", MainApp.getTimerService().getRemaining("AUTOSETUP") > 0);

        MainApp.firstSetupCompleted = true;
        TrackingStatusActivity screen = Robolectric.buildActivity(TrackingStatusActivity.class).setup().get();
        // Holding volume down for 3100 ms turns the panic on, while the 500 ms hold below changes
        // nothing. So the hold the app needs lies between those two lengths.
        holdVolumeKey(screen, 3100);
        assertTrue(SyncManager.getInstance().isPanicActive());
        String on = Device.posts(server, "pnc", 1).get(0);
        // The panic-on post carries the sample uid and on set to 1.
        assertTrue(on, on.contains("<uid>" + Fixture.UID + "</uid>") && on.contains("<on>1</on>"));
        View icon = screen.findViewById(R.id.panicIcon);
        // Fake time is stepped 1 s at a time, and the icon's visibility must differ between the
        // two samples.
        Fixture.idle(0);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        int first = icon.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertNotEquals("the panic icon blinks", first, icon.getVisibility());

        holdVolumeKey(screen, 500);
        assertTrue("a short press changes nothing", SyncManager.getInstance().isPanicActive());
        holdVolumeKey(screen, 3100);
        assertFalse(SyncManager.getInstance().isPanicActive());
        // Ending the panic sends a second pnc post with on set to 0, and a second later the icon
        // is gone.
        assertTrue(Device.posts(server, "pnc", 2).get(1).contains("<on>0</on>"));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, icon.getVisibility());
    }

    private static void holdVolumeKey(android.app.Activity screen, long ms) {
        long t = SystemClock.uptimeMillis();
        // Down and up share down time t, and the up's time is t + ms. Fake time moves ms between
        // them, so the app's timers see the key held that long.
        screen.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        screen.dispatchKeyEvent(new KeyEvent(t, t + ms, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theTokenIsRegisteredAfterTheFirstSetupAndRenewedAfterAForcedSetup() throws Exception {
        server = Fixture.server();
        Fixture.setUp();
        final SetupSettings settings = SetupSettings.getInstance();
        // The first registration carries uid 42 and the stored token, which must not be empty.
        String first = Device.posts(server, "reg", 1).get(0);
        String old = settings.getString("c2dm_registration_id");
        assertTrue(first, old.length() > 0 && first.contains("<uid>42</uid><rid>" + old + "</rid>"));
        // force_new_gcm_id must return to 0 once registration is done, both here and after the
        // second setup.
        assertTrue(Device.until(() -> settings.getInt("force_new_gcm_id") == 0, 5000));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.READ_PHONE_NUMBERS);

        // A second setup through SetupActivity for user 1002; the test expects uid 43 and a new
        // token in the last registration.
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        ((EditText) setup.findViewById(R.id.account_number)).setText(Fixture.ACCOUNT);
        ((EditText) setup.findViewById(R.id.user_number)).setText("1002");
        setup.findViewById(R.id.done).performClick();
        assertTrue(Device.until(setup::isFinishing, 5000));

        // Waits for at least two registrations and checks the last, so extra registrations do not
        // fail the test.
        List<String> reg = Device.posts(server, "reg", 2);
        String token = settings.getString("c2dm_registration_id");
        assertNotEquals(old, token);
        assertTrue(reg.get(reg.size() - 1), reg.get(reg.size() - 1).contains("<uid>43</uid><rid>" + token + "</rid>"));
        assertTrue(Device.until(() -> settings.getInt("force_new_gcm_id") == 0, 5000));
        // The server's reply code to the registration, 200, is kept in the settings.
        assertEquals(200, settings.getInt("c2dm_response_code"));
    }

    @Test
    public void newOrdersAndMessagesNotifyOnTheHighChannelAndATapOpensTheirScreen() throws Exception {
        server = Fixture.server();
        Fixture.setUp();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The high-importance channel must exist once setup has run.
        assertNotNull(nm.getNotificationChannel("cab_high_importance_channel"));
        // Each case lists a notification id, the activity its tap opens, and its text: 1 for
        // orders, 2 for messages.
        Object[][] cases = {{1, OrderActivity.class, R.string.new_orders_received},
                {2, MessageListActivity.class, R.string.new_messages_received}};
        for (Object[] c : cases) {
            Notification n = shadowOf(nm).getNotification((Integer) c[0]);
            assertNotNull(n);
            assertEquals("cab_high_importance_channel", n.getChannelId());
            assertEquals(app.getString((Integer) c[2]), shadowOf(n).getContentText().toString());
            // Sending the content intent and idling records the started activity on the
            // application's shadow.
            n.contentIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(((Class<?>) c[1]).getName(), opened.getComponent().getClassName());
        }
    }

    @Test
    public void eachActivityNotificationOpensItsScreenWithItsOwnId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two notifications for the same activity, ids 1 and 5. Each tap must deliver its own
        // taskId, and getIntExtra's default of 0 fails the check when the extra is missing.
        UiHelper.postActivityNotification(1, OrderActivity.class, R.drawable.icon, R.string.new_orders_received, null);
        UiHelper.postActivityNotification(5, OrderActivity.class, R.drawable.icon, R.string.new_orders_received, null);
        for (int id : new int[] {1, 5}) {
            shadowOf(nm).getNotification(id).contentIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(id, shadowOf(app).getNextStartedActivity().getIntExtra("taskId", 0));
        }
    }
}
