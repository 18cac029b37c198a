/*
 * Covers the app's start and the scanner path into forms. On a first display, MainMenuActivity
 * must start setup and then the splash. The splash swaps its bye view for the logo and finishes by
 * itself, while a later display only starts setup. The second test turns the scanner on from the
 * options list and opens a form. With a field focused, it presents codes on the XPandManager port
 * and sends camera key presses. It then pauses the form and expects the port closed and the option
 * reading Off.
 */
package com.sollaren.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.sollaren.Fixture;
import com.sollaren.Screens;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.orders.Ui;
import com.sollaren.ui.activity.FormsActivity;
import com.sollaren.ui.activity.MainMenuActivity;
import com.sollaren.ui.activity.OptionsActivity;
import com.sollaren.ui.activity.SetupActivity;
import com.sollaren.ui.activity.SplashActivity;
import com.sollaren.ui.activity.TaskActivity;
import com.sonimtech.sdkplugin.XPandManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.store.SetupSettings;
import standin.server.StandInServer;

/** Job 19: the splash at the app's start; the Koamtac scanner reading a code into the focused form field. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashScannerTest {
    /**
     * Set by each test so stop() can shut it down even after a failed assertion.
     */
    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void theSplashPlaysOnceOverTheFirstSetupScreenAndCloses() throws Exception {
        server = Fixture.server();
        ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
        // getNextStartedActivity pops the most recent intent first, so the splash was started
        // after setup and sits above it.
        Intent splash = shadowOf(menu.get()).getNextStartedActivity();
        assertEquals("started last: on top", SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(SetupActivity.class.getName(), shadowOf(menu.get()).getNextStartedActivity().getComponent().getClassName());
        SplashActivity shown = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        View bye = shown.findViewById(R.id.bye), logo = shown.findViewById(R.id.logo);
        assertTrue(bye.getVisibility() == View.VISIBLE && logo.getVisibility() == View.GONE);
        // until() runs the main looper forward so the splash's timed steps can play out.
        assertTrue("then hello and the logo", until(() -> logo.getVisibility() == View.VISIBLE && bye.getVisibility() == View.GONE));
        assertTrue("and it closes", until(shown::isFinishing));
        // The first menu is torn down so the next build is a fresh display.
        menu.pause().stop().destroy();
        // A lastSeenTime a minute in the past makes this a later display, which must not show the
        // splash.
        MainApp.lastSeenTime = SystemClock.elapsedRealtime() - 60000; // setup closed a minute ago
        menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
        assertEquals("later displays: setup only", SetupActivity.class.getName(),
                shadowOf(menu.get()).getNextStartedActivity().getComponent().getClassName());
        // Null means nothing else was started, so there is no splash this time.
        assertEquals(null, shadowOf(menu.get()).getNextStartedActivity());
        menu.pause().stop().destroy();
    }

    /** Runs the main looper in 100 ms steps, up to 6 s, until done. */
    private static boolean until(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // done is checked before each step, so this returns at once when it already holds. After
        // 60 steps of 100 ms, the final call decides the result.
        for (int i = 0; i < 60 && !done.call(); i++) shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        return done.call();
    }

    /**
     * Walks the view tree depth-first in child order, so index 0 is the first shown field.
     * isShown() checks ancestors too, so fields inside hidden groups are skipped.
     */
    private static List<EditText> edits(View v, List<EditText> out) {
        if (v instanceof EditText && v.isShown()) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /** Setup, its Options button, a tap on the Koamtac row; the row then shows the reader's state. */
    private static void koamtacRow(String shows) {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        setup.findViewById(R.id.options).performClick();
        ListView rows = Ui.next(setup, OptionsActivity.class).findViewById(R.id.listView);
        // Position 2 is the scanner row. Each click flips it, and the adapter's item text gives
        // the new state.
        rows.performItemClick(null, 2, 2);
        assertEquals(shows, rows.getAdapter().getItem(2));
    }

    @Test
    public void theOptionsRowTurnsTheReaderOnItsCodesFillTheFocusedFieldsAndLeavingDisconnects() throws Exception {
        server = Fixture.server();
        Fixture.setUp();
        // Every media source reports a 200 ms duration and no preparation delay, so the media
        // player has info for whatever the app plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        koamtacRow("Koamtac barcode scanner: On");
        MainApp.firstSetupCompleted = true;
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        Ui.click(menu, R.id.formsButton);
        FormsActivity forms = Ui.next(menu, FormsActivity.class);
        forms.onItemClick(null, null, 1, 1); // Site inspection
        ActivityController<TaskActivity> form = Robolectric.buildActivity(TaskActivity.class,
                shadowOf(forms).getNextStartedActivity()).setup();
        TaskActivity task = form.get();
        Fixture.idle(500); // the reader's device information is read on connecting
        List<EditText> fields = edits(task.getWindow().getDecorView(), new ArrayList<EditText>());
        String[] codes = {"SITE-4711", "NOTE-0815"};
        for (int i = 0; i < codes.length; i++) {
            EditText field = fields.get(i);
            String code = codes[i];
            field.requestFocus();
            shadowOf(task).setCurrentFocus(field); // the host answers getCurrentFocus from this
            XPandManager.getXpandInstance().presentBarcode(code);
            long t = SystemClock.uptimeMillis();
            // A camera key down, then up 50 ms later, is what the test uses to make the reader
            // deliver the code presented just before.
            task.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA, 0));
            task.dispatchKeyEvent(new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA, 0));
            // Each field must show its own code within 3 s before focus moves to the next.
            assertTrue(code, Device.until(() -> field.getText().toString().equals(code), 3000));
        }
        // The second scan must not overwrite the first field.
        assertEquals("the first field keeps its code", "SITE-4711", fields.get(0).getText().toString());
        Screens.shot(task, null, "scanner");

        // Pausing the form is what should disconnect, and 100 ms of idling lets that run before
        // the port is probed.
        form.pause();
        Fixture.idle(100);
        try {
            // A write on a closed port throws XPandException, which is the passing case.
            XPandManager.getXpandInstance().writeData("W".getBytes());
            throw new AssertionError("the accessory port is still open after leaving the form");
        } catch (XPandManager.XPandException closed) {
            // disconnected
        }
        koamtacRow("Koamtac barcode scanner: Off");
        // Turning the row Off stores 0 under this settings key.
        assertEquals(0, SetupSettings.getInstance().getInt("koamtac_barcode_scanner"));
    }
}
