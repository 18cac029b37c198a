package com.sollaren.orders;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sollaren.Fixture;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.OrderActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.store.SetupSettings;
import standin.server.StandInServer;

/** Steps of the order screens as a user takes them, for the tests of this package. */
public class Ui {
    /**
     * Protected so the messages package's Ui can extend this class while no test makes an
     * instance.
     */
    protected Ui() {}

    /** The stand-in over the sample data, set up with the sample login (orders synced), status mode on or off. */
    static StandInServer start(boolean statusMode) throws Exception {
        StandInServer server = Fixture.server();
        ready(statusMode);
        return server;
    }

    /** Sets up with the sample login (orders synced) against the stand-in Fixture.server() started. */
    static void ready(boolean statusMode) {
        Fixture.setUp();
        MainApp.firstSetupCompleted = true;
        // Cleared before status mode is set, so leftovers from an earlier test cannot undo the new
        // setting.
        clear();
        SetupSettings.getInstance().updateInt("use_order_status_mode", statusMode ? 1 : 0);
    }

    /**
     * Clears what an order screen leaves in statics (they outlive a test in this JVM): the "order list showing"
     * flag (MainApp.orderListShowing) and the pending order state TaskActivity reads.
     */
    static void clear() {
        MainApp.orderListShowing = false;
        OrderActivity.taskLaunched = OrderActivity.formOnly = OrderActivity.pendingOrderSend = false;
        // useStatusMode is reset too; SetupSettings' use_order_status_mode, set in ready, is what
        // selects the mode.
        OrderActivity.fieldUpdatePending = OrderActivity.useStatusMode = false;
    }

    /** Lets worker threads and the main looper run until done holds (up to 10 s). */
    public static boolean until(Callable<Boolean> done) throws Exception {
        // 500 tries with a 20 ms idle each give the 10 s limit; the last call after the loop
        // returns false if the wait timed out.
        for (int i = 0; i < 500; i++) {
            if (done.call()) return true;
            Fixture.idle(20);
        }
        return done.call();
    }

    public static List<String> posts(final StandInServer server, final String root, final int count) throws Exception {
        // Returns every post under the root, which may be more than count; after a timeout it may
        // hold fewer, and the caller's get then fails.
        until(() -> server.posts(root).size() >= count);
        return server.posts(root);
    }

    /** Opens the screen as a finger does (in touch mode no list row is selected by itself). */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // setup runs the activity through create, start and resume, so its views exist when this
        // returns.
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        Fixture.idle(300);
        return screen;
    }

    /** The screen of this type that activity started last (others started before are passed over). */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent next, found = null;
        // Drains the whole queue of started intents so that a later next call does not pick up an
        // old one, keeping the last one of the type.
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) found = next;
        }
        assertNotNull(type.getSimpleName() + " started", found);
        return open(type, found);
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        Fixture.idle(100);
    }

    public static void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        Fixture.idle(100);
    }

    public static ListView list(Activity a) {
        Fixture.idle(50);
        return a.findViewById(R.id.listView);
    }

    /** Taps the row at position (the row view the list shows). */
    public static void tapRow(Activity a, int position) {
        ListView list = list(a);
        // getChildAt counts only shown rows, so the position matches only while the list is
        // scrolled to the top.
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        Fixture.idle(100);
    }

    /** The rows the list shows, each as its visible texts joined by blanks. */
    public static List<String> rows(Activity a) {
        ListView list = list(a);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
            // Runs of blanks left by empty texts collapse to one, e.g. "A-1001  Open" becomes
            // "A-1001 Open".
            out.add(row.toString().trim().replaceAll(" +", " "));
        }
        return out;
    }

    private static void texts(View v, StringBuilder out) {
        // Hidden and gone views are skipped with all their children, so rows hold only what the
        // user sees, such as the location of an opened row.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The text boxes under view, in order. */
    public static List<EditText> boxes(View view) {
        List<EditText> out = new ArrayList<EditText>();
        collect(view, out);
        return out;
    }

    private static void collect(View v, List<EditText> out) {
        // Views are visited depth first, so boxes come in layout order, which is how the tests
        // tell the name and position boxes apart.
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The dialog shown last, if it still shows. */
    public static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null once the dialog is dismissed or when the latest dialog is not an
        // AlertDialog, so the callers' assertNotNull catches a missing dialog.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    public static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** In the status dialog: picks the item with this label, then Done. */
    static void pickStatus(String label) {
        AlertDialog d = dialog();
        assertNotNull("the status dialog shows", d);
        for (int i = 0; i < d.getListView().getCount(); i++) {
            // Clicks every item with the label, then Done; with no match, Done still runs on
            // whatever was chosen before.
            if (label.equals(d.getListView().getItemAtPosition(i))) shadowOf(d).clickOnItem(i);
        }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fixture.idle(300);
    }
}
