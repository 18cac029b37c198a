/*
 * Checks time clock rules against a test server, whose data files some tests rewrite through
 * edit() before the app is made ready. Each test builds fresh activities with Robolectric and
 * reads the shared SetupSettings and TimekeepingStore singletons, so state stored through one
 * screen, such as an open lunch or break flag, is what the next screen opened shows. Most waits go
 * through Fixture.until. The check-in tests instead jump the main looper's clock ahead by whole
 * minutes so that a 15-minute timer can expire at once.
 */
package com.sollaren.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sollaren.Fixture;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.MainMenuActivity;
import com.sollaren.ui.activity.SetupActivity;
import com.sollaren.ui.activity.SteActivity;
import com.sollaren.ui.activity.TimePunchActivity;
import com.sollaren.ui.activity.TimekeepingActivity;
import com.sollaren.ui.activity.WorkerStatusActivity;
import com.sollaren.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import app.store.SetupSettings;
import app.store.TimekeepingStore;
import standin.server.StandInServer;

/**
 * The rules the time jobs rest on: Back during a break, the automatic clock-out, no break left open by another
 * login's setup or a data reset, the supervisor board's break lines, the check-in timer.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeRulesTest {
    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /**
     * Each call builds a new TimekeepingActivity through its full setup, so what it shows comes
     * from stored state, not from a reused instance.
     */
    private static TimekeepingActivity open() {
        return Robolectric.buildActivity(TimekeepingActivity.class).setup().get();
    }

    /** Replaces text in a data file of the stand-in's copy. */
    private void edit(String file, String from, String to) throws Exception {
        // Every caller edits between Fixture.server() and Steps.ready(), so the app is made ready
        // on the changed files.
        File f = new File(server.dataDir(), file);
        String s = new String(Files.readAllBytes(f.toPath()), "UTF-8");
        // Asserting the text first matters because String.replace would silently change nothing
        // and the test would run on unedited data.
        assertTrue(from, s.contains(from));
        Files.write(f.toPath(), s.replace(from, to).getBytes("UTF-8"));
    }

    @Test
    public void anOpenLunchHoldsBackAlsoOnTheScreenOpenedAgain() throws Exception {
        server = Steps.start();
        Steps.clock(open());
        TimekeepingActivity clock = open();
        // button_three starts a lunch (TimekeepingTest shows it labelled Start Lunch). Both the
        // Back press and the Back key event are then swallowed: onKeyDown returns true and the
        // screen stays open.
        Steps.click(clock, R.id.button_three);
        clock.onBackPressed();
        assertTrue(clock.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(clock.isFinishing());

        // A new instance still shows the lunch, so the open lunch outlives the activity that
        // started it.
        clock = open();
        assertEquals("Currently on Lunch: ", Steps.text(clock, R.id.header));
        clock.onBackPressed();
        assertFalse(clock.isFinishing());
        Fixture.until(() -> false, 1000);
        // Ending the lunch lifts the hold, so the next Back press finishes the screen.
        Steps.click(clock, R.id.button_three);
        clock.onBackPressed();
        assertTrue(clock.isFinishing());
    }

    @Test
    public void aDirectClockInIsClockedOutAtTheStopTimeClosingTheOpenBreak() throws Exception {
        server = Fixture.server();
        int now = Utils.getLocalTimestamp() % 86400;
        edit("setup.xml", "<cm>263168</cm>", "<cm>263200</cm>");
        // Puts tsp one hour past the local second of the day, wrapped into the day. At now 86000
        // it becomes 3200; at now 82800 the wrap gives 0, which Math.max lifts to 1.
        edit("setup.xml", "<tsp>86399</tsp>", "<tsp>" + Math.max(1, (now + 3600) % 86400) + "</tsp>");
        // Blanks both labels of this form row but keeps every comma, so the row keeps its field
        // count.
        edit("forms.xml", "Employee number,Notes,,,,,,,,", ",,,,,,,,,");
        Steps.ready();
        Steps.click(open(), R.id.button_one); // clocked in directly, which arms the automatic clock-out
        TimekeepingActivity clock = open();
        Steps.click(clock, R.id.button_two);
        // Eleven seconds with the stop time still an hour off must leave only the clock-in's lio
        // post.
        Fixture.until(() -> false, 11000);
        assertEquals("before the stop time", 1, server.posts("lio").size());
        // Flag 4 is the one a break start sets in TimekeepingTest, so the break from button_two is
        // open.
        assertTrue(SetupSettings.getInstance().hasStatusFlag(4));

        // the stop time comes: instead of an hour's wait, the setting moves to the second just gone
        SetupSettings.getInstance().updateInt("track_stop_time", Math.max(1, Utils.getLocalTimestamp() % 86400 - 1));
        Fixture.until(() -> false, 5100);
        // The automatic clock-out must first close the open break (a second brk post with
        // <on>0</on>) and then clock out (a second lio post with <in>0</in>).
        String brk = Fixture.posts(server, "brk", 2).get(1);
        assertTrue(brk, brk.contains("<on>0</on>"));
        assertTrue(Fixture.posts(server, "lio", 2).get(1).contains("<in>0</in>"));
        assertFalse(SetupSettings.getInstance().hasStatusFlag(1) || SetupSettings.getInstance().hasStatusFlag(4));
        assertTrue("the time clock screen closes", clock.isFinishing());

        TimekeepingActivity after = open();
        // Rows 0 and 1 are not checked here; in TimekeepingTest those places hold the day's total
        // line and the clock-in line.
        Fixture.until(() -> Steps.rows(after).size() >= 4, 3000);
        List<String> rows = Steps.rows(after);
        assertTrue(rows.toString(), rows.get(2).matches("Started Break: .* Stopped Break: .*"));
        assertTrue(rows.toString(), rows.get(3).startsWith("Clocked out: "));
        // With nothing open after the clock-out, Back closes the screen at once, unlike during the
        // lunch in the first test.
        after.onBackPressed();
        assertTrue(after.isFinishing());
    }

    @Test
    public void aSetupForAnotherLoginAndADataResetLeaveNoBreakOrLunchOpen() throws Exception {
        server = Steps.start();
        SetupSettings settings = SetupSettings.getInstance();
        Steps.clock(open());
        // Opens a break under the current login before the login is switched.
        Steps.click(open(), R.id.button_two);
        assertTrue(settings.hasStatusFlag(4));

        // Grants location and phone-number permissions before the setup screen is built, so it
        // finds them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.READ_PHONE_NUMBERS);
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        ((EditText) setup.findViewById(R.id.user_number)).setText("1002");
        // Polls at most 500 times with 20 ms idles, giving the setup about ten seconds to finish.
        setup.findViewById(R.id.done).performClick();
        for (int i = 0; i < 500 && !setup.isFinishing(); i++) Fixture.idle(20);
        assertTrue(setup.isFinishing());
        // Login 1002 must come back from setup as user_id 43, and the break opened under the old
        // login must no longer be flagged.
        assertEquals(43, settings.getInt("user_id"));
        assertFalse(settings.hasStatusFlag(1) || settings.hasStatusFlag(4));
        Steps.clock(open());
        TimekeepingActivity clock = open();
        assertEquals("Currently Clocked In", Steps.text(clock, R.id.header));
        assertEquals("Clock Out", Steps.text(clock, R.id.button_one));

        Steps.click(clock, R.id.button_three);
        // Flag 256 is the one button_three's lunch start sets, as TimekeepingTest also checks.
        assertTrue(settings.hasStatusFlag(256));
        // A data reset must clear the lunch flag and leave no open entry in TimekeepingStore.
        MainApp.resetData();
        assertFalse(settings.hasStatusFlag(1) || settings.hasStatusFlag(256));
        assertNull(TimekeepingStore.getInstance().openEntry);
    }

    @Test
    public void theSupervisorBoardListsAnEmployeeClockedOutDuringABreak() throws Exception {
        server = Steps.start();
        TimePunchActivity punch = Robolectric.buildActivity(TimePunchActivity.class).setup().get();
        // Employee 602 makes the first four punches and 601 the last three; the i < 4 test below
        // picks the number, so index 4 is 601's first.
        int[] buttons = {R.id.button_one, R.id.button_two, R.id.button_five, R.id.button_four, R.id.button_one,
                R.id.button_two, R.id.button_four};
        for (int i = 0; i < buttons.length; i++) {
            Steps.type(punch, 0, i < 4 ? "602" : "601");
            Steps.click(punch, buttons[i]);
            // The result is unused. Asking for i+1 task posts ties each punch to its post before
            // the next punch is made.
            Fixture.posts(server, "tsk", i + 1);
        }
        SteActivity ste = Robolectric.buildActivity(SteActivity.class).setup().get();
        Fixture.until(() -> Steps.rows(ste).size() == 3, 3000);
        List<String> rows = Steps.rows(ste);
        // Employee 602's break line has both a start and an end time, followed by a two-part date.
        assertTrue(rows.toString(), rows.get(1).matches("602 .* Break: \\d+:\\d\\d [AP]M - \\d+:\\d\\d [AP]M \\d\\d/\\d\\d"));
        // Employee 601's line stops after the dash: the break shown has no end.
        assertTrue(rows.toString(), rows.get(2).matches("601 .* Break: \\d+:\\d\\d [AP]M -"));
    }

    /** Status Available gets a 15-minute check-in timer and is picked on the worker status screen; the menu behind. */
    private MainMenuActivity availableWithCheckIn() throws Exception {
        // Gives Available an rt of 15 instead of 0, which the check-in tests then see as a 15:00
        // countdown.
        server = Fixture.server();
        edit("statuses.xml", "<n>Available</n><tid>0</tid><rt>0</rt>", "<n>Available</n><tid>0</tid><rt>15</rt>");
        Steps.ready();
        // The menu is built before the status list, so it is still there to show the status label
        // after the list is destroyed.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ActivityController<WorkerStatusActivity> list = Robolectric.buildActivity(WorkerStatusActivity.class).setup();
        ((ListView) list.get().findViewById(R.id.listView)).performItemClick(null, 0, 0);
        list.destroy();
        return menu;
    }

    @Test
    public void theCheckInTimerCountsDownAndItsExpiryAsksToCheckIn() throws Exception {
        MainMenuActivity menu = availableWithCheckIn();
        Fixture.posts(server, "tsk", 1);
        // About two seconds of countdown takes 15:00 to 14:58 or so, inside the 14:5x the regex
        // allows.
        Fixture.until(() -> false, 2100);
        assertTrue(Steps.text(menu, R.id.statusLabel), Steps.text(menu, R.id.statusLabel).matches("14:5\\d Available"));

        // Jumping the main looper 14 minutes runs its due work without waiting; no dialog may
        // appear before the full 15 minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertEquals(null, Steps.dialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        AlertDialog ask = Steps.shownDialog();
        assertEquals("Please check in: your status is still \"Available\" after 15 minutes.",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The expiry sends nothing: the only task post is still the one from picking the status.
        assertEquals(1, server.posts("tsk").size());
        NotificationManager notes = menu.getSystemService(NotificationManager.class);
        assertTrue(shadowOf(notes).getNotification(3) != null);

        // Checking in resends the Available status (rt 12 and si 1, as WorkerStatusTest's
        // Available pick sends), closes the dialog and cancels notification 3.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String checkIn = Fixture.posts(server, "tsk", 2).get(1);
        assertTrue(checkIn, checkIn.contains("<rt>12</rt>") && checkIn.contains("<si>1</si>"));
        assertFalse(ask.isShowing());
        assertEquals(null, shadowOf(notes).getNotification(3));
        Fixture.until(() -> false, 1100);
        // The timer starts over, so a second later it reads 14:5x again rather than a value near
        // zero.
        assertTrue(Steps.text(menu, R.id.statusLabel), Steps.text(menu, R.id.statusLabel).matches("14:5\\d Available"));
    }

    @Test
    public void aStatusSyncLeavesTheCheckInTimerRunning() throws Exception {
        MainMenuActivity menu = availableWithCheckIn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));

        // a setup of the same login (not forced) brings the statuses again
        final boolean[] done = new boolean[1];
        MainApp.getUpdateService().enqueue(1, false, (code, message) -> done[0] = code == 0);
        assertTrue(Fixture.until(() -> done[0], 10000));
        Fixture.until(() -> false, 2100); // the label ticks once a second
        // Five minutes spent plus about two seconds gives 09:58 or so. A restart of the timer by
        // the sync would read 14:5x instead.
        assertTrue(Steps.text(menu, R.id.statusLabel), Steps.text(menu, R.id.statusLabel).matches("09:5\\d Available"));
    }
}
