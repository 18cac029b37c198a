/*
 * Walks one shift on the time clock screen against a test server: clock in, a break, a lunch,
 * clock out. It then reopens the screen and checks the five history lines. Each step is checked
 * three ways: the post the server got, the status flag in SetupSettings, and the button labels and
 * visibility. The test ends with a screenshot, which is why the class runs Robolectric's native
 * graphics mode, where views are really drawn.
 */
package com.sollaren.time;

import com.sollaren.Fixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sollaren.Screens;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.TimekeepingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import app.store.SetupSettings;
import standin.server.StandInServer;

/** Job 5: the time clock screen's status, breaks and lunches, and its 14-day history. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimekeepingTest {
    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    private static TimekeepingActivity open() {
        return Robolectric.buildActivity(TimekeepingActivity.class).setup().get();
    }

    private static boolean shows(TimekeepingActivity clock, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
        return clock.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static List<String> history(TimekeepingActivity clock, int rows) throws Exception {
        // Waits at most five seconds for the given number of rows, then returns whatever is there,
        // so callers still assert the size.
        Fixture.until(() -> Steps.rows(clock).size() >= rows, 5000);
        return Steps.rows(clock);
    }

    @Test
    public void takesABreakAndALunchAndKeepsTheHistory() throws Exception {
        server = Steps.start();
        SetupSettings settings = SetupSettings.getInstance();
        Steps.clock(open());
        TimekeepingActivity clock = open();
        assertEquals("Currently Clocked In", Steps.text(clock, R.id.header));
        assertEquals("Start Break", Steps.text(clock, R.id.button_two));
        assertEquals("Start Lunch", Steps.text(clock, R.id.button_three));

        Steps.click(clock, R.id.button_two);
        assertTrue(Fixture.posts(server, "brk", 1).get(0).contains("<on>1</on>"));
        assertTrue(settings.hasStatusFlag(4));
        assertEquals("End Break", Steps.text(clock, R.id.button_two));
        // While a break is open, the clock-out and lunch buttons are hidden, so neither can be
        // pressed until the break ends.
        assertFalse(shows(clock, R.id.button_one) || shows(clock, R.id.button_three));
        Fixture.until(() -> false, 5100);
        // The header shows the break's running length as h:mm:ss, still under a minute here, hence
        // 0:00:.
        assertTrue(Steps.text(clock, R.id.header), Steps.text(clock, R.id.header).startsWith("Currently on Break: 0:00:"));
        Fixture.until(() -> false, 1000);
        Steps.click(clock, R.id.button_two);
        assertTrue(Fixture.posts(server, "brk", 2).get(1).contains("<on>0</on>"));
        assertFalse(settings.hasStatusFlag(4));

        Fixture.until(() -> false, 1000);
        Steps.click(clock, R.id.button_three);
        assertTrue(Fixture.posts(server, "lnch", 1).get(0).contains("<on>1</on>"));
        assertTrue(settings.hasStatusFlag(256));
        assertEquals("End Lunch", Steps.text(clock, R.id.button_three));
        Fixture.until(() -> false, 1000);
        Steps.click(clock, R.id.button_three);
        assertTrue(Fixture.posts(server, "lnch", 2).get(1).contains("<on>0</on>"));
        assertFalse(settings.hasStatusFlag(256));

        // Clocks out; with the clock-in at the start this makes the second lio post.
        Steps.clock(clock);
        assertEquals(2, Fixture.posts(server, "lio", 2).size());
        clock = open();
        List<String> rows = history(clock, 5);
        assertEquals(5, rows.size());
        // Total Clock stays under a minute because the whole shift lasts only the few seconds of
        // waits above.
        assertTrue(rows.get(0), rows.get(0).matches("\\d+/\\d+/\\d{4} Total Clock: 0:00:\\d\\d"));
        assertTrue(rows.get(1), rows.get(1).startsWith("Clocked In: "));
        assertTrue(rows.get(2), rows.get(2).matches("Started Break: .* Stopped Break: .*"));
        assertTrue(rows.get(3), rows.get(3).matches("Started Lunch: .* Stopped Lunch: .*"));
        assertTrue(rows.get(4), rows.get(4).matches("Clocked out: .* Total Time: 0:00:\\d\\d"));
        Screens.shot(clock, null, "timekeeping");
    }
}
