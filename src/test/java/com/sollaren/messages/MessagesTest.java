/*
 * One end-to-end Robolectric test of messages against a StandInServer: the start-up sync and its
 * notification, the inbox rows, a read receipt on opening, a reply with the original quoted, and
 * the sent items. Posts are checked by their index among the recorded "srm" bodies, so the test
 * relies on the order start-up sync, receipt, reply. NATIVE graphics mode lets Screens.shot render
 * the inbox and reply screens.
 */
package com.sollaren.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.sollaren.Screens;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.MessageActivity;
import com.sollaren.ui.activity.MessageListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import standin.server.StandInServer;

/** Job 13: a message from the stand-in shows in the inbox by its sender's name, is read, and a reply reaches the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesTest {
    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
        MainApp.messageListShowing = false; // the "message list showing" flag outlives a test in this JVM
    }

    @Test
    public void aStandInMessageShowsIsReadAndARepliedOneReachesTheStandIn() throws Exception {
        server = Ui.start();
        // The start-up sync asks for messages past id 0 for uid 42, and the arrivals raise a
        // notification under id 2.
        assertTrue(server.posts("srm").get(0).contains("<uid>42</uid><id>0</id>"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull("new messages are notified", shadowOf(notifications).getNotification(2));

        MessageListActivity list = Ui.open(MessageListActivity.class, new Intent());
        List<String> rows = Ui.rows(list);
        assertEquals(rows.toString(), 2, rows.size());
        // Rows show the newest first, the sender's name and then the subject. startsWith and
        // endsWith leave whatever text lies between them unchecked.
        assertTrue(rows.get(0), rows.get(0).startsWith("Supervisor ") && rows.get(0).endsWith(" Safety check"));
        assertTrue(rows.get(1), rows.get(1).startsWith("Dispatch ") && rows.get(1).endsWith(" Welcome"));
        TextView from = Ui.list(list).getChildAt(0).findViewById(R.id.from);
        assertTrue("unread is bold", from.getTypeface().isBold());
        Screens.shot(list, null, "inbox");

        // reading it sends a read receipt to the stand-in
        Ui.tapRow(list, 0);
        // Opening row 0 makes the second srm post, carrying the receipt <ri>2</ri> to sender 8.
        String receipt = Ui.posts(server, "srm", 2).get(1);
        assertTrue(receipt, receipt.contains("<msg><si>8</si>") && receipt.contains("<ri>2</ri>") && receipt.contains("<id>2</id>"));
        MessageActivity read = Ui.next(list, MessageActivity.class);
        assertEquals("Supervisor", ((TextView) read.findViewById(R.id.from)).getText().toString());
        assertEquals("Safety check", ((EditText) read.findViewById(R.id.subject)).getText().toString());

        // reply: to the sender, "RE: " subject, the original quoted under the typed text
        Ui.click(read, R.id.reply);
        assertEquals("Supervisor", ((TextView) read.findViewById(R.id.to)).getText().toString());
        assertEquals("RE: Safety check", ((EditText) read.findViewById(R.id.subject)).getText().toString());
        EditText body = read.findViewById(R.id.original_message);
        // The typed text goes in front of the quote, which the reply placed under a ----- line.
        body.getText().insert(0, "Done, form sent.");
        assertEquals("Done, form sent.\n-----\nPlease fill in the site inspection form on arrival.", body.getText().toString());
        Screens.shot(read, null, "reply");
        Ui.click(read, R.id.send);
        Ui.back(list, read);
        // The reply is the third srm post.
        String reply = Ui.posts(server, "srm", 3).get(2);
        assertTrue(reply, reply.contains("<msg><si>8</si>") && reply.contains("<s>RE: Safety check</s>")
                && reply.contains("<m>Done, form sent.\n-----\nPlease fill in the site inspection form on arrival.</m>"));

        // read now, and the reply is in the sent items
        Ui.until(() -> !((TextView) Ui.list(list).getChildAt(0).findViewById(R.id.from)).getTypeface().isBold());
        Ui.click(list, R.id.button_three);
        rows = Ui.rows(list);
        assertEquals(rows.toString(), 1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Supervisor ") && rows.get(0).endsWith(" RE: Safety check"));
    }
}
