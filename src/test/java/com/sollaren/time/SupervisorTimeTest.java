/*
 * Checks the supervisor's time entry. A supervisor PIN is added, and the test goes from the main
 * menu through PinCodeActivity into SteActivity. It adds two employees through task screens, then
 * acts on one checked row and later on two. send drives each task screen to its "tsk" post and
 * hands SteActivity the result it waits for; check ticks list rows; status reads an employee's
 * stored status. Each step is verified by the rt value in the post and by EmployeeStore.
 */
package com.sollaren.time;

import com.sollaren.Fixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.MainMenuActivity;
import com.sollaren.ui.activity.PinCodeActivity;
import com.sollaren.ui.activity.SteActivity;
import com.sollaren.ui.activity.TaskActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.store.EmployeeStore;
import app.store.PinCodes;
import standin.server.StandInServer;

/** Job 7: the supervisor's time entry behind its PIN, for one employee and in bulk. */
@RunWith(RobolectricTestRunner.class)
public class SupervisorTimeTest {
    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /** Sends the task screen ste opened (its employee number typed when given), and hands its result back. */
    private void send(SteActivity ste, String employee, int tasks) throws Exception {
        TaskActivity task = Steps.next(ste, TaskActivity.class);
        // Waits 1200 ms for the task screen to settle before typing.
        Fixture.until(() -> false, 1200);
        // With a null employee the screen is sent as it opened.
        if (employee != null) Steps.type(task, 0, employee);
        Steps.click(task, R.id.button_one);
        // tasks is the total number of "tsk" posts expected so far, not the number for this call:
        // 1, 2, 3 and 4 across the test.
        Fixture.posts(server, "tsk", tasks);
        Fixture.until(task::isFinishing, 5000);
        // The RESULT_OK that SteActivity waits for is delivered by hand, with an intent naming
        // TaskActivity.
        shadowOf(ste).receiveResult(new Intent(ste, TaskActivity.class), Activity.RESULT_OK, null);
        Fixture.until(() -> false, 500);
    }

    private static void check(SteActivity ste, String employee) {
        List<String> rows = Steps.rows(ste);
        for (int i = 0; i < rows.size(); i++) {
            // The row must start with the number followed by a blank, so "50" does not match the
            // row "501 ...".
            if (rows.get(i).startsWith(employee + " ")) {
                ((ListView) ste.findViewById(R.id.listView)).performItemClick(null, i, i);
                return;
            }
        }
        // The message lists every row, so a failure shows what the list held.
        throw new AssertionError(employee + " not listed in " + rows);
    }

    private static int status(String employee) {
        return EmployeeStore.getInstance().findRecord(employee).status;
    }

    @Test
    public void entersTimeForOneEmployeeAndInBulk() throws Exception {
        server = Steps.start();
        PinCodes.getInstance().addPin("SUPERVISOR", "4321");
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        Steps.click(menu, R.id.supervisorButton);
        PinCodeActivity pin = Steps.next(menu, PinCodeActivity.class);
        Steps.type(pin, 0, "4321");
        Steps.click(pin, R.id.ok);
        SteActivity ste = Steps.next(pin, SteActivity.class);

        // Menu item 2 is clicked twice, and each time leads to a task screen for one typed
        // employee.
        shadowOf(ste).clickMenuItem(2);
        send(ste, "501", 1);
        shadowOf(ste).clickMenuItem(2);
        send(ste, "502", 2);
        // The second post carries rt 7, and employee 502's stored status becomes the same 7.
        assertTrue(server.posts("tsk").get(1), server.posts("tsk").get(1).contains("<rt>7</rt>"));
        assertEquals(7, status("502"));

        // Only 502 is checked before button_two, so send passes null and types nothing.
        check(ste, "502");
        Steps.click(ste, R.id.button_two);
        send(ste, null, 3);
        assertTrue(server.posts("tsk").get(2).contains("<rt>9</rt>"));
        assertEquals(9, status("502"));
        // The row at index 2 must start with "On Break"; the message shows all rows.
        assertTrue(Steps.rows(ste).toString(), Steps.rows(ste).get(2).startsWith("On Break"));

        // Both employees are picked before button_one, whose confirmation dialog is accepted.
        check(ste, "501");
        check(ste, "502");
        Steps.click(ste, R.id.button_one);
        Steps.shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String out = Fixture.posts(server, "tsk", 4).get(3);
        // The fourth post carries rt 8 and lists 501 first in its d element.
        assertTrue(out, out.contains("<rt>8</rt>") && out.contains("<d>501,"));
        // Waits 2000 ms and then expects still only four posts, so nothing more is sent for 502.
        Fixture.until(() -> false, 2000);
        assertEquals(4, server.posts("tsk").size());
        assertEquals(8, status("501"));
        assertEquals("on break, so not clocked out", 9, status("502"));
        assertFalse("the records are saved", EmployeeStore.getInstance().dirty);
    }
}
