/*
 * Static steps shared by the setup-package tests: launching MainMenuActivity, building the screen
 * an activity started, reaching the first-run SetupActivity, and reading or pressing the latest
 * AlertDialog. Each step reads Robolectric's record of started activities or dialogs, so callers
 * take the steps in the order the screens appear.
 */
package com.sollaren.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sollaren.Fixture;
import com.sollaren.ui.activity.MainMenuActivity;
import com.sollaren.ui.activity.SetupActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


/** Steps of the start and setup screens as a user takes them, for the tests of this package. */
final class Flow {
    /**
     * Not instantiable; the class holds only static helpers.
     */
    private Flow() {}

    /** The launcher screen as the host starts it. */
    static ActivityController<MainMenuActivity> launch() {
        return Robolectric.buildActivity(MainMenuActivity.class).setup();
    }

    /** The screen that activity started last, created and shown. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the record, so a second call on the same
        // activity reads the one after it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The launcher's first-run setup screen after its 500 ms start delay. */
    static SetupActivity firstRunSetup(MainMenuActivity menu) throws Exception {
        // the first display since the process start also plays the splash screen on top
        Intent next = shadowOf(menu).getNextStartedActivity();
        // When the splash intent comes first, it is skipped by reading the next one.
        if (next != null && next.getComponent().getClassName().endsWith("SplashActivity")) next = shadowOf(menu).getNextStartedActivity();
        assertNotNull("setup started", next);
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, next).setup().get();
        // The condition never holds, so the full 600 is waited out, more than the 500 ms start
        // delay.
        Fixture.until(() -> false, 600);
        return setup;
    }

    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is not an AlertDialog or is no longer showing, so
        // callers can test for an open dialog with != null.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    static String text(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idling the main looper lets the click's effects run before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
