/*
 * Robolectric tests of the setup flow against the Fixture server. They cover a first run through
 * the EULA and the setup fields, the stored reply and the menu buttons it enables, and setups that
 * are refused or fail. They also cover a process restart that resends the saved numbers and a
 * manual re-setup behind the SETUP PIN. Each test gets a fresh server and the location and
 * phone-number permissions in start, and stop stops the server. The helpers firstRunSetup, submit,
 * resume and restart take the screens in the order a user meets them, and Flow does the screen and
 * dialog steps.
 */
package com.sollaren.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.sollaren.Fixture;
import com.sollaren.Screens;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.FormsActivity;
import com.sollaren.ui.activity.HistoryActivity;
import com.sollaren.ui.activity.LandmarkActivity;
import com.sollaren.ui.activity.LocationHistoryActivity;
import com.sollaren.ui.activity.MainMenuActivity;
import com.sollaren.ui.activity.MessageListActivity;
import com.sollaren.ui.activity.OrderActivity;
import com.sollaren.ui.activity.PinCodeActivity;
import com.sollaren.ui.activity.SetupActivity;
import com.sollaren.ui.activity.SteActivity;
import com.sollaren.ui.activity.TimePunchActivity;
import com.sollaren.ui.activity.TimekeepingActivity;
import com.sollaren.ui.activity.TrackingStatusActivity;
import com.sollaren.ui.activity.WorkerStatusActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.store.FieldSetStore;
import app.store.MessageStore;
import app.store.OrderStore;
import app.store.PinCodes;
import app.store.SetupSettings;
import app.store.SystemUserStore;
import app.store.WorkerStatusStore;
import standin.server.StandInServer;

/** Job 2: setup by a new user against the stand-in, the main menu it leads to, its errors and the re-setups. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetupTest {
    /**
     * Reassigned by the restart test, so stop always stops the latest server.
     */
    private StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance held for the whole test and read after each setup.
     */
    private final SetupSettings settings = SetupSettings.getInstance();

    @Before
    public void start() throws Exception {
        server = Fixture.server();
        // Granted before any screen is built, so the screens find them already given.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_PHONE_NUMBERS);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** First run up to the setup fields: EULA accepted, the empty-fields (phone) attempt refused for want of a number. */
    private SetupActivity firstRunSetup(MainMenuActivity menu) throws Exception {
        SetupActivity setup = Flow.firstRunSetup(menu);
        // The positive button on the first dialog accepts the EULA. The app then tries setup by
        // phone number with the fields empty, finds no number, shows no_ptn_error, and that dialog
        // is dismissed.
        Flow.press(Flow.dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog noNumber = Flow.dialog();
        assertEquals(setup.getString(R.string.no_ptn_error), Flow.text(noNumber));
        Flow.press(noNumber, DialogInterface.BUTTON_POSITIVE);
        return setup;
    }

    private static void submit(SetupActivity setup, String account, String user) {
        ((EditText) setup.findViewById(R.id.account_number)).setText(account);
        ((EditText) setup.findViewById(R.id.user_number)).setText(user);
        // Clicks done with the fields as set above, so an empty string tests an empty field.
        setup.findViewById(R.id.done).performClick();
    }

    private static void resume(ActivityController<MainMenuActivity> menu) {
        // Takes the menu through onResume again, which the tests use to see the buttons after a
        // setup has changed the settings.
        menu.pause().resume();
    }

    private static boolean shown(Activity a, int id) {
        // A button counts as shown when its parent is visible. For ordersButton and messagesButton
        // only, a visible grandparent also counts, because && binds tighter than || and limits the
        // id test to the grandparent case.
        return ((View) a.findViewById(id).getParent()).getVisibility() == View.VISIBLE
                || ((View) a.findViewById(id).getParent().getParent()).getVisibility() == View.VISIBLE
                && (id == R.id.ordersButton || id == R.id.messagesButton);
    }

    @Test
    public void setupShowsTheMenuWithTheButtonsTheFlagsAllowEachOpeningItsScreen() throws Exception {
        ActivityController<MainMenuActivity> menu = Flow.launch();
        SetupActivity setup = firstRunSetup(menu.get());
        submit(setup, Fixture.ACCOUNT, Fixture.USER);
        // The progress dialog shows right after submit, before the reply arrives.
        assertTrue("progress shows", ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Fixture.until(setup::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        // The stp post carries the account and user numbers as they were typed.
        assertTrue(server.posts("stp").get(0).contains("<an>123456</an><un>1001</un>"));
        // Waits for the srm and ord posts that follow the setup, then idles, so their replies
        // reach the stores before they are read.
        Fixture.until(() -> !server.posts("srm").isEmpty() && !server.posts("ord").isEmpty(), 5000);
        Fixture.idle(300);

        // the reply's settings and lists in their stores
        assertEquals(Fixture.UID, settings.getInt("user_id"));
        assertTrue(settings.hasStatusFlag(32));
        assertTrue(settings.hasCtrlFlag(262144) && settings.hasDevOptionFlag(32768));
        assertEquals("123456", settings.getString("anm"));
        assertEquals(3, WorkerStatusStore.getStatusCount());
        assertEquals(Arrays.asList("Dispatch", "Supervisor"), Arrays.asList(SystemUserStore.getInstance().getNames()));
        assertEquals(2, FieldSetStore.getInstance().getVisibleSets(true).size());
        assertEquals(2, OrderStore.getInstance().getCount());
        assertEquals(2, MessageStore.getInstance().countUnread());

        resume(menu);
        MainMenuActivity m = menu.get();
        // Each button and the screen it must start. null marks directions, which starts an
        // ACTION_VIEW intent instead of a screen.
        Object[][] buttons = {
            {R.id.statusButton, WorkerStatusActivity.class}, {R.id.timeClockButton, TimekeepingActivity.class},
            {R.id.formsButton, FormsActivity.class}, {R.id.ordersButton, OrderActivity.class},
            {R.id.messagesButton, MessageListActivity.class}, {R.id.supervisorButton, SteActivity.class},
            {R.id.landmarksButton, LandmarkActivity.class}, {R.id.myLocationButton, LocationHistoryActivity.class},
            {R.id.updateButton, TrackingStatusActivity.class}, {R.id.historyButton, HistoryActivity.class},
            {R.id.setupButton, SetupActivity.class}, {R.id.directionsButton, null}};
        for (Object[] b : buttons) {
            int id = (Integer) b[0];
            assertTrue(m.getResources().getResourceEntryName(id) + " shown", shown(m, id));
            m.findViewById(id).performClick();
            // Each read takes that click's intent off the record, so the next click's intent is
            // read fresh.
            Intent next = shadowOf(m).getNextStartedActivity();
            if (b[1] == null) {
                assertEquals(Intent.ACTION_VIEW, next.getAction());
            } else {
                assertEquals(((Class<?>) b[1]).getName(), next.getComponent().getClassName());
            }
        }
        // time punch shows only without the supervisor button
        assertFalse(shown(m, R.id.timePunchButton));
        Screens.shot(m, null, "setup_main_menu");
    }

    @Test
    public void unknownLoginsMissingNumbersAndTooLongEntriesAreRefused() throws Exception {
        SetupActivity setup = firstRunSetup(Flow.launch().get());
        EditText account = setup.findViewById(R.id.account_number);
        // Eight digits become six: the field keeps the first six and shows the field_full toast.
        account.setText("12345678");
        assertEquals("123456", account.getText().toString());
        assertEquals(setup.getString(R.string.field_full), ShadowToast.getTextOfLatestToast());
        // the account number takes the phone keypad (digits), the user number letters and digits
        assertEquals(android.text.InputType.TYPE_CLASS_PHONE, account.getInputType());

        // A missing user number is caught before anything is posted, so no stp body reaches the
        // server.
        submit(setup, "123456", "");
        assertEquals(setup.getString(R.string.missing_user_num_error), Flow.text(Flow.dialog()));
        Flow.press(Flow.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(server.posts("stp").isEmpty());

        // User 9999 is unknown, so the server answers and the app shows its ACCESS DENIED text.
        submit(setup, "123456", "9999");
        assertTrue(Fixture.until(() -> Flow.dialog() != null && !(Flow.dialog() instanceof ProgressDialog), 5000));
        assertEquals("ACCESS DENIED", Flow.text(Flow.dialog()));
        Flow.press(Flow.dialog(), DialogInterface.BUTTON_POSITIVE);

        // a phone number the server does not know
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("5550000");
        // With both fields empty, the app sends the line number set on the TelephonyManager
        // shadow. This is the second stp body, after the one for 9999.
        submit(setup, "", "");
        assertTrue(Fixture.until(() -> Flow.dialog() != null && !(Flow.dialog() instanceof ProgressDialog), 5000));
        assertTrue(server.posts("stp").get(1).contains("<ptn>5550000</ptn>"));
        assertTrue(Flow.text(Flow.dialog()).startsWith("Automatic setup using the phone number failed."));
        // The failed phone setup leaves the settings without that status flag and keeps the setup
        // screen open.
        assertFalse(settings.hasStatusFlag(32));
        assertFalse(setup.isFinishing());
    }

    @Test
    public void noServerIsRetriedThenTheNetworkErrorShows() throws Exception {
        SetupActivity setup = firstRunSetup(Flow.launch().get());
        server.setDown(true);
        submit(setup, Fixture.ACCOUNT, Fixture.USER);
        // The progress dialog stays up through the first three failed tries.
        assertTrue(Fixture.until(() -> server.posts("stp").size() >= 3, 5000));
        assertTrue("still waiting after the first failure", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The 40000 limit leaves room for every retry before the error dialog shows.
        assertTrue(Fixture.until(() -> Flow.dialog() != null && !(Flow.dialog() instanceof ProgressDialog), 40000));
        // 1 + 10 retries, each tried 3 times by the poster
        assertEquals(33, server.posts("stp").size());
        Flow.press(Flow.dialog(), DialogInterface.BUTTON_POSITIVE);

        // With the server stopped rather than set down, the dialog shows the network_error text.
        server.stop();
        submit(setup, Fixture.ACCOUNT, Fixture.USER);
        assertTrue(Fixture.until(() -> Flow.dialog() != null && !(Flow.dialog() instanceof ProgressDialog), 40000));
        assertEquals(setup.getString(R.string.network_error), Flow.text(Flow.dialog()));
        assertFalse(settings.hasStatusFlag(32));
    }

    /** A process start after a setup: the setup screen re-runs setup with the saved numbers. */
    private SetupActivity restart() throws Exception {
        // Resetting these two statics lets the launcher start setup again, as at a process start.
        MainApp.mainMenuShowing = false;
        MainApp.lastSeenTime = 0;
        return Flow.firstRunSetup(Flow.launch().get());
    }

    @Test
    public void restartReSetsUpWithTheSavedNumbersAndStartsOfflineUnlessAccessIsDenied() throws Exception {
        Fixture.setUp();
        int before = server.posts("stp").size();
        SetupActivity setup = restart();
        assertTrue(Fixture.until(setup::isFinishing, 5000));
        String again = server.posts("stp").get(before);
        // A re-setup with the saved numbers sends <tmo>1</tmo>, while a new user in the manual
        // test sends <tmo>0</tmo>.
        assertTrue(again.contains("<an>123456</an><un>1001</un>") && again.contains("<tmo>1</tmo>"));
        assertNull("no EULA again", Flow.dialog());

        server.stop();
        setup = restart();
        // Without a server, the setup still finishes with RESULT_OK, using the data stored by the
        // earlier setup.
        assertTrue("no server: starts with the data it has", Fixture.until(setup::isFinishing, 40000));
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());

        server = Fixture.server();
        Fixture.setUp();
        // User 1003 makes the re-setup send a user that the server denies, so the screen stays
        // open on ACCESS DENIED.
        settings.updateString("user_num", "1003");
        setup = restart();
        assertTrue(Fixture.until(() -> Flow.dialog() != null && !(Flow.dialog() instanceof ProgressDialog), 5000));
        assertEquals("ACCESS DENIED", Flow.text(Flow.dialog()));
        assertFalse(setup.isFinishing());
    }

    @Test
    public void manualReSetupBehindTheSetupPinTakesTheNewUsersFlags() throws Exception {
        Fixture.setUp();
        PinCodes.getInstance().addPin("SETUP", "2468");
        MainApp.mainMenuShowing = false;
        ActivityController<MainMenuActivity> menu = Flow.launch();
        MainApp.lastSeenTime = 0;
        // Drops the intent that the launch started, so Flow.next reads the one the PIN screen
        // starts.
        shadowOf(menu.get()).getNextStartedActivity();
        menu.get().findViewById(R.id.setupButton).performClick();
        PinCodeActivity pin = Flow.next(menu.get(), PinCodeActivity.class);
        ((EditText) pin.findViewById(R.id.pin_code)).setText("2468");
        pin.findViewById(R.id.ok).performClick();
        SetupActivity setup = Flow.next(pin, SetupActivity.class);
        // The setup screen is filled in with the saved user number.
        assertEquals(Fixture.USER, ((EditText) setup.findViewById(R.id.user_number)).getText().toString());

        submit(setup, Fixture.ACCOUNT, "1002");
        assertTrue(Fixture.until(setup::isFinishing, 5000));
        String stp = server.posts("stp").get(server.posts("stp").size() - 1);
        assertTrue("a new user is a forced setup", stp.contains("<un>1002</un>") && stp.contains("<tmo>0</tmo>"));
        // The new user 1002 gets user_id 43 from the server, and its flags show time punch in
        // place of the supervisor button.
        assertEquals(43, settings.getInt("user_id"));
        resume(menu);
        assertTrue(shown(menu.get(), R.id.timePunchButton));
        assertFalse(shown(menu.get(), R.id.supervisorButton));
        menu.get().findViewById(R.id.timePunchButton).performClick();
        assertEquals(TimePunchActivity.class.getName(), shadowOf(menu.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSetupReplyWithoutTheOrdersSettingStillLoadsTheRest() throws Exception {
        java.io.File file = new java.io.File(server.dataDir(), "setup.xml");
        String xml = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        // The <oed>1</oed> element is removed from setup.xml, so the reply lacks it, and the
        // statuses and field sets must still load.
        java.nio.file.Files.write(file.toPath(), xml.replace("<oed>1</oed>", "").getBytes("UTF-8"));
        Fixture.setUp();
        assertEquals(3, WorkerStatusStore.getStatusCount());
        assertEquals(2, FieldSetStore.getInstance().getVisibleSets(true).size());
    }
}
