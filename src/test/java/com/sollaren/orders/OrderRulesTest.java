package com.sollaren.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.sollaren.Fixture;
import com.sollaren.mcomet.BroadcastSender;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.OrderActivity;
import com.sollaren.ui.activity.OrderMapActivity;
import com.sollaren.ui.activity.ReadOrderActivity;
import com.sollaren.ui.activity.TaskActivity;
import com.sollaren.util.SphericalMath;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;

import app.store.OrderItem;
import app.store.OrderStore;
import app.store.SetupSettings;
import standin.server.StandInServer;

/** The rules orders rest on: what an <ord> reply does, which status changes go through, purging, distance sort. */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {
    /**
     * An extra order with no position tags, so it shows no distance and no directions; its
     * location text holds two lines.
     */
    private static final String ORDER_3 = "<o><ri>3</ri><oi>1003</oi><on>A-1003</on><st>Open</st><si>1</si><sq>3</sq>"
            + "<s>Fit new meter</s><l>7 Station Street\nContact: Joe Bloggs</l></o>";
    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
        Ui.clear();
        ReflectionHelpers.setStaticField(MainApp.class, "positionService", null); // a new process has none bound yet
    }

    /**
     * nextTag moves the parser onto the root start tag before parseOrders gets it; the result is
     * true when the reply changed the store and false for an empty <ord></ord>.
     */
    private static boolean reply(String xml) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(xml));
        parser.nextTag();
        return OrderStore.getInstance().parseOrders(parser);
    }

    /**
     * The order id is 1000 plus the remote id, so order(2, "A2", 1) gives remote id 2, order id
     * 1002 and sequence 1, with no position.
     */
    private static String order(int ri, String number, int seq) {
        return "<o><ri>" + ri + "</ri><oi>" + (1000 + ri) + "</oi><on>" + number + "</on><st>Open</st><sq>" + seq
                + "</sq><s>Job " + ri + "</s><l>Street " + ri + "</l></o>";
    }

    /**
     * Reads the store in its kept order, so the string shows the order as well as the contents,
     * e.g. "A2 A1".
     */
    private static String numbers() {
        OrderStore store = OrderStore.getInstance();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < store.getCount(); i++) sb.append(store.getAt(i).orderNumber).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void anOrdReplyAddsReplacesResequencesAndDeletes() throws Exception {
        Fixture.firstRun();
        OrderStore store = OrderStore.getInstance();
        // A1 comes with sequence 2 and A2 with sequence 1, so the store puts A2 first, and the
        // sequences serialize as remote id=sequence pairs in that order.
        assertTrue(reply("<ord><a>" + order(1, "A1", 2) + order(2, "A2", 1) + "</a></ord>"));
        assertEquals("kept in sequence order", "A2 A1", numbers());
        assertEquals("2=1,1=2", store.serializeSequences());

        // The update sets remote id 1 to sequence 0, which moves A1 ahead of A2 (sequence 1);
        // remote id 77 matches no order and changes nothing.
        assertTrue(reply("<ord><u>1=0,77=5</u></ord>"));
        assertEquals("A1 A2", numbers());

        // A new remote id (5) with an existing number (A2) replaces that order instead of adding a
        // third, taking the new status and remote id.
        assertTrue(reply("<ord><a>" + order(5, "A2", 9).replace("<st>Open", "<st>Done") + "</a></ord>"));
        assertEquals("the same number replaces the order", "A1 A2", numbers());
        assertEquals("Done", store.findByNumber("A2").status);
        assertEquals(5, store.findByNumber("A2").remoteId);

        // Deletes by remote id: 1 removes A1 (order id 1001), and 99 matches nothing.
        assertTrue(reply("<ord><d>1,99</d></ord>"));
        assertEquals("unknown ids are passed over", "A2", numbers());
        assertNull(store.findById(1001, true));
        assertFalse("an empty reply is no news", reply("<ord></ord>"));
        assertEquals(1, store.getCount());
    }

    @Test
    public void changesOutsideTheRangesAreRefusedAndAllowedOnesPostedInDeferredMode() throws Exception {
        // Status mode off: a change whose status needs a form is held as pending until the form is
        // sent.
        server = Ui.start(false);
        OrderActivity list = Ui.open(OrderActivity.class, new Intent());

        // A-1002 is En route: back to Open is outside the ranges
        Ui.tapRow(list, 1);
        Ui.menu(list, 2);
        Ui.pickStatus("Open");
        assertEquals(list.getString(R.string.invalid_status), Ui.message(Ui.dialog()));
        Ui.dialog().dismiss();
        assertFalse("a refused change leaves nothing to send", OrderActivity.pendingOrderSend);
        // Sends the broadcast that would flush a pending change; no ost post after a second shows
        // that the refused change left nothing queued.
        BroadcastSender.sendActionBroadcast(list, "com.sollaren.mcomet.OrderActivity.ORDER_UPDATE");
        Fixture.idle(1000);
        assertEquals(0, server.posts("ost").size());
        assertEquals("En route", OrderStore.getInstance().findById(1002, true).status);

        // A-1001 Open -> En route (no form): posted with the time it was chosen, and the order follows
        Ui.tapRow(list, 0);
        Ui.menu(list, 2);
        Ui.pickStatus("En route");
        String ost = Ui.posts(server, "ost", 1).get(0);
        // The <si>2</si> tag goes with the En route status, as <si>3</si> goes with On site below.
        assertTrue(ost, ost.contains("<o>1001</o>") && ost.contains("<s>En route</s>") && ost.contains("<si>2</si>"));
        assertEquals("En route", OrderStore.getInstance().findById(1001, true).status);

        // A-1001 En route -> On site: its form opens first; the change is posted when the form is sent
        Ui.tapRow(list, 0);
        Ui.menu(list, 2);
        Ui.pickStatus("On site");
        // At this point the form is open but not sent: the ost count is still 1 and the order
        // keeps En route.
        TaskActivity form = Ui.next(list, TaskActivity.class);
        assertEquals(1, server.posts("ost").size());
        assertEquals("En route", OrderStore.getInstance().findById(1001, true).status);
        Ui.boxes(form.findViewById(R.id.field_parent)).get(0).setText("Ann Lee");
        Ui.click(form, R.id.button_one);
        // Sending the form posts the held change as the second ost post and clears
        // pendingOrderSend.
        ost = Ui.posts(server, "ost", 2).get(1);
        assertTrue(ost, ost.contains("<o>1001</o>") && ost.contains("<s>On site</s>") && ost.contains("<si>3</si>"));
        assertEquals("On site", OrderStore.getInstance().findById(1001, true).status);
        assertFalse(OrderActivity.pendingOrderSend);
    }

    @Test
    public void aNextStatusOnADetailOpenedFromTheMapChangesThatOrderOnly() throws Exception {
        server = Ui.start(false);
        OrderActivity list = Ui.open(OrderActivity.class, new Intent());
        // Selects A-1001 and opens its status dialog, then cancels it, so A-1001 is the list's
        // selection while another order is changed from the map.
        Ui.tapRow(list, 0);
        Ui.menu(list, 2);
        Ui.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // A-1002's marker on the map opens its detail; Next Status (En route -> On site) opens On site's form
        Ui.menu(list, 5);
        OrderMapActivity map = Ui.next(list, OrderMapActivity.class);
        Fixture.idle(1500);
        SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.orderMap);
        final Marker[] b = new Marker[1];
        // Markers come in list order, so index 1 is A-1002; the callback only runs once the map is
        // ready, hence the idle before and after.
        fragment.getMapAsync(m -> b[0] = m.getMarkers().get(1));
        Fixture.idle(100);
        assertEquals("A-1002", b[0].getTitle());
        MapView view = (MapView) fragment.getView();
        // The marker's on-screen rectangle comes from the map view's markerBounds method, called
        // by reflection, so the tap lands on the pin's centre.
        RectF pin = ReflectionHelpers.callInstanceMethod(view, "markerBounds", ClassParameter.from(Marker.class, b[0]));
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pin.centerX(), pin.centerY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pin.centerX(), pin.centerY(), 0));
        ReadOrderActivity read = Ui.next(map, ReadOrderActivity.class);
        assertEquals(1002, read.getIntent().getLongExtra("order_id", 0));
        Ui.click(read, R.id.button_one);
        TaskActivity form = Ui.next(read, TaskActivity.class);
        Ui.boxes(form.findViewById(R.id.field_parent)).get(0).setText("Raj Patel");
        Ui.click(form, R.id.button_one);

        String ost = Ui.posts(server, "ost", 1).get(0);
        assertTrue(ost, ost.contains("<o>1002</o>") && ost.contains("<s>On site</s>"));
        // The change is sent from a worker, so the store is checked only after the pending flag
        // drops; A-1001 must still be Open, which shows the list's selection was not the order
        // changed.
        Ui.until(() -> !OrderActivity.pendingOrderSend);
        assertEquals("On site", OrderStore.getInstance().findById(1002, true).status);
        OrderItem a = OrderStore.getInstance().findByNumber("A-1001");
        assertEquals("Open", a.status);
        assertEquals(1001, a.orderId);
    }

    @Test
    public void theStatusOpmMarksPostsAPurgeAndRemovesTheOrder() throws Exception {
        // Status mode on, so choosing Done posts at once; the <p>1</p> in the post marks the
        // purge.
        server = Ui.start(true);
        OrderActivity list = Ui.open(OrderActivity.class, new Intent());
        Ui.tapRow(list, 0);
        Ui.menu(list, 2);
        Ui.pickStatus("Done");
        String ost = Ui.posts(server, "ost", 1).get(0);
        assertTrue(ost, ost.contains("<o>1001</o>") && ost.contains("<s>Done</s>") && ost.contains("<p>1</p>"));
        // The removal happens off the main thread, so the test waits for both the list (down to 1
        // row) and the store to lose order 1001.
        Ui.until(() -> Ui.rows(list).size() == 1 && OrderStore.getInstance().findById(1001, true) == null);
        assertNull(OrderStore.getInstance().findById(1001, true));

        Ui.menu(list, 1);
        String ord = Ui.posts(server, "ord", 2).get(1);
        assertTrue(ord, ord.contains("<o>2=2</o>"));
        Fixture.idle(500);
        assertEquals("the stand-in dropped it too", 1, OrderStore.getInstance().getCount());
    }

    @Test
    public void distancesFromTheLastFixShowAndSortTheList() throws Exception {
        server = Fixture.server();
        File orders = new File(server.dataDir(), "orders.xml");
        String xml = new String(Files.readAllBytes(orders.toPath()), "UTF-8");
        Files.write(orders.toPath(), xml.replace("</orders>", ORDER_3 + "</orders>").getBytes("UTF-8"));
        Ui.ready(true);
        SetupSettings.getInstance().updateInt("ord_dist_show", 1);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The position service needs the location permissions and an enabled network provider, or
        // no fix reaches the list.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ((MainApp) app).startPositionService();
        Fixture.idle(200);

        OrderActivity list = Ui.open(OrderActivity.class, new Intent());
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(51.5033);
        here.setLongitude(-0.1196);
        here.setTime(System.currentTimeMillis());
        // The fix is at A-1001's own point (51.5033, -0.1196), so A-1001 shows 0.0mi and A-1002
        // shows 1.4mi.
        shadowOf(lm).simulateLocation(here);
        // Distances are filled in after the fix arrives, so the test waits until the second row
        // carries a distance.
        Ui.until(() -> Ui.rows(list).get(1).contains("mi"));
        List<String> rows = Ui.rows(list);
        assertTrue(rows.toString(), rows.get(0).startsWith("*A-1001") && rows.get(0).contains("0.0mi"));
        assertTrue(rows.toString(), rows.get(1).startsWith("*A-1002") && rows.get(1).contains("1.4mi"));
        assertEquals("no position, no distance", "*A-1003 Open Fit new meter", rows.get(2));

        Ui.menu(list, 6);
        assertEquals(4, Ui.dialog().getListView().getCount());
        // Item 3 of the four sort choices sets both the distance sort and the descending sort:
        // A-1002 (1.4mi) moves first, then A-1001 (0.0mi), and A-1003, which has no distance,
        // stays last.
        shadowOf(Ui.dialog()).clickOnItem(3);
        Ui.until(() -> Ui.rows(list).get(0).startsWith("*A-1002"));
        rows = Ui.rows(list);
        assertTrue(rows.toString(), rows.get(1).startsWith("*A-1001") && rows.get(2).startsWith("*A-1003"));
        assertEquals(1, SetupSettings.getInstance().getInt("ord_dist_sort"));
        assertEquals(1, SetupSettings.getInstance().getInt("ord_desc_sort"));

        Ui.menu(list, 6);
        // Item 0 brings A-1001 back to the top, and A-1003 still stays last.
        shadowOf(Ui.dialog()).clickOnItem(0);
        Ui.until(() -> Ui.rows(list).get(0).startsWith("*A-1001"));
        assertTrue(Ui.rows(list).get(2).startsWith("*A-1003"));
        list.finish();

        // the detail of an order without a position, after one with: all its lines, no directions
        ReadOrderActivity read = Ui.open(ReadOrderActivity.class, new Intent().putExtra("order_id", 1001L));
        assertEquals(View.VISIBLE, read.findViewById(R.id.button_four).getVisibility());
        read = Ui.open(ReadOrderActivity.class, new Intent().putExtra("order_id", 1003L));
        // Each location line is shown with a leading blank and ends in a newline, the contact line
        // included.
        assertEquals(" 7 Station Street\n Contact: Joe Bloggs\n", ((TextView) read.findViewById(R.id.content)).getText().toString());
        assertEquals(View.GONE, read.findViewById(R.id.button_four).getVisibility());
    }

    @Test
    public void aRefreshCancelledBeforeAnyUpdateOfItsKindRanEndsQuietly() {
        Fixture.firstRun();
        // the orders and the messages screens' cancel, before the update worker has made either updater
        MainApp.getUpdateService().cancelUpdates(4L);
        MainApp.getUpdateService().cancelUpdates(2L);
    }

    @Test
    public void theDistanceBetweenAPointAndItselfIsZero() {
        // A point against itself gives zero, within 0.001.
        assertEquals(0, SphericalMath.haversineDistance(50.0011, -0.1276, 50.0011, -0.1276, 0), 1e-3);
    }

    @Test
    public void nothingIsLeftPendingByTheFormItemWithNoOrderOrANextStatusPastTheLast() throws Exception {
        server = Fixture.server();
        File orders = new File(server.dataDir(), "orders.xml");
        String xml = new String(Files.readAllBytes(orders.toPath()), "UTF-8");
        // Adds A-1004 at Done, the last status, with <sf> tags, so its Next Status has no status
        // to go to.
        Files.write(orders.toPath(), xml.replace("</orders>", "<o><ri>4</ri><oi>1004</oi><on>A-1004</on><st>Done</st>"
                + "<si>4</si><sq>4</sq><s>Final check</s><l>9 Quay Street</l><sf>1,2,3,4</sf></o></orders>").getBytes("UTF-8"));
        // Status mode off, so the list holds A-1001's next status until a form or a broadcast
        // sends it.
        Ui.ready(false);
        OrderActivity list = Ui.open(OrderActivity.class, new Intent());

        // Form with no order chosen: refused, and the list still sends A-1001's next status (Open -> En route)
        Ui.menu(list, 4);
        assertEquals(list.getString(R.string.select_order), Ui.message(Ui.dialog()));
        Ui.dialog().dismiss();
        // The first tap selects the row and the second, on the selected row, opens its detail.
        Ui.tapRow(list, 0);
        Ui.tapRow(list, 0);
        Ui.click(Ui.next(list, ReadOrderActivity.class), R.id.button_one);
        String ost = Ui.posts(server, "ost", 1).get(0);
        assertTrue(ost, ost.contains("<o>1001</o>") && ost.contains("<s>En route</s>"));

        // A-1004 (tagged) is at the last status: its Next Status does nothing, and A-1001's change is not sent again
        ReadOrderActivity read = Ui.open(ReadOrderActivity.class, new Intent().putExtra("order_id", 1004L));
        Ui.click(read, R.id.button_one);
        Fixture.idle(1000);
        // The detail stays open and nothing is left pending; the ost count staying at 1 shows
        // A-1001's change was not posted a second time.
        assertFalse(read.isFinishing() || OrderActivity.pendingOrderSend);
        assertEquals(1, server.posts("ost").size());
        assertEquals("Done", OrderStore.getInstance().findById(1004, true).status);
    }
}
