/*
 * Helpers the time tests use to act as a user under Robolectric. start and ready bring up the
 * server and the app state, and next turns a started-activity intent into a live screen. click,
 * type, box, rows and the dialog methods drive and read views. After each click and each new
 * screen the main looper is idled, so work posted to the main thread has run before the test
 * checks anything. Text boxes and row texts are found by walking the view tree depth-first, in
 * layout order.
 */
package com.sollaren.time;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sollaren.Fixture;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.LogInOutActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

/** Steps of the time screens as a user takes them, for the tests of this package. */
final class Steps {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private Steps() {}

    /** The stand-in over a copy of the sample data, set up with the sample login (see {@link #ready}). */
    static StandInServer start() throws Exception {
        // The server comes up before ready() sets up the app.
        StandInServer server = Fixture.server();
        ready();
        return server;
    }

    /**
     * Sets up with the sample login, as the setup screen's Done leaves the app (MainApp.firstSetupCompleted, the
     * position service started).
     */
    static void ready() {
        Fixture.setUp();
        // Starts the position service only when none exists yet, so calling ready twice starts no
        // second one.
        if (MainApp.getPositionManagerService() == null) MainApp.getInstance().startPositionService();
        Fixture.idle(0);
        // Set last, after Fixture.idle(0).
        MainApp.firstSetupCompleted = true;
    }

    /** Clocks in or out from the time clock screen through the clock form of the sample data. */
    static void clock(Activity timeClock) {
        click(timeClock, R.id.button_one);
        Activity form = next(timeClock, LogInOutActivity.class);
        // Box 0 of this form takes the employee number, which is 1017 in the sample data.
        type(form, 0, "1017");
        click(form, R.id.button_one);
    }

    /** The screen of this type that activity started (others it started before are passed over), created and shown. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent next;
        // Each getNextStartedActivity call removes one intent, so intents for other screens are
        // consumed on the way; a later next() cannot find them.
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            // Intents with no explicit component are skipped.
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                // The screen is built from the intent itself, so its extras reach the screen;
                // setup() takes it through creation up to resumed and visible.
                T screen = Robolectric.buildActivity(type, next).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                return screen;
            }
        }
        // Thrown once the queue is empty with no match.
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    static void click(Activity a, int id) {
        // performClick runs the listener synchronously; idling the looper afterwards runs whatever
        // the listener posted.
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types value into the n-th text box of a screen. */
    static void type(Activity form, int n, String value) {
        // Only sets the text: no key events are sent and the looper is not idled.
        box(form, n).setText(value);
    }

    /** The n-th text box of a screen. */
    static EditText box(Activity form, int n) {
        List<EditText> boxes = new ArrayList<EditText>();
        // Walks depth-first from android.R.id.content, so n counts boxes in layout order; an n
        // past the last box throws IndexOutOfBoundsException.
        collect(form.findViewById(android.R.id.content), boxes);
        return boxes.get(n);
    }

    private static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The rows a list screen shows, as the texts of each row's text views joined by blanks. */
    static List<String> rows(Activity a) {
        ListView list = a.findViewById(R.id.listView);
        List<String> out = new ArrayList<String>();
        // A list with no adapter yields an empty result.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            StringBuilder row = new StringBuilder();
            // A null convertView makes the adapter build each row anew, so the text comes from
            // fresh views rather than the ones on screen.
            texts(list.getAdapter().getView(i, null, list), row);
            // Blank runs left by empty texts collapse to one and the ends are trimmed, so texts
            // "A", "" and "B" read "A B".
            out.add(row.toString().trim().replaceAll(" +", " "));
        }
        return out;
    }

    private static void texts(View v, StringBuilder out) {
        // Only visible TextViews count; EditText and Button extend TextView, so their texts are
        // included too.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The dialog shown last, if it still shows. */
    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is not an AlertDialog or is no longer showing;
        // earlier dialogs are never looked at.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    static AlertDialog shownDialog() {
        AlertDialog d = dialog();
        // Fails the test instead of handing back null.
        assertNotNull("a dialog shows", d);
        return d;
    }
}
