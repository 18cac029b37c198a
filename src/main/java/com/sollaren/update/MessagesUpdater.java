/*
 * Synchronizes messages with the server when control flag 262144 is set; otherwise buildRequest()
 * returns null and BaseUpdater reports "Disabled". The request carries the user id, the highest
 * message id held locally, every pending outgoing message or read receipt, and a list of deleted
 * items. The reply is parsed into MessageStore, after which pending items are marked sent and read
 * receipts are removed. New messages trigger an app broadcast and notification id 2.
 */
package com.sollaren.update;

import android.database.Cursor;

import app.store.BaseStore;
import app.store.MessageStore;
import app.store.SystemUserStore;

import com.sollaren.mcomet.BroadcastSender;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.MessageListActivity;
import com.sollaren.util.XmlBuilder;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessagesUpdater extends BaseUpdater {
	
	@Override
	public String buildRequest() {
		if (!prefs.hasCtrlFlag(262144))
			return null;
        
		final MessageStore messageStore = MessageStore.getInstance();

		Cursor c;
        final StringBuffer sb = new StringBuffer(XmlBuilder.HEADER);
        XmlBuilder.openTag(sb, "srm");
        
        XmlBuilder.addUserId(sb, prefs.getInt("user_id"));
        // Highest message id held locally; a forced setup in SetupUpdater resets it to 0.
        XmlBuilder.addLong(sb, "id", prefs.getLong("max_msg_id"));
        
        final StringBuffer deleted = new StringBuffer();
        
        c = messageStore.getPendingMessages();
        
        try {
        	final SystemUserStore systemUserStore = SystemUserStore.getInstance();
        	
            // Reads the current row before moving, so the cursor must already be on its first row,
            // or after the last row when it is empty.
            while (!c.isAfterLast()) {
               // Deleted rows are not sent as messages; their read_receipt_id values are collected
               // instead, e.g. ids 12 and 40 give "12,40,".
               if (BaseStore.getIntValue(c, "deleted", 0) == 1) {
                    deleted.append(BaseStore.getLongValue(c, "read_receipt_id", 0));
                    deleted.append(',');
                } else {
                	XmlBuilder.openTag(sb, "msg");
                	
                	// The from_or_to names are converted to ids before they are sent.
                	XmlBuilder.addString(sb, "si", systemUserStore.namesToIds(c.getString(c.getColumnIndex("from_or_to"))));
                	XmlBuilder.addInt(sb, "st", c.getInt(c.getColumnIndex("rcvd_or_sent")));
                	
                	// A row with a positive read_receipt_id is a read receipt and sends only that
                	// id; any other row sends its subject and body.
                	if(c.getLong(c.getColumnIndex("read_receipt_id")) > 0) {
                		XmlBuilder.addInt(sb, "ri", c.getInt(c.getColumnIndex("read_receipt_id")));
                	} else {
                		XmlBuilder.addString(sb, "s", c.getString(c.getColumnIndex("subject")));
                		XmlBuilder.addString(sb, "m", c.getString(c.getColumnIndex("message")));
                	}
                	
                	XmlBuilder.closeTag(sb, "msg");
                }
                
                c.moveToNext();
            }
        } finally {
        	// Closed in finally so the cursor is released even if building the XML throws.
        	c.close();
        }
        
        if (deleted.length() > 0) {
            // Drops the trailing comma, turning "12,40," into "12,40".
            deleted.setLength(deleted.length() - 1);
            XmlBuilder.addString(sb, "d", deleted.toString());
        }
        XmlBuilder.closeTag(sb, "srm");
        return sb.toString();
	}


	@Override
	public void parseResponse(XmlPullParser parser, boolean force) throws IOException, XmlPullParserException {
		final MessageStore messageStore = MessageStore.getInstance();
		
		boolean newMessagesReceived = messageStore.parseMessages(parser, force);

		// Runs only after parseMessages() returns normally; if it throws, this step is skipped and
		// the pending items stay as they were.
		messageStore.markAllSent();
		messageStore.deleteReadReceipts();
		if(newMessagesReceived) {
			BroadcastSender.sendAppActionBroadcast( "com.sollaren.mcomet.MessagesUpdatger.NEW_MESSAGES");
        	showNotification(2, MessageListActivity.class, R.drawable.icon, R.string.new_messages_received);
        }	
	}
}
