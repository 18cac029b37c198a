/*
 * Drives the time punch screen through six punches for employee 1017 against a test server. After
 * each punch it checks three things: a task post with the paired type reached the server, the
 * employee's stored status took that type, and the entry box is empty again. The two arrays pair
 * by index, so button i must send type i. At the end the record must hold two break times, two
 * lunch times and a clock-in time no later than its timestamp.
 */
package com.sollaren.time;

import com.sollaren.Fixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.TimePunchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.store.EmployeeRecord;
import app.store.EmployeeStore;
import standin.server.StandInServer;

/** Job 6: each time punch button sends its task and updates the employee's record. */
@RunWith(RobolectricTestRunner.class)
public class TimePunchTest {
    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void eachPunchButtonSendsItsTaskAndUpdatesTheEmployee() throws Exception {
        server = Steps.start();
        TimePunchActivity punch = Robolectric.buildActivity(TimePunchActivity.class).setup().get();
        // The buttons are not in id order: index 2 is button_five, so its click must send
        // <rt>10</rt>, and index 3 is button_three, which must send 13.
        int[] buttons = {R.id.button_one, R.id.button_two, R.id.button_five, R.id.button_three, R.id.button_six,
                R.id.button_four};
        int[] types = {7, 9, 10, 13, 14, 8};
        for (int i = 0; i < buttons.length; i++) {
            Steps.type(punch, 0, "1017");
            Steps.click(punch, buttons[i]);
            String task = Fixture.posts(server, "tsk", i + 1).get(i);
            assertTrue(task, task.contains("<uid>42</uid><rt>" + types[i] + "</rt>") && task.contains("<d>1017,"));
            assertEquals(types[i], EmployeeStore.getInstance().findRecord("1017").status);
            assertEquals("the form is cleared for the next punch", "", Steps.box(punch, 0).getText().toString());
        }
        EmployeeRecord rec = EmployeeStore.getInstance().findRecord("1017");
        assertEquals(2, rec.breakTimes.size());
        assertEquals(2, rec.lunchTimes.size());
        assertTrue(rec.clockInTime > 0 && rec.timestamp >= rec.clockInTime);
    }
}
