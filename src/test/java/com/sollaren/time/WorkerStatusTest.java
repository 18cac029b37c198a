/*
 * Opens the worker status list from the main menu and picks statuses against a test server. Each
 * pick is checked through the task post, the stored current_worker_status and the menu's status
 * label. A plain status is sent at once and closes the list. A status with a time in parentheses
 * opens a task form first, is sent only when the form is submitted, and then counts down on the
 * label.
 */
package com.sollaren.time;

import com.sollaren.Fixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.MainMenuActivity;
import com.sollaren.ui.activity.TaskActivity;
import com.sollaren.ui.activity.WorkerStatusActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.store.SetupSettings;
import standin.server.StandInServer;

/** Job 8: picking a worker status sends it, or opens its form first; a status with a check-in time counts down. */
@RunWith(RobolectricTestRunner.class)
public class WorkerStatusTest {
    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /**
     * Goes through the menu's status button every time, so each pick happens on a freshly started
     * list.
     */
    static WorkerStatusActivity pick(MainMenuActivity menu, int position) {
        Steps.click(menu, R.id.statusButton);
        WorkerStatusActivity list = Steps.next(menu, WorkerStatusActivity.class);
        ((ListView) list.findViewById(R.id.listView)).performItemClick(null, position, position);
        return list;
    }

    @Test
    public void sendsAStatusOrFillsItsFormFirst() throws Exception {
        server = Steps.start();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        Steps.click(menu, R.id.statusButton);
        WorkerStatusActivity list = Steps.next(menu, WorkerStatusActivity.class);
        assertEquals("[1 Available, 2 On a job (30), 3 Off duty]", Steps.rows(list).toString());

        list = pick(menu, 0);
        assertTrue(list.isFinishing());
        String sent = Fixture.posts(server, "tsk", 1).get(0);
        // si follows the picked row's number: 1 for Available here and 2 for On a job below.
        assertTrue(sent, sent.matches("<tsk><uid>42</uid><rt>12</rt><st>\\d+</st><ti>0</ti><si>1</si></tsk>"));
        assertEquals(1, SetupSettings.getInstance().getLong("current_worker_status"));
        Fixture.until(() -> false, 1100);
        // No countdown prefix, since Available has no time in parentheses in this data.
        assertEquals("Available", Steps.text(menu, R.id.statusLabel));

        list = pick(menu, 1);
        TaskActivity form = Steps.next(list, TaskActivity.class);
        assertEquals("nothing is sent before the form", 1, server.posts("tsk").size());
        Steps.type(form, 0, "North yard");
        Steps.click(form, R.id.button_one);
        sent = Fixture.posts(server, "tsk", 2).get(1);
        assertTrue(sent, sent.contains("<rt>12</rt>") && sent.contains("<ti>101</ti><si>2</si>") && sent.contains("North yard"));
        assertEquals(2, SetupSettings.getInstance().getLong("current_worker_status"));
        Fixture.until(() -> false, 2100);
        // The (30) becomes a 30:00 countdown; about two seconds in it reads 29:58 or so, inside
        // 29:5x.
        assertTrue(Steps.text(menu, R.id.statusLabel), Steps.text(menu, R.id.statusLabel).matches("29:5\\d On a job"));
    }
}
