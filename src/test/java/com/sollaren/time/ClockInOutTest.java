/*
 * Checks clocking in and out. The first test walks the main menu, the time clock screen and the
 * clock form. The second empties the form's field list in the server data, so the time clock
 * screen clocks directly. The third checks that screens replaced by recreation stop updating their
 * icon. Each clock action is verified three ways: the "lio" post, status flag 1 in SetupSettings,
 * and the start or end type on the last TimekeepingStore row.
 */
package com.sollaren.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;

import com.sollaren.Fixture;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.LogInOutActivity;
import com.sollaren.ui.activity.MainMenuActivity;
import com.sollaren.ui.activity.TimekeepingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.store.RangeRecord;
import app.store.SetupSettings;
import app.store.TimekeepingStore;
import standin.server.StandInServer;

/** Job 4: clocking in and out from the time clock screen, through the clock form or directly. */
@RunWith(RobolectricTestRunner.class)
public class ClockInOutTest {
    /**
     * Stays null in the third test, which starts no server; stop checks for that.
     */
    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    private static int clockIcon(MainMenuActivity menu) throws Exception {
        // Waits 1200 ms on a condition that never holds, giving the menu time to refresh its icon
        // before the drawable's resource id is read.
        Fixture.until(() -> false, 1200);
        return shadowOf(((ImageView) menu.findViewById(R.id.clockInOutIcon)).getDrawable()).getCreatedFromResId();
    }

    private static RangeRecord lastRow() {
        // entries is read as a raw list and cast, so an empty list throws
        // IndexOutOfBoundsException and a last row that is not a RangeRecord throws
        // ClassCastException.
        List<?> rows = TimekeepingStore.getInstance().entries;
        return (RangeRecord) rows.get(rows.size() - 1);
    }

    @Test
    public void clocksInAndOutThroughTheClockForm() throws Exception {
        server = Steps.start();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // Before any clock-in the menu shows icon_clock_out; after the clock-in it must switch to
        // icon_clock_in.
        assertEquals(R.drawable.icon_clock_out, clockIcon(menu));

        Steps.click(menu, R.id.timeClockButton);
        TimekeepingActivity clock = Steps.next(menu, TimekeepingActivity.class);
        assertEquals("Currently Clocked Out", Steps.text(clock, R.id.header));
        Steps.click(clock, R.id.button_one);
        LogInOutActivity form = Steps.next(clock, LogInOutActivity.class);
        assertEquals("Clock In", Steps.text(form, R.id.button_one));
        // Box 0 is the form's first text box; the typed 1017 must then appear in the clock-in
        // post.
        Steps.type(form, 0, "1017");
        Steps.click(form, R.id.button_one);

        // Asks for the first "lio" post; the clock-out below asks for two and reads index 1.
        String in = Fixture.posts(server, "lio", 1).get(0);
        assertTrue(in, in.contains("<uid>42</uid>") && in.contains("<in>1</in>") && in.contains("1017"));
        assertTrue(SetupSettings.getInstance().hasStatusFlag(1));
        // The clock-in gives the newest row a startType of 2, and the clock-out later gives it an
        // endType of 5.
        assertEquals(2, lastRow().startType);
        assertTrue(form.isFinishing());
        assertEquals(R.drawable.icon_clock_in, clockIcon(menu));

        Steps.click(menu, R.id.timeClockButton);
        clock = Steps.next(menu, TimekeepingActivity.class);
        Steps.click(clock, R.id.button_one);
        form = Steps.next(clock, LogInOutActivity.class);
        // With flag 1 now set, the same form's button reads Clock Out, so the same click clocks
        // out.
        assertEquals("Clock Out", Steps.text(form, R.id.button_one));
        Steps.type(form, 0, "1017");
        Steps.click(form, R.id.button_one);

        String out = Fixture.posts(server, "lio", 2).get(1);
        assertTrue(out, out.contains("<in>0</in>"));
        assertFalse(SetupSettings.getInstance().hasStatusFlag(1));
        assertEquals(5, lastRow().endType);
        assertEquals(R.drawable.icon_clock_out, clockIcon(menu));
    }

    @Test
    public void clocksInAndOutDirectlyWhenTheClockFormHasNoFields() throws Exception {
        server = Fixture.server();
        File forms = new File(server.dataDir(), "forms.xml");
        String xml = new String(Files.readAllBytes(forms.toPath()), "UTF-8");
        // Replaces the two field names with empty slots and keeps ten comma-separated entries,
        // leaving the clock form with no fields. This is done before Steps.ready() sets up the
        // app.
        Files.write(forms.toPath(), xml.replace("Employee number,Notes,,,,,,,,", ",,,,,,,,,").getBytes("UTF-8"));
        Steps.ready();

        TimekeepingActivity clock = Robolectric.buildActivity(TimekeepingActivity.class).setup().get();
        Steps.click(clock, R.id.button_one);
        // With no fields, no form opens: a single click clocks in and finishes the time clock
        // screen at once.
        assertTrue(clock.isFinishing());
        String in = Fixture.posts(server, "lio", 1).get(0);
        assertTrue(in, in.contains("<in>1</in>"));
        assertTrue(SetupSettings.getInstance().hasStatusFlag(1));
        assertEquals(2, lastRow().startType);

        // A fresh screen is built for the clock-out because the first one has finished.
        clock = Robolectric.buildActivity(TimekeepingActivity.class).setup().get();
        assertEquals("Clock Out", Steps.text(clock, R.id.button_one));
        Steps.click(clock, R.id.button_one);
        String out = Fixture.posts(server, "lio", 2).get(1);
        assertTrue(out, out.contains("<in>0</in>"));
        assertFalse(SetupSettings.getInstance().hasStatusFlag(1));
        assertEquals(5, lastRow().endType);
    }

    @Test
    public void screensRecreatedOnARotationStopUpdatingTheOldHeader() throws Exception {
        Fixture.firstRun();
        // Set to true as Steps.ready does, but with no server.
        MainApp.firstSetupCompleted = true;
        ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
        ActivityController<TimekeepingActivity> clock = Robolectric.buildActivity(TimekeepingActivity.class).setup();
        // The screens from before recreate() are kept so that their icons can still be read after
        // the flag changes.
        Activity[] old = {menu.get(), clock.get()};
        menu.recreate();
        clock.recreate();
        // Lets pending work from the recreation run before the flag changes.
        Fixture.until(() -> false, 1200);
        SetupSettings.getInstance().setStatusFlag(1);
        assertEquals("the new screen shows the clock-in", R.drawable.icon_clock_in, clockIcon(menu.get()));
        for (Activity screen : old) {
            ImageView icon = screen.findViewById(R.id.clockInOutIcon);
            // The replaced screens must still show icon_clock_out, the icon from before flag 1 was
            // set; the screen's toString names the one that failed.
            assertEquals(screen.toString(), R.drawable.icon_clock_out, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }
}
