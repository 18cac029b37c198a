/*
 * Robolectric tests for the About and Debug screens. Private helpers idle the main looper and then
 * read the next started activity, choose options-menu items by id, fetch the showing AlertDialog,
 * and synthesize touches and flings. The URL test starts a StandInServer and runs Fixture's setup
 * first. The @After step stops that server and clears the in-memory URL, so later tests start
 * clean.
 */
package com.sollaren.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.sollaren.Fixture;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.AboutActivity;
import com.sollaren.ui.activity.DebugActivity;
import com.sollaren.ui.activity.MainMenuActivity;
import com.sollaren.util.Logger;
import com.sollaren.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.zip.ZipFile;

import app.store.SetupSettings;
import app.store.UrlStore;
import standin.server.StandInServer;

/** Job 18: the About screen's version, the Debug screen (logs mailed, error report, server URL behind its code). */
@RunWith(RobolectricTestRunner.class)
public class AboutDebugTest {
    /**
     * Set only by the URL test; null in the others.
     */
    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
        // Clears the typed URL the URL test leaves in memory.
        UrlStore.getInstance().url = null;
    }

    private static Intent next(Activity from) {
        // Runs queued main-looper work first, so activities started from posted tasks are recorded
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(from).getNextStartedActivity();
    }

    private static void menu(Activity a, int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is not an AlertDialog or is no longer showing, which
        // lets tests assert that no dialog is up.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    private static void touch(Activity a, int action, float x, long down, long at) {
        // Every touch is at y 400 with no meta state; down is the gesture's start time and at is
        // this event's time.
        a.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, 400, 0));
    }

    /** A mostly horizontal fling from x0 to x1. */
    private static void fling(Activity a, float x0, float x1, long t) {
        touch(a, MotionEvent.ACTION_DOWN, x0, t, t);
        // Four moves at 1/5 to 4/5 of the way, 10 ms apart, then the up at 50 ms; 100 to 700
        // passes 220, 340, 460 and 580.
        for (int i = 1; i <= 4; i++) touch(a, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, t, t + 10 * i);
        touch(a, MotionEvent.ACTION_UP, x1, t, t + 50);
    }

    @Test
    public void aboutShowsTheVersionAndALongPressOrTheSecretGestureOpensDebug() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version text shown on the About screen is expected to read 1.0.
        assertEquals("1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        about.findViewById(R.id.version).performLongClick();
        assertEquals(DebugActivity.class.getName(), next(about).getComponent().getClassName());

        // The gesture is a right fling, a left fling and then two taps. The assertNull after the
        // flings shows the taps are required before Debug opens.
        long t = SystemClock.uptimeMillis();
        fling(about, 100, 700, t);
        fling(about, 700, 100, t + 200);
        assertNull("no gesture yet", next(about));
        for (long tap : new long[]{t + 400, t + 500}) {
            touch(about, MotionEvent.ACTION_DOWN, 300, tap, tap);
            touch(about, MotionEvent.ACTION_UP, 300, tap, tap + 30);
        }
        assertEquals(DebugActivity.class.getName(), next(about).getComponent().getClassName());
    }

    @Test
    public void debugMailsTheZippedLogsAndTheLastCrashReport() throws Exception {
        // Logged before the Debug screen opens, so the screen's log view and the mailed zip must
        // both contain it.
        Logger.info("debug-test marker");
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        assertTrue(((TextView) debug.findViewById(R.id.content)).getText().toString().contains("debug-test marker"));

        // Menu id 2 mails the logs: a chooser wrapping an ACTION_SEND_MULTIPLE whose first stream
        // is the zipped logs, with read permission granted.
        menu(debug, 2);
        Intent chooser = next(debug);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.sollaren.mcomet2.provider/external_files/mcometdebuglogs.zip", files.get(0).toString());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (ZipFile zip = new ZipFile(new File(Utils.getExternalFilesDirectory(), "mcometdebuglogs.zip"))) {
            // The \A delimiter makes Scanner return the whole log entry as one token.
            Scanner log = new Scanner(zip.getInputStream(zip.getEntry("mcometdebuglogA.txt")), "UTF-8").useDelimiter("\\A");
            assertTrue(log.next().contains("debug-test marker"));
        }

        // With no crash recorded yet, menu id 4 shows an alert with no_error_reports instead of
        // starting an activity.
        menu(debug, 4);
        assertEquals(debug.getString(R.string.no_error_reports), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        dialog().dismiss();
        // An uncaught exception on another thread becomes the report. join returns only after the
        // thread has died and its uncaught exception has been handled.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("scanner thread crashed");
        });
        crash.start();
        crash.join();
        menu(debug, 4);
        Intent report = next(debug).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, report.getAction());
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: scanner thread crashed"));
    }

    @Test
    public void theServerUrlChangesOnlyBehindTheCodeAndResetsTheData() throws Exception {
        // A done setup is needed, so the test can see the data reset after the URL change.
        server = Fixture.server();
        Fixture.setUp();
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        // Menu id 3 asks for a PIN first; 1234 is refused with a toast and no URL list, while 8910
        // opens the list.
        menu(debug, 3);
        AlertDialog pin = dialog();
        ((EditText) shadowOf(pin).getView()).setText("1234");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Incorrect PIN code", ShadowToast.getTextOfLatestToast());
        assertNull("no URL choice", dialog());

        menu(debug, 3);
        pin = dialog();
        ((EditText) shadowOf(pin).getView()).setText("8910");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 2 of the URL list opens the dialog for typing a URL.
        shadowOf(dialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog typed = dialog();
        // Same server, new path, so the typed URL differs from the one in use.
        String url = "http://localhost:" + server.port() + "/other";
        ((EditText) typed.findViewById(R.id.url)).setText(url);
        typed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Dropping the in-memory URL and reloading the store shows that the typed URL was
        // persisted.
        UrlStore.getInstance().url = null;
        UrlStore.getInstance().loadStore();
        assertEquals("kept in the URL store", url, UrlStore.getInstance().getUrl());
        // Status flag 32 must be off after the change, the sign this test takes for the data
        // reset.
        assertFalse("the data is reset: setup to do again", SetupSettings.getInstance().hasStatusFlag(32));
        // After the change the Debug screen opens the main menu and finishes itself.
        Intent menu = next(debug);
        assertEquals(MainMenuActivity.class.getName(), menu.getComponent().getClassName());
        assertTrue(debug.isFinishing());
    }
}
