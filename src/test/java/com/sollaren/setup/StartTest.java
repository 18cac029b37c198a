/*
 * Drives the app's first start under Robolectric, from process start through the first-run
 * dialogs. Each test gets a fresh StandInServer from Fixture and sets a SIM operator name on the
 * shadow telephony service, then walks the screens with the Flow helpers. The path runs from
 * MainMenuActivity into SetupActivity, whose dialogs are read and pressed one after another.
 * Accepting must end with a finishing setup screen and a posted "stp" request. Refusing must end
 * with a TERMINATE broadcast and no post. The server is stopped after every test, so no server
 * state carries between tests.
 */
package com.sollaren.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import com.sollaren.Fixture;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.MainMenuActivity;
import com.sollaren.ui.activity.SetupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.store.SetupSettings;
import standin.server.StandInServer;

/** Job 1: the process start and the first-run data EULA and carrier licence. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    /**
     * Created anew in start and stopped in stop; posts(name) on it lists what the app sent under
     * that name, as strings the tests search.
     */
    private StandInServer server;
    /**
     * The first test asserts that this is a MainApp, so the app's own Application class is the one
     * under test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = Fixture.server();
        // Set before any screen starts; the first test then expects the carrier licence text to
        // follow the data EULA.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("Verizon Wireless");
    }

    @After
    public void stop() {
        // Runs even when a test fails, so a running server never carries over into the next test.
        server.stop();
    }

    @Test
    public void firstRunAcceptingTheEulaAndTheCarrierLicenceLeadsToSetup() throws Exception {
        // Process start is checked before any screen opens: the app services exist and status flag
        // 32 is still clear.
        assertTrue(app instanceof MainApp);
        assertNotNull(MainApp.getTimerService());
        assertNotNull(MainApp.getHttpPosterService());
        assertNotNull(MainApp.getUpdateService());
        assertFalse(SetupSettings.getInstance().hasStatusFlag(32));
        // the phone number path: both fields empty, the line-1 number readable
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_PHONE_NUMBERS);
        // The number set here must reappear inside the ptn element of the "stp" post; the
        // READ_PHONE_NUMBERS grant just above lets the app read it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+1 555 521 5554");

        // Flow.launch() returns the controller and get() its activity; firstRunSetup then yields
        // the setup screen that the menu opens on a first run.
        MainMenuActivity menu = Flow.launch().get();
        SetupActivity setup = Flow.firstRunSetup(menu);
        // The dialogs come in a fixed order: the data EULA first, then the carrier licence, which
        // shows only after the EULA's positive button.
        AlertDialog eula = Flow.dialog();
        assertEquals(setup.getString(R.string.data_eula), Flow.text(eula));
        Flow.press(eula, DialogInterface.BUTTON_POSITIVE);
        AlertDialog licence = Flow.dialog();
        assertEquals(setup.getString(R.string.eula_verizon), Flow.text(licence));
        Flow.press(licence, DialogInterface.BUTTON_POSITIVE);

        // Setup finishes after the second acceptance without the test waiting on it, so
        // isFinishing is polled for up to 5000 ms instead of being checked once.
        assertTrue("setup done", Fixture.until(setup::isFinishing, 5000));
        assertTrue(server.posts("stp").get(0).contains("<ptn>+1 555 521 5554</ptn>"));
        assertEquals(44, SetupSettings.getInstance().getInt("user_id"));
        // Flag 32 was clear when the test began, so the accepted flow is what set it.
        assertTrue(SetupSettings.getInstance().hasStatusFlag(32));
    }

    @Test
    public void decliningTheEulaOrTheLicenceEndsTheApp() throws Exception {
        // With which 0 the EULA itself is declined; with which 1 it is accepted and the licence
        // after it is declined. Both passes share one server, and each ends with
        // Fixture.firstRun() so the next pass meets the first-run screens again.
        for (int which : new int[] {0, 1}) {
            ActivityController<MainMenuActivity> menu = Flow.launch();
            SetupActivity setup = Flow.firstRunSetup(menu.get());
            // MainMenu ends the process on TERMINATE (System.exit); here the broadcast itself is checked
            menu.pause().stop().destroy();
            // Broadcasts sent during launch are cleared, so the check below sees only what the
            // button press sent.
            shadowOf(app).clearBroadcastIntents();
            AlertDialog eula = Flow.dialog();
            if (which == 0) {
                Flow.press(eula, DialogInterface.BUTTON_NEGATIVE);
            } else {
                Flow.press(eula, DialogInterface.BUTTON_POSITIVE);
                // Flow.dialog() here returns the licence dialog that appears once the EULA is
                // accepted.
                Flow.press(Flow.dialog(), DialogInterface.BUTTON_NEGATIVE);
            }
            // A refusal finishes the setup screen at once, so no polling is needed, unlike the
            // accepted path.
            assertTrue(setup.isFinishing());
            assertTrue(shadowOf(app).getBroadcastIntents().stream()
                    .anyMatch(sent -> "com.sollaren.mcomet.TERMINATE".equals(sent.getAction())));
            // With a refusal the setup request is never sent.
            assertTrue(server.posts("stp").isEmpty());
            Fixture.firstRun();
        }
    }

    @Test
    public void theSetupScreenAsksToUninstallAnInstalledOlderApp() throws Exception {
        // A package with the older app's name is registered before the setup screen is built,
        // because the screen checks for it while it is created.
        PackageInfo legacy = new PackageInfo();
        legacy.packageName = "com.sollaren.mcomet";
        shadowOf(app.getPackageManager()).installPackage(legacy);
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // The uninstall request is the next activity the screen started, so getNextStartedActivity
        // returns it directly.
        Intent uninstall = shadowOf(setup).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.sollaren.mcomet", uninstall.getDataString());
    }

    @Test
    public void withoutPlayServicesSetupClosesAndATouchBeforeThatIsHarmless() throws Exception {
        // With this package gone, the setup screen shows a dialog about the missing services
        // instead of the EULA.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        ActivityController<MainMenuActivity> menu = Flow.launch();
        SetupActivity setup = Flow.firstRunSetup(menu.get());
        menu.pause().stop().destroy(); // it would end the process on the TERMINATE that follows
        AlertDialog missing = Flow.dialog();
        // The dialog text is also the assertion message, so a failure shows what the dialog said.
        assertTrue(Flow.text(missing), Flow.text(missing).contains("Google Play services"));
        // Cancelling dismisses the dialog without pressing a button, which leaves the screen to
        // close by itself.
        missing.cancel();
        long now = SystemClock.uptimeMillis();
        // A down event at (100, 100) with equal down and event times is sent after the dialog is
        // gone; it must neither throw nor stop the close.
        setup.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The 2500 ms limit leaves a margin over the two seconds the screen waits before closing.
        assertTrue("closed after 2 s", Fixture.until(setup::isFinishing, 2500));
    }
}
