/*
 * Requests order updates for the user, sending fixed values m=200 and mver=2 and the sequence list
 * serialized from OrderStore. The reply goes to OrderStore.parseOrders(); a true result sends the
 * new-orders broadcast and posts notification id 1.
 */
package com.sollaren.update;

import app.store.OrderStore;

import com.sollaren.mcomet.BroadcastSender;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.OrderActivity;
import com.sollaren.util.XmlBuilder;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OrdersUpdater extends BaseUpdater {
	
	@Override
	public String buildRequest() {
        final StringBuffer sb = new StringBuffer(XmlBuilder.HEADER);
        XmlBuilder.openTag(sb, "ord");

        XmlBuilder.addUserId(sb, prefs.getInt("user_id"));
        XmlBuilder.addInt(sb, "m", 200);
        XmlBuilder.addInt(sb, "mver", 2);

        final OrderStore orderStore = OrderStore.getInstance();        
        String seq = orderStore.serializeSequences();
        // The o element is left out when there are no sequences, rather than sent empty.
        if (seq.length() > 0)
    		XmlBuilder.addString(sb, "o", seq);

        XmlBuilder.closeTag(sb, "ord");
        return sb.toString();	
	}


	@Override
	public void parseResponse(XmlPullParser parser, boolean force) throws IOException, XmlPullParserException {
        if (OrderStore.getInstance().parseOrders(parser)) {
        	BroadcastSender.sendAppActionBroadcast( "com.sollaren.mcomet.OrderUpdater.NEW_ORDERS");
        	showNotification(1, OrderActivity.class, R.drawable.icon, R.string.new_orders_received);
        }		
	}
}
