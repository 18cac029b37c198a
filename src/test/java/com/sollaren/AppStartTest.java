/*
 * Drives the app in Robolectric from the launcher to the main menu. firstRunSetup follows the
 * started-activity intents from MainMenuActivity to SetupActivity. The first test checks the EULA
 * dialog text. The second answers the setup dialogs, enters Fixture's account and user, and waits
 * on the server on port 8080 until setup ends and the main menu shows its orders row. Both tests
 * save screenshots through Screens.shot.
 */
package com.sollaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.MainMenuActivity;
import com.sollaren.ui.activity.SetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import app.store.SetupSettings;
import standin.server.StandInServer;

/**
 * Job 1 and the README's start: the host creates MainApp, the launcher screen opens and, on a first run, setup
 * shows the data EULA; then a setup against the server stand-in on the port of the app's own server URL (8080)
 * leads to the main menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    private static SetupActivity firstRunSetup(MainMenuActivity menu) {
        // getNextStartedActivity consumes each intent it returns, so skipping the splash intent
        // leaves the setup intent as the next one.
        Intent next = shadowOf(menu).getNextStartedActivity();
        // the first display since the process start also plays the splash screen on top of setup
        if (next != null && next.getComponent().getClassName().endsWith("SplashActivity")) {
            next = shadowOf(menu).getNextStartedActivity();
        }
        assertNotNull("the launcher screen opens setup on a first run", next);
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, next).setup().get();
        // Five seconds of main-looper time let setup's posted and delayed work run before the
        // caller inspects its dialogs.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        return setup;
    }

    @Test
    public void firstRunOpensSetupWithTheDataEula() throws Exception {
        Fixture.firstRun();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApp);
        SetupActivity setup = firstRunSetup(Robolectric.buildActivity(MainMenuActivity.class).setup().get());
        Dialog eula = ShadowDialog.getLatestDialog();
        assertNotNull("the data EULA shows", eula);
        assertTrue(eula.isShowing());
        TextView message = eula.findViewById(android.R.id.message);
        assertEquals(setup.getString(R.string.data_eula), message.getText().toString());
        Screens.shot(setup, eula, "start");
    }

    @Test
    public void setupAgainstTheStandInShowsTheMainMenu() throws Exception {
        StandInServer server = Fixture.server(8080);
        try {
            // The app's server URL must equal the qwest_url resource for the requests to reach the
            // server this test started.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.qwest_url), MainApp.getServerUrl());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    Manifest.permission.READ_PHONE_NUMBERS);
            ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
            SetupActivity setup = firstRunSetup(menu.get());
            // accept the EULA; the phone-number attempt (both fields empty) finds no number on this device
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ((EditText) setup.findViewById(R.id.account_number)).setText(Fixture.ACCOUNT);
            ((EditText) setup.findViewById(R.id.user_number)).setText(Fixture.USER);
            // The menu is paused as it would be behind setup, so the later resume follows its
            // normal return path.
            menu.pause();
            setup.findViewById(R.id.done).performClick();
            // Runs up to 500 rounds of Fixture.idle(10) until setup is finishing and the server
            // has had at least one ord and one srm post; the assertions below still run if the
            // limit is reached.
            for (int i = 0; i < 500 && (!setup.isFinishing() || server.posts("ord").isEmpty() || server.posts("srm").isEmpty()); i++) {
                Fixture.idle(10);
            }
            // Extra idle time lets work started after those posts finish before the flag and the
            // result are checked.
            Fixture.idle(300);
            assertTrue("setup done", setup.isFinishing() && SetupSettings.getInstance().hasStatusFlag(32));
            assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
            // Resuming brings the menu back after setup; the row holding the orders button, two
            // parents up, must then be visible.
            menu.resume();
            Fixture.idle(100);
            View orders = menu.get().findViewById(R.id.ordersButton);
            assertEquals(View.VISIBLE, ((View) orders.getParent().getParent()).getVisibility());
            Screens.shot(menu.get(), null, "main_menu");
        } finally {
            // Stopped in finally so that port 8080 is free for other tests even when an assertion
            // fails.
            server.stop();
        }
    }
}
