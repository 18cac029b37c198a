/*
 * Builds history rows through the app's own timekeeping and form code, then drives HistoryActivity
 * under Robolectric with native graphics to check the rows it lists, their dots and times, the
 * search, the open-form action and the options dialog. The first test leaves three confirmation
 * rows in three states before the screen opens: one sent, one refused by the server, and one
 * pending while the server is down. The other two tests cover only the saving of the options
 * dialog and the guard that hands over to the main menu before the first setup. The server, the
 * poster and their clean-up come from QueueTestBase.
 */
package com.sollaren.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sollaren.Fixture;
import com.sollaren.Screens;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.FormPreviewActivity;
import com.sollaren.ui.activity.HistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 14: History lists the app's posts by category with their state and time, searches, and opens a form. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest extends QueueTestBase {
    /**
     * The form's HTML, which the test later expects FormPreviewActivity to load unchanged,
     * character for character.
     */
    private static final String HTML = "<html><body><h3>Pump inspection</h3><p>Pump 4: Checked</p></body></html>";

    @Test
    public void historyShowsStatesSearchesAndOpensTheForm() throws Exception {
        // The clock-in must be confirmed, with sent_time above zero, before the account is
        // removed; otherwise the server would refuse it too, and the last row would not show as
        // sent.
        clock(true);
        waitUntil("the clock-in is sent", () -> sentTime("Timekeeping: Clock in") > 0);
        // Once the user's uid is changed in accounts.xml, the server refuses the form, and its row
        // gets sent_time -1.
        removeAccount();
        form("Pump inspection", HTML);
        waitUntil("the form is refused", () -> sentTime("Form: Pump inspection") == -1);
        // With the server down, the clock-out stays queued. Waiting for the worker's pause means
        // its tries are over and the row is still pending when the list is read.
        server.setDown(true);
        clock(false);
        waitUntil("the clock-out waits", () -> pausing(poster()));

        MainApp.firstSetupCompleted = true;   // as SetupActivity does once a setup is through
        // Without the flag set on the line above, the activity would only finish and start the
        // main menu, as the last test in this class shows, so no list would be built.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.listView);
        // Lets the list load before its adapter is read.
        Fixture.idle(0);
        ListAdapter rows = list.getAdapter();
        // One row for each of the three posts made above.
        assertEquals(3, rows.getCount());
        // newest first: pending clock-out, refused form, sent clock-in
        assertRow(history, rows.getView(0, null, list), "Timekeeping: Clock out", false, R.drawable.icon_yellow_dot);
        assertRow(history, rows.getView(1, null, list), "Form: Pump inspection", false, R.drawable.icon_red_dot);
        // A dot of 0 tells assertRow to expect no drawable at all on the sent row.
        assertRow(history, rows.getView(2, null, list), "Timekeeping: Clock in", true, 0);
        Screens.shot(history, null, "history");

        // The sent clock-in has no form HTML, so clicking it only shows the no_form_data toast.
        // The position and id passed are both the row index.
        list.performItemClick(rows.getView(2, null, list), 2, 2);
        assertEquals(history.getString(R.string.no_form_data), ShadowToast.getTextOfLatestToast());
        // Clicking the refused form row starts FormPreviewActivity. The started intent is reused
        // to build the preview, so the preview gets the same extras the list put in.
        list.performItemClick(rows.getView(1, null, list), 1, 1);
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(FormPreviewActivity.class.getName(), open.getComponent().getClassName());
        FormPreviewActivity preview = Robolectric.buildActivity(FormPreviewActivity.class, open).setup().get();
        WebView web = preview.findViewById(R.id.form_webview);
        assertEquals(HTML, shadowOf(web).getLastLoadDataWithBaseURL().data);

        ((EditText) history.findViewById(R.id.search_text)).setText("CLOCK");
        // The search for CLOCK leaves the two Timekeeping rows although their titles spell Clock,
        // so the search ignores case.
        history.findViewById(R.id.search_button).performClick();
        assertEquals(2, list.getAdapter().getCount());

        // every category off in the options dialog: the list empties and the screen still opens
        history.onOptionsItemSelected(new RoboMenuItem(1));
        // Menu item id 1 opens the options dialog read here.
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        int[] boxes = {R.id.history_forms, R.id.history_panic, R.id.history_timekeeping, R.id.history_orders,
                R.id.history_ws, R.id.history_landmarks, R.id.history_ste, R.id.history_timepunch};
        // All eight category check boxes are turned off before the positive button saves them.
        for (int id : boxes) ((CheckBox) options.findViewById(id)).setChecked(false);
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixture.idle(0);
        // With no category chosen, the list gets no adapter at all rather than an empty one. A
        // fresh activity built afterwards reads the saved choice and stays without one too.
        assertNull(list.getAdapter());
        HistoryActivity again = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        assertNull(((ListView) again.findViewById(R.id.listView)).getAdapter());
    }

    /**
     * Checks one list row: its title, a start line beginning with Added:, whether the send line
     * shows a real time, and the status dot.
     */
    private static void assertRow(HistoryActivity a, View row, String title, boolean sent, int dot) {
        assertEquals(title, ((TextView) row.findViewById(R.id.history_title)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.history_start)).getText().toString().startsWith("Added: "));
        String send = ((TextView) row.findViewById(R.id.history_send)).getText().toString();
        // A row counts as sent when its send text does not start with Sent: --:--. The failure
        // message carries the title and that text, so a failure shows which row broke.
        assertEquals(title + ": " + send, sent, !send.startsWith("Sent: --:--"));
        ImageView shown = row.findViewById(R.id.historyDot);
        // A dot of 0 asks for an empty image view.
        if (dot == 0) {
            assertNull(shown.getDrawable());
        } else {
            assertNotNull(shown.getDrawable());
            // Compares pixels with Bitmap.sameAs, so the check holds whether or not the view keeps
            // the same drawable object that getDrawable returns.
            assertTrue(((BitmapDrawable) shown.getDrawable()).getBitmap()
                    .sameAs(((BitmapDrawable) a.getDrawable(dot)).getBitmap()));
        }
    }

    @Test
    public void anEmptyMaximumInTheOptionsKeepsTheStoredOneAndTheOtherOptionsAreSaved() {
        MainApp.firstSetupCompleted = true;
        app.store.SetupSettings settings = app.store.SetupSettings.getInstance();
        // The stored maximum is read before the dialog opens, so it can be compared after saving.
        int max = settings.getInt("history_max");
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        history.onOptionsItemSelected(new RoboMenuItem(1));
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) options.findViewById(R.id.max_results_value)).setText("");
        // The panic box is flipped, whatever its state, so a saved change can be seen in
        // history_panic as 1 or 0.
        CheckBox panic = options.findViewById(R.id.history_panic);
        panic.setChecked(!panic.isChecked());
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixture.idle(0);
        // The empty maximum field leaves history_max as it was, while the flipped panic box from
        // the same dialog is still saved.
        assertEquals(max, settings.getInt("history_max"));
        assertEquals(panic.isChecked() ? 1 : 0, settings.getInt("history_panic"));
    }

    @Test
    public void historyOpenedBeforeTheFirstSetupOnlyHandsOverToTheMainMenu() {
        MainApp.firstSetupCompleted = false;
        // Only create() is run: with firstSetupCompleted false, the activity finishes at once,
        // starts an intent whose class extra names HistoryActivity, and never wires the search
        // button.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).create().get();
        assertTrue(history.isFinishing());
        assertEquals(HistoryActivity.class, shadowOf(history).getNextStartedActivity().getSerializableExtra("class"));
        assertFalse(history.findViewById(R.id.search_button).hasOnClickListeners());
    }
}
