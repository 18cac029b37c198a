/*
 * Base class for the send-queue tests. Each test gets a fresh server from Fixture and a completed
 * setup, and the app's HttpPosterService is recorded so it can be stopped afterwards. The static
 * helpers create posts through the app's own activities and read the confirmation table and the
 * HTTPMsg store straight from BaseStore.database. They also wait, in small idle steps, for the
 * background worker to reach a state. The helpers that post or read the poster rely on the set-up
 * done in startServer, so they run only inside a test.
 */
package com.sollaren.queue;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sollaren.Fixture;
import com.sollaren.mcomet.MainApp;
import com.sollaren.transport.HttpPosterService;
import com.sollaren.ui.activity.LogInOutActivity;
import com.sollaren.ui.activity.TaskActivity;
import com.sollaren.util.Utils;

import org.junit.After;
import org.junit.Before;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.store.BaseStore;
import standin.server.StandInServer;

/** Shared set-up for the send-queue tests: the stand-in, a setup through the app, and the app's own posts. */
abstract class QueueTestBase {
    /**
     * Replaced for each test in startServer and stopped in stopServer.
     */
    protected StandInServer server;
    /**
     * Every poster a test uses, so stopServer can abort them all. The app's poster is added first,
     * and a test may add the one it builds after a restart.
     */
    protected final List<HttpPosterService> started = new ArrayList<HttpPosterService>();

    @Before
    public void startServer() throws Exception {
        server = Fixture.server();
        Fixture.setUp();
        started.add(poster());
    }

    @After
    public void stopServer() {
        // Each poster in started is aborted, including any that a test added for a restart.
        for (HttpPosterService s : started) s.abort();
        // posts left pending would be sent by the next test's poster to this server's (then closed) port
        BaseStore.database.delete("HTTPMsg", null, null);
        server.stop();
    }

    static HttpPosterService poster() {
        return MainApp.getHttpPosterService();
    }

    /** A clock in/out through LogInOutActivity (a <lio> post, history "Timekeeping: Clock in/out", type 1). */
    static void clock(boolean in) {
        // Uses the current time in seconds as the clock time.
        LogInOutActivity.recordTimekeeping(Utils.getCurrentSeconds(), in, null, -1L, null);
    }

    /** A filed form through TaskActivity (a <tsk> post, history "Form: name", type 3, with its HTML). */
    static void form(String name, String html) throws Exception {
        // The last two arguments are the HTML kept for the history preview and the name that ends
        // up in the row title, as in Form: Pump inspection.
        TaskActivity.sendTaskData(null, 5, new StringBuffer("<d>Pump 4,Checked,,,,,,,,</d>"), false, "", false, false,
                false, html, name);
    }

    /** confirmation rows, oldest first: {title, type, sent_time}. */
    static List<String[]> rows() {
        List<String[]> out = new ArrayList<String[]>();
        // Ordering by rowid gives insertion order, which the tests treat as oldest first.
        Cursor c = BaseStore.database.rawQuery("SELECT title, type, sent_time FROM confirmation ORDER BY rowid", null);
        while (c.moveToNext()) out.add(new String[] {c.getString(0), c.getString(1), c.getString(2)});
        c.close();
        return out;
    }

    /** sent_time of the confirmation row with this title. */
    static int sentTime(String title) {
        // Only the first row with the title counts. As the tests use it, sent_time is 0 while
        // pending, -1 when refused and above 0 once sent.
        for (String[] r : rows()) if (r[0].equals(title)) return Integer.parseInt(r[2]);
        throw new AssertionError("no confirmation row " + title);
    }

    /** Posts kept in HTTPMsg (its first row is the store's header). */
    static long stored() {
        // Example: a header and two posts make 3 rows, so the result is 2. Math.max keeps a table
        // without its header at 0 instead of -1.
        return Math.max(0, DatabaseUtils.queryNumEntries(BaseStore.database, "HTTPMsg") - 1);
    }

    /** Bodies the stand-in received with this root after the setup exchange. */
    List<String> received(String root) {
        return server.posts(root);
    }

    /** Takes this server's user off accounts.xml, as a tester would: the server then refuses its posts. */
    void removeAccount() throws Exception {
        File accounts = new File(server.dataDir(), "accounts.xml");
        String xml = new String(Files.readAllBytes(accounts.toPath()), StandardCharsets.UTF_8);
        // Only the uid attribute is rewritten to -1 and the rest of the file is left as it is. If
        // that exact text is absent, nothing changes and the server goes on accepting.
        Files.write(accounts.toPath(), xml.replace("uid=\"" + Fixture.UID + "\"", "uid=\"-1\"").getBytes(StandardCharsets.UTF_8));
    }

    static void waitUntil(String what, Callable<Boolean> done) throws Exception {
        // Checks before each idle step, so a condition that already holds returns at once. After
        // 500 steps it fails with the description.
        for (int i = 0; i < 500; i++) {
            if (done.call()) return;
            Fixture.idle(20);
        }
        throw new AssertionError("timed out waiting until " + what);
    }

    /** True while the poster's worker sits in its pause between rounds of tries (Utils.sleepQuietly). */
    static boolean pausing(HttpPosterService s) {
        // Looks for sleepQuietly anywhere on the worker thread's current stack. The stack is a
        // snapshot, so the answer can change right after.
        for (StackTraceElement e : s.worker.getStackTrace()) if (e.getMethodName().equals("sleepQuietly")) return true;
        return false;
    }

    /**
     * Waits until done, running through the worker's pauses instead of sitting them out: a pause is 30 steps
     * of a 1-s sleep (Utils.sleepQuietly), and an interrupt ends the step under way, so the code's own
     * schedule of tries and pauses is kept, only faster.
     */
    static void waitDriving(HttpPosterService s, String what, Callable<Boolean> done) throws Exception {
        // Interrupts the worker only while it is pausing, so a try in progress is never cut. Every
        // 50th round idles with 1 instead of 0, and the 2 ms sleep gives the worker thread time to
        // run.
        for (int i = 0; i < 5000; i++) {
            if (done.call()) return;
            if (pausing(s)) s.worker.interrupt();
            Fixture.idle(i % 50 == 0 ? 1 : 0);
            Thread.sleep(2);
        }
        throw new AssertionError("timed out waiting until " + what);
    }
}
