/*
 * Robolectric tests of the message rules against a StandInServer started by Ui.start(), judged by
 * the "srm" posts the server records and by the rows the message list shows. Each test drives
 * MessageListActivity and MessageActivity through the Ui helpers. refresh() ties a Refresh tap to
 * the post that tap made by counting the posts before it. Each test starts its own server, which
 * the @After method stops.
 */
package com.sollaren.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sollaren.Fixture;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.MessageActivity;
import com.sollaren.ui.activity.MessageListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.store.SetupSettings;
import standin.server.StandInServer;

/** The rules messages rest on: only newer messages taken, receipts and deletions sent once, what Send refuses. */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {
    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
        MainApp.messageListShowing = false; // the "message list showing" flag outlives a test in this JVM
    }

    /** Refresh in the list: the <srm> it posts. */
    private static String refresh(MessageListActivity list, StandInServer server) throws Exception {
        // n is the count before the tap, so the post at index n is the one this Refresh made, and
        // Ui.posts is asked for n + 1 of them.
        int n = server.posts("srm").size();
        Ui.click(list, R.id.button_two);
        String srm = Ui.posts(server, "srm", n + 1).get(n);
        // Idles 800 ms before returning, so callers read the list after the answer to the post.
        Fixture.idle(800);
        return srm;
    }

    @Test
    public void onlyMessagesNewerThanTheHighestHeldAreAskedForAndTaken() throws Exception {
        server = Ui.start();
        // Start-up has already taken messages up to id 2.
        assertEquals(2, SetupSettings.getInstance().getLong("max_msg_id"));
        File data = new File(server.dataDir(), "messages.xml");
        String xml = new String(Files.readAllBytes(data.toPath()), "UTF-8");
        // A message with id 3 is added to the server's file after start-up, so only a later
        // request can fetch it.
        Files.write(data.toPath(), xml.replace("</messages>", "<msg><id>3</id><si>7</si><st>1700007200</st><s>Road closed</s>"
                + "<m>Use the north gate.</m><to>42</to></msg></messages>").getBytes("UTF-8"));

        MessageListActivity list = Ui.open(MessageListActivity.class, new Intent());
        String srm = refresh(list, server);
        // The first Refresh asks past id 2, the highest held, and the new message shows as the top
        // row.
        assertTrue(srm, srm.contains("<id>2</id>"));
        List<String> rows = Ui.rows(list);
        assertEquals(rows.toString(), 3, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Dispatch ") && rows.get(0).endsWith(" Road closed"));

        srm = refresh(list, server);
        // The second Refresh asks past 3, and the count staying at 3 shows the message is not
        // taken twice.
        assertTrue(srm, srm.contains("<id>3</id>"));
        assertEquals(3, Ui.rows(list).size());
    }

    @Test
    public void receiptsAndDeletionsGoWithTheNextGoodSyncAndOnlyOnce() throws Exception {
        server = Ui.start();
        MessageListActivity list = Ui.open(MessageListActivity.class, new Intent());
        server.setDown(true);
        Ui.tapRow(list, 0);
        Ui.posts(server, "srm", 2);
        Fixture.idle(1000);
        MessageActivity read = Ui.next(list, MessageActivity.class);
        read.finish();
        Ui.back(list, read);
        server.setDown(false);

        String srm = refresh(list, server);
        // The next good Refresh carries the receipt <ri>2</ri> that was posted while the server
        // was down, and the Refresh after it carries none.
        assertTrue("a receipt the server missed goes again: " + srm, srm.contains("<ri>2</ri>"));
        srm = refresh(list, server);
        assertFalse("and then no more: " + srm, srm.contains("<ri>"));
        int before = server.posts("srm").size();
        Ui.tapRow(list, 0);
        read = Ui.next(list, MessageActivity.class);
        read.finish();
        Ui.back(list, read);
        Fixture.idle(500);
        // Opening a message that is already read posts nothing.
        assertEquals("reading it again makes no receipt", before, server.posts("srm").size());

        // select all (long press), delete: both deletions go once
        ListView view = Ui.list(list);
        // The long press passes position 0 and id 2. Item 0 of the dialog it opens selects every
        // row, as the second row's ticked box confirms.
        view.getOnItemLongClickListener().onItemLongClick(view, view.getChildAt(0), 0, 2);
        shadowOf(Ui.dialog()).clickOnItem(0);
        Fixture.idle(100);
        assertTrue(((CheckBox) Ui.list(list).getChildAt(1).findViewById(R.id.check)).isChecked());
        before = server.posts("srm").size();
        Ui.menu(list, 6);
        srm = Ui.posts(server, "srm", before + 1).get(before);
        // Both ids go out in one <d> list, in either order, and the rows leave the list at once.
        assertTrue(srm, srm.contains("<d>2,1</d>") || srm.contains("<d>1,2</d>"));
        assertEquals(0, Ui.rows(list).size());
        srm = refresh(list, server);
        // The following Refresh sends no <d> again, and the server sends nothing back for the
        // deleted ids.
        assertFalse(srm, srm.contains("<d>"));
        assertEquals("nothing comes back", 0, Ui.rows(list).size());
    }

    @Test
    public void sendRefusesNoRecipientOrSubjectAndAForwardIsSent() throws Exception {
        server = Ui.start();
        MessageListActivity list = Ui.open(MessageListActivity.class, new Intent());
        Ui.click(list, R.id.button_one);
        MessageActivity compose = Ui.next(list, MessageActivity.class);
        Ui.pick();
        assertEquals("", ((TextView) compose.findViewById(R.id.to)).getText().toString());
        Ui.click(compose, R.id.send);
        // Send checks the recipient first and the subject second; each refusal is a dialog, and
        // the screen stays open.
        assertEquals(compose.getString(R.string.misisng_to_error), Ui.message(Ui.dialog()));
        Ui.dialog().dismiss();
        Ui.click(compose, R.id.to);
        Ui.pick("Dispatch", "Supervisor");
        // Picked names show one per line, in the order they were picked.
        assertEquals("Dispatch\nSupervisor", ((TextView) compose.findViewById(R.id.to)).getText().toString());
        Ui.click(compose, R.id.send);
        assertEquals(compose.getString(R.string.missing_subject_error), Ui.message(Ui.dialog()));
        Ui.dialog().dismiss();
        assertFalse(compose.isFinishing());
        ((EditText) compose.findViewById(R.id.subject)).setText("Parts");
        ((EditText) compose.findViewById(R.id.message)).setText("Two valves, please.");
        Ui.click(compose, R.id.send);
        Ui.back(list, compose);
        String srm = Ui.posts(server, "srm", 2).get(1);
        // This send is the second srm post, and one <si> lists both recipients' ids.
        assertTrue(srm, srm.contains("<msg><si>7,8</si>") && srm.contains("<s>Parts</s><m>Two valves, please.</m>"));

        // forward: "FW:" subject, the recipient picked, the original text sent
        Ui.tapRow(list, 1);
        MessageActivity read = Ui.next(list, MessageActivity.class);
        Ui.click(read, R.id.forward);
        Ui.pick("Supervisor");
        // A forward adds "FW:" with no space, unlike the "RE: " of a reply.
        assertEquals("FW:Welcome", ((EditText) read.findViewById(R.id.subject)).getText().toString());
        Ui.click(read, R.id.send);
        Ui.back(list, read);
        // The forward is found by waiting until the latest srm contains FW:, not by counting
        // posts.
        Ui.until(() -> server.posts("srm").get(server.posts("srm").size() - 1).contains("FW:"));
        srm = server.posts("srm").get(server.posts("srm").size() - 1);
        assertTrue(srm, srm.contains("<msg><si>8</si>") && srm.contains("<s>FW:Welcome</s>")
                && srm.contains("<m>Your orders for today are in the Orders screen.</m>"));
    }

    @Test
    public void aMessageOpenedBeforeTheFirstSetupOnlyHandsOverToTheMainMenu() {
        // With the first setup not done, creating the screen (create only) must finish it at once
        // and start an intent whose "class" extra names MessageListActivity, and Send gets no
        // listener.
        Fixture.firstRun();
        MainApp.firstSetupCompleted = false;
        MessageActivity compose = org.robolectric.Robolectric.buildActivity(MessageActivity.class,
                new Intent().putExtra("action", 1)).create().get();
        assertTrue(compose.isFinishing());
        assertEquals(MessageListActivity.class, shadowOf(compose).getNextStartedActivity().getSerializableExtra("class"));
        assertFalse(compose.findViewById(R.id.send).hasOnClickListeners());
    }
}
