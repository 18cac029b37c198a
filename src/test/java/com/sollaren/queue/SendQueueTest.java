/*
 * Robolectric tests of HttpPosterService as the app uses it. Posts made through the clock and form
 * helpers go out in order, refused ones are marked and dropped, failures pause the worker until it
 * resumes, and pending posts survive a new service over the same database. Each test drives the
 * real worker thread against the QueueTestBase server or a bare ServerSocket. It then checks the
 * confirmation rows' sent_time, the count of HTTPMsg records and what the server received.
 * waitUntil polls between steps, while waitDriving also cuts the worker's pauses short.
 */
package com.sollaren.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.widget.ListView;

import com.sollaren.Fixture;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.OptionsActivity;
import com.sollaren.transport.HttpPosterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import standin.server.StandInServer;

/** Job 15: persisted posts (HttpPosterService) with their HTTPMsg record and confirmation row. */
@RunWith(RobolectricTestRunner.class)
public class SendQueueTest extends QueueTestBase {

    @Test
    public void postsAreSentInOrderAndMarkedSent() throws Exception {
        clock(true);
        form("Inspection", "<html><body>Inspection</body></html>");
        clock(false);
        // Both conditions must hold at the same moment: the queue is empty and both lio bodies
        // have arrived.
        waitUntil("three posts are confirmed", () -> poster().pendingCount() == 0 && received("lio").size() == 2);

        List<String> lio = received("lio");
        List<String> all = server.posts();
        // The first clock post carries <in>1</in> and the second <in>0</in>, matching clock(true)
        // then clock(false).
        assertTrue(lio.get(0).contains("<in>1</in>") && lio.get(1).contains("<in>0</in>"));
        // Positions in the full list of received bodies prove the order: clock-in, then form, then
        // clock-out.
        assertTrue("sent in the order posted", all.indexOf(lio.get(0)) < all.indexOf(received("tsk").get(0))
                && all.indexOf(received("tsk").get(0)) < all.indexOf(lio.get(1)));
        assertTrue(received("tsk").get(0).contains("<uid>" + Fixture.UID + "</uid>"));
        for (String title : new String[] {"Timekeeping: Clock in", "Form: Inspection", "Timekeeping: Clock out"}) {
            assertTrue(title + " marked sent", sentTime(title) > 0);
        }
        assertEquals("nothing left in HTTPMsg", 0, stored());
    }

    @Test
    public void rejectedPostIsMarkedAndNotRetried() throws Exception {
        // With the account removed, every post is refused. Each clock post is answered before the
        // next one is made, so each goes out alone.
        removeAccount();
        clock(true);
        waitUntil("the clock-in is answered", () -> poster().pendingCount() == 0);
        clock(false);
        waitUntil("the clock-out is answered", () -> poster().pendingCount() == 0);
        // The extra idle leaves time for any retry to show up. None does, so lio still has exactly
        // 2 bodies.
        Fixture.idle(300);

        assertEquals("each sent once, the queue moves on", 2, received("lio").size());
        assertEquals(-1, sentTime("Timekeeping: Clock in"));
        assertEquals(-1, sentTime("Timekeeping: Clock out"));
        assertEquals(0, stored());
    }

    @Test
    public void serverDownThenUp() throws Exception {
        // With the server down, the clock-in is tried and the form waits behind it. The wait ends
        // when the worker reaches its pause.
        server.setDown(true);
        clock(true);
        form("Inspection", "<html><body>Inspection</body></html>");
        waitUntil("the worker pauses after its tries", () -> pausing(poster()));

        // Three lio bodies and no tsk: the worker retries the head of the queue three times before
        // it pauses, and does not move on to the form.
        assertEquals("three tries, then the pause", 3, received("lio").size());
        assertEquals(2, poster().pendingCount());
        assertEquals("both kept in HTTPMsg", 2, stored());
        assertEquals(0, sentTime("Timekeeping: Clock in"));
        assertEquals(0, sentTime("Form: Inspection"));
        // With posts pending, the Exit item asks for confirmation, and the count in its text
        // matches pendingCount.
        ListView options = Robolectric.buildActivity(OptionsActivity.class).setup().get().findViewById(R.id.listView);
        options.performItemClick(null, 3, 3);   // Exit
        assertEquals("There are 2 message(s) left to transmit - Really exit?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        server.setDown(false);
        // Even with the server back up, nothing more is tried while the worker sits in its pause.
        Fixture.idle(1500);
        assertEquals("no try during the pause", 3, received("lio").size());
        // waitDriving interrupts the pause steps, so the next round of tries comes without sitting
        // out the whole pause.
        waitDriving(poster(), "both go out", () -> poster().pendingCount() == 0);

        List<String> all = server.posts();
        // The fourth lio body is the successful try, and the single tsk body comes after all four.
        assertEquals(4, received("lio").size());
        assertEquals("the form waited behind the clock-in", 1, received("tsk").size());
        assertTrue(all.indexOf(received("tsk").get(0)) > all.lastIndexOf(received("lio").get(3)));
        assertTrue(sentTime("Timekeeping: Clock in") > 0);
        assertTrue(sentTime("Form: Inspection") > 0);
        assertEquals(0, stored());
    }

    /** The process ends while a post is on the wire; the next process (a new HttpPosterService over the same database) sends it. */
    @Test
    public void pendingPostSurvivesARestart() throws Exception {
        // A socket that accepts but never answers keeps the post on the wire. Port 0 picks a free
        // port, which is kept so the server can be restarted on it later.
        ServerSocket hung = new ServerSocket(0);
        hung.setSoTimeout(10000);
        int port = hung.getLocalPort();
        Fixture.pointAt("http://localhost:" + port + "/mcomet");
        clock(true);
        Socket wire = hung.accept();
        HttpPosterService before = poster();
        // Aborting the first poster and closing both sockets ends its worker, as join and isAlive
        // check. The unanswered post must stay in HTTPMsg.
        before.abort();
        hung.close();
        wire.close();
        before.worker.join(5000);
        assertFalse(before.worker.isAlive());
        assertEquals("the post is still in HTTPMsg", 1, stored());

        // A new server on the same data directory and port, so the URL stored with the post still
        // reaches it.
        StandInServer back = new StandInServer(server.dataDir()).start(port);
        try {
            ServiceController<HttpPosterService> restart = Robolectric.buildService(HttpPosterService.class);
            HttpPosterService after = restart.get();
            // Called before create so the setting is in place when the service starts up.
            after.setUseSsl(false);   // the stand-in speaks plain http (as Fixture.pointAt tells the first poster)
            restart.create();
            // Added to started so stopServer aborts this poster too.
            started.add(after);
            MainApp app = (MainApp) RuntimeEnvironment.getApplication();
            // Hands the new service to MainApp through httpPosterConnection, as a bind would, so
            // the app's posts go to it from now on.
            app.httpPosterConnection.onServiceConnected(new ComponentName(app, HttpPosterService.class), after.onBind(null));
            waitUntil("the post goes out", () -> after.pendingCount() == 0);
            assertEquals(1, back.posts("lio").size());
            assertTrue(sentTime("Timekeeping: Clock in") > 0);

            clock(false);
            waitUntil("a new post goes out", () -> after.pendingCount() == 0);
            assertTrue(sentTime("Timekeeping: Clock out") > 0);
            // Still two rows: resending the clock-in after the restart did not add a row for it.
            assertEquals("a row for each post", 2, rows().size());
        } finally {
            back.stop();
        }
    }

    /** Posts without a title (<ctk>, <bin>) and posts too big for HTTPMsg keep the queue and the store in step. */
    @Test
    public void untitledAndOversizePostsKeepQueueAndStoreInStep() throws Exception {
        // The body grows past 70000 characters, which is too big for HTTPMsg, so the big post is
        // queued without a record.
        StringBuilder big = new StringBuilder("<tsk><uid>42</uid><d>");
        while (big.length() < 70000) big.append("0123456789");
        server.setDown(true);
        // Both posts are queued to the real server URL while it is down. post gives no title,
        // while postLogged gives the title Form: Big and type 3.
        poster().post(MainApp.getServerUrl(), "<ctk><c n=\"1\" s=\"0\"><d>a,b</d></c></ctk>", false);
        poster().postLogged(MainApp.getServerUrl(), big.append("</d></tsk>").toString(), false, null, "Form: Big", 3);
        // Closing the socket frees its port, so nothing listens there. The clock-in made after
        // pointAt goes to that dead URL.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Fixture.pointAt("http://localhost:" + closed.getLocalPort() + "/mcomet");   // nothing listens there
        clock(true);
        // Three posts are queued but only two records exist, header excluded: the ctk post and the
        // clock-in.
        assertEquals(3, poster().pendingCount());
        assertEquals("the big one has no record", 2, stored());
        server.setDown(false);
        // With the server up, the first two go out, while the clock-in keeps failing against the
        // closed port and stays as the one left.
        waitDriving(poster(), "the first two go out", () -> poster().pendingCount() == 1);

        assertTrue(sentTime("Form: Big") > 0);
        assertEquals("the untitled post has its row", 3, rows().size());
        // The oldest row belongs to the untitled ctk post and is marked sent.
        assertTrue(Integer.parseInt(rows().get(0)[2]) > 0);
        assertEquals("the clock-in keeps its record", 1, stored());
    }

    /** A post goes to its URL with the case it has, and a reply without a content type confirms it. */
    @Test
    public void postKeepsItsUrlAndAReplyWithoutContentTypeConfirmsIt() throws Exception {
        try (ServerSocket plain = new ServerSocket(0)) {
            plain.setSoTimeout(10000);
            // The path and query have mixed case, and the request line below must keep it exactly.
            Fixture.pointAt("http://localhost:" + plain.getLocalPort() + "/mComet/Post?Key=AbC");
            clock(true);
            try (Socket wire = plain.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(wire.getInputStream(), StandardCharsets.ISO_8859_1));
                assertEquals("POST /mComet/Post?Key=AbC HTTP/1.1", in.readLine());
                int length = 0;
                // Headers are read up to the blank line. content-length: is 15 characters long, so
                // substring(15) is the number.
                for (String h = in.readLine(); !h.isEmpty(); h = in.readLine()) {
                    if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
                }
                // ISO-8859-1 maps one byte to one char, so reading length chars consumes the whole
                // body before the reply is written.
                for (int i = 0; i < length; i++) in.read();
                // The reply has no Content-Type header. Content-Length 13 matches the 13
                // characters of <res>ok</res>.
                wire.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 13\r\nConnection: close\r\n\r\n<res>ok</res>"
                        .getBytes(StandardCharsets.ISO_8859_1));
                // The wait stays inside the try, so the socket is still open while the poster
                // reads the reply.
                waitUntil("the clock-in is confirmed", () -> poster().pendingCount() == 0);
            }
        }
        assertTrue(sentTime("Timekeeping: Clock in") > 0);
        assertEquals(0, stored());
    }

    /** A queued post that is cancelled takes its own HTTPMsg record along; the others keep theirs and go out. */
    @Test
    public void aCancelledQueuedPostTakesItsRecordAlong() throws Exception {
        server.setDown(true);
        clock(true);
        // post returns the id that cancelRequest takes below.
        long ctk = poster().post(MainApp.getServerUrl(), "<ctk><c n=\"1\" s=\"0\"><d>a,b</d></c></ctk>", false);
        clock(false);
        // Cancelling the queued ctk removes it and its record, leaving two posts and two records,
        // one for each clock post.
        assertTrue(poster().cancelRequest(ctk));
        assertEquals(2, poster().pendingCount());
        assertEquals("the clock posts keep theirs", 2, stored());

        server.setDown(false);
        waitDriving(poster(), "both go out", () -> poster().pendingCount() == 0);
        // The cancelled post never reaches the server, even once it is back up.
        assertEquals(0, received("ctk").size());
        assertTrue(sentTime("Timekeeping: Clock out") > 0);
        assertEquals(0, stored());
    }
}
