package com.sollaren.messages;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.sollaren.Fixture;
import com.sollaren.mcomet.MainApp;

import standin.server.StandInServer;

/** Steps of the message screens as a user takes them, for the tests of this package. */
final class Ui extends com.sollaren.orders.Ui {

    /** The stand-in over the sample data, set up with the sample login (messages synced). */
    static StandInServer start() throws Exception {
        StandInServer server = Fixture.server();
        Fixture.setUp();
        MainApp.firstSetupCompleted = true;
        MainApp.messageListShowing = false; // the "message list showing" flag (it outlives a test in this JVM)
        return server;
    }

    /** Hands the result screen set, as it finishes, back to the screen that started it for a result. */
    static void back(Activity from, Activity screen) {
        // Only a finishing screen has a final result code and intent to hand back, so the step
        // fails here rather than delivering an unset result.
        assertTrue(screen.isFinishing());
        shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Fixture.idle(300);
    }

    /** In the recipient dialog: checks the names given, then OK. */
    static void pick(String... names) {
        AlertDialog d = dialog();
        assertNotNull("the recipient dialog shows", d);
        for (String name : names) {
            for (int i = 0; i < d.getListView().getCount(); i++) {
                // Every row whose label equals the name is clicked, and a name with no row is
                // skipped without failing; the check comes later, when the test reads what was
                // sent.
                if (name.equals(d.getListView().getItemAtPosition(i))) shadowOf(d).clickOnItem(i);
            }
        }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fixture.idle(100);
    }
}
