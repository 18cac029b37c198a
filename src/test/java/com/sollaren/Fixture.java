/*
 * Sets up each Robolectric test's app and server. It wipes the app's process-wide state, starts a
 * StandInServer over a fresh temp copy of the sample data, points the app at it, and drives a
 * forced setup through the app's UpdateService. The static server field is shared with updates(),
 * so server() must run before setUp() for the follow-up count to see any posts. The idle and until
 * helpers move the main looper's fake clock forward and sleep in real time, so the worker threads
 * get to finish.
 */
package com.sollaren;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollaren.mcomet.MainApp;
import com.sollaren.update.UpdateCallback;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.store.LostFormTable;
import app.store.SetupSettings;
import app.store.UrlStore;
import standin.server.StandInServer;

/**
 * Test fixture: the server stand-in serving a copy of stubs/server/data, and the setup exchange run through
 * the app's own UpdateService.
 */
public final class Fixture {
    /** The sample login (stubs/server/data/accounts.xml). */
    public static final String ACCOUNT = "123456";
    /**
     * User number that setUp() stores next to ACCOUNT before the forced setup.
     */
    public static final String USER = "1001";
    /**
     * The uid the tests expect in the app's posts after the sample login, matched as
     * <uid>42</uid>.
     */
    public static final int UID = 42;

    /**
     * Last server started here; updates() counts its posts and returns 0 while none has been
     * started.
     */
    private static StandInServer server;

    private Fixture() {}

    /**
     * Starts the stand-in on a free port over a temp copy of the sample data and points the app at it, after
     * {@link #firstRun()}.
     */
    public static StandInServer server() throws IOException {
        // Port 0 lets the server pick a free port, so s.url() rather than a fixed address must be
        // handed to pointAt.
        StandInServer s = server(0);
        pointAt(s.url());
        return s;
    }

    /**
     * After {@link #firstRun()}, starts the stand-in on port over a temp copy of the sample data, leaving the app on
     * its own server URL (the URL resources name port 8080).
     */
    public static StandInServer server(int port) throws IOException {
        // The wipe comes before the server starts, so work left over from an earlier test runs
        // before the new data exists.
        firstRun();
        File dir = Files.createTempDirectory("standin").toFile();
        // posts.log is skipped so each server starts with no recorded posts. The path is relative,
        // so tests must run with the project root as working directory.
        for (File f : new File("stubs/server/data").listFiles((d, n) -> !n.equals("posts.log"))) {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        server = new StandInServer(dir).start(port);
        return server;
    }

    /**
     * Brings the app back to a first run (MainApp.resetData, the app's own wipe) and clears the process-wide
     * flags a new process starts without: the app's statics outlive a test, as all tests share one JVM.
     */
    public static void firstRun() {
        // Runs main-looper tasks still queued from an earlier test, so they run before the wipe
        // rather than after it.
        idle(0);
        MainApp.resetData();
        LostFormTable.getInstance().clear();
        MainApp.mainMenuShowing = false;
        MainApp.lastSeenTime = 0;
        MainApp.isFirstRun = false;
        MainApp.setLoggedIn(false);
        // A null URL makes the app use its own URL resources again, as server(port) relies on.
        UrlStore.getInstance().url = null;
    }

    /**
     * Points the app at url in memory (as DebugActivity's typed URL, without its data reset); a URL other than
     * the QA one is fetched over https unless the poster is told otherwise, so it is told to use plain http.
     */
    public static void pointAt(String url) {
        // Drains queued main-looper work first, so nothing pending runs against the old URL.
        idle(0);
        UrlStore.getInstance().url = url;
        MainApp.getHttpPosterService().setUseSsl(false);
    }

    /** Runs a forced setup (UpdateService mask 1) with the sample account/user and waits for it and its follow-ups. */
    public static void setUp() {
        SetupSettings settings = SetupSettings.getInstance();
        settings.updateInt("use_ptn", 0);
        settings.updateString("account_num", ACCOUNT);
        settings.updateString("user_num", USER);
        // A one-slot array, because the anonymous callback can only capture final locals; it stays
        // null if the callback never runs.
        final String[] result = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        // Posts counted before the enqueue, so the follow-up wait below counts only the posts this
        // setup causes.
        int before = updates();
        idle(0);
        MainApp.getUpdateService().enqueue(1, true, new UpdateCallback() {
            @Override
            public void onResult(int code, String message) {
                result[0] = code + " " + message;
                done.countDown();
            }
        });
        // Up to 2000 rounds of idle(10), roughly 20 s of real time, ending as soon as the callback
        // counts the latch down.
        for (int i = 0; i < 2000 && done.getCount() > 0; i++) idle(10);
        // On a timeout, prints every thread's stack to stderr so the stall can be located before
        // the assertion fails.
        if (result[0] == null) {
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                System.err.println("THREAD " + e.getKey().getName());
                for (StackTraceElement el : e.getValue()) System.err.println("    at " + el);
            }
        }
        // String.valueOf turns a missing result into "null", so a timeout fails as "setup failed:
        // null"; only result code 0 passes.
        if (!String.valueOf(result[0]).startsWith("0 ")) throw new AssertionError("setup failed: " + result[0]);
        // the follow-up message and order updates (queued by broadcasts) and their replies
        int expected = 1 + (settings.hasCtrlFlag(262144) ? 1 : 0) + (settings.getInt("oed") == 1 ? 1 : 0);
        // Waits until the stp, srm and ord posts have grown by expected, then idles 300 ms more so
        // their replies are handled.
        for (int i = 0; i < 1000 && updates() - before < expected; i++) idle(10);
        idle(300);
    }

    /** Runs the main looper (fake time) and lets the worker threads run, until done holds or fakeMs have passed. */
    public static boolean until(Callable<Boolean> done, long fakeMs) throws Exception {
        // Works in 50 ms steps of fake time, so fakeMs 10000 checks done up to 201 times. Each
        // step sleeps 3 ms of real time for the worker threads, and the loop returns done's last
        // value instead of throwing.
        for (long t = 0; t <= fakeMs; t += 50) {
            if (done.call()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(3);
        }
        return done.call();
    }

    /** Waits (up to 10 s) until the stand-in holds count posts with this root element; returns them. */
    public static List<String> posts(final StandInServer server, final String root, final int count) throws Exception {
        // The result of until is ignored, so after 10 s this returns whatever posts exist; callers
        // must check the size themselves.
        until(() -> server.posts(root).size() >= count, 10000);
        return server.posts(root);
    }

    private static int updates() {
        // Sum of the posts with root stp, srm or ord, the roots setUp() waits on.
        return server == null ? 0 : server.posts("stp").size() + server.posts("srm").size() + server.posts("ord").size();
    }

    /** Lets the worker threads and the main looper run for about ms milliseconds. */
    public static void idle(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // idle(0) makes exactly one pass: fake time moves 10 ms and nothing sleeps. For ms above
        // 0, each pass moves fake time 10 ms and sleeps 10 ms until the real-time end, so
        // idle(300) makes about 30 passes.
        long end = System.currentTimeMillis() + ms;
        do {
            looper.idleFor(10, TimeUnit.MILLISECONDS);
            if (ms > 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // idle declares no checked exception, so an interrupt is turned into a failed
                    // test.
                    throw new AssertionError(e);
                }
            }
        } while (System.currentTimeMillis() < end);
    }
}
