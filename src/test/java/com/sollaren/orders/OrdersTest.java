package com.sollaren.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.sollaren.Fixture;
import com.sollaren.Screens;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.OrderActivity;
import com.sollaren.ui.activity.OrderMapActivity;
import com.sollaren.ui.activity.ReadOrderActivity;
import com.sollaren.ui.activity.TaskActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import app.store.OrderStore;
import standin.server.StandInServer;

/** Job 11: orders from the stand-in listed, searched, read, moved on a status, refreshed, shown on the map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrdersTest {
    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
        Ui.clear();
    }

    @Test
    public void listsReadsChangesRefreshesAndMapsTheStandInsOrders() throws Exception {
        server = Ui.start(true);
        // The first ord post is the sync that start set off, so it is already there when start
        // returns.
        assertTrue(server.posts("ord").get(0).contains("<m>200</m>"));
        assertEquals(2, OrderStore.getInstance().getCount());
        // as on a first run: no position service bound yet (status changes are posted all the same)
        ReflectionHelpers.setStaticField(MainApp.class, "positionService", null);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // New orders are notified under id 1.
        assertNotNull("new orders are notified", shadowOf(notifications).getNotification(1));

        OrderActivity list = Ui.open(OrderActivity.class, new Intent());
        List<String> rows = Ui.rows(list);
        assertEquals(rows.toString(), 2, rows.size());
        // Rows read as their visible texts joined by blanks, so the marker, number, status and
        // summary come in that order.
        assertEquals("*A-1001 Open Replace water pump", rows.get(0));
        assertEquals("*A-1002 En route Yearly boiler check", rows.get(1));
        Screens.shot(list, null, "orders");

        ((EditText) list.findViewById(R.id.search_text)).setText("BOILER");
        Ui.click(list, R.id.search_button);
        assertEquals(1, Ui.rows(list).size());
        assertTrue(Ui.rows(list).get(0).contains("A-1002"));
        ((EditText) list.findViewById(R.id.search_text)).setText("");
        Ui.click(list, R.id.search_button);

        // the status dialog (status mode): the change is posted at once and the order follows
        Ui.tapRow(list, 0);
        assertTrue("the tapped row opens up", Ui.rows(list).get(0).contains("12 Harbour Road"));
        Ui.menu(list, 2);
        Ui.pickStatus("En route");
        String ost = Ui.posts(server, "ost", 1).get(0);
        // <p>0</p>: a change to En route does not purge the order, unlike the change to Done in
        // OrderRulesTest.
        assertTrue(ost, ost.contains("<o>1001</o>") && ost.contains("<s>En route</s>") && ost.contains("<si>2</si>")
                && ost.contains("<p>0</p>"));
        assertEquals("En route", OrderStore.getInstance().findById(1001, true).status);

        // refresh: the stand-in sends the order again with the status it was told
        Ui.menu(list, 1);
        String ord = Ui.posts(server, "ord", 2).get(1);
        assertTrue(ord, ord.contains("<o>1=1,2=2</o>"));
        Ui.until(() -> Ui.rows(list).get(0).contains("A-1001 En route"));
        assertEquals(2, OrderStore.getInstance().getCount());

        // detail: tapping the selected row opens it; directions hand the point to a maps app
        Ui.tapRow(list, 0);
        Ui.tapRow(list, 0);
        ReadOrderActivity read = Ui.next(list, ReadOrderActivity.class);
        assertEquals(1001, read.getIntent().getLongExtra("order_id", 0));
        String detail = ((TextView) read.findViewById(R.id.content)).getText().toString();
        // The detail shows the location lines but no raw LAT text, and the directions button shows
        // because the order has a position.
        assertTrue(detail, detail.contains("12 Harbour Road, Lambeth\n Contact: Ann Lee") && !detail.contains("LAT"));
        assertEquals(View.VISIBLE, read.findViewById(R.id.button_four).getVisibility());
        Screens.shot(read, null, "order_detail");
        Ui.click(read, R.id.button_four);
        Intent maps = shadowOf(read).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // Directions start an ACTION_VIEW intent with a geo: URI built from the order's latitude
        // and longitude.
        assertTrue(maps.getDataString(), maps.getDataString().startsWith("geo:51.5033,-0.1196"));

        // next status: En route -> On site, posted at once, and On site's form (102) opens
        Ui.click(read, R.id.button_one);
        ost = Ui.posts(server, "ost", 2).get(1);
        assertTrue(ost, ost.contains("<s>On site</s>") && ost.contains("<si>3</si>"));
        Intent form = shadowOf(read).getNextStartedActivity();
        assertEquals(TaskActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(102, form.getLongExtra("fieldSetId", 0));
        assertTrue(form.getStringExtra("title"), form.getStringExtra("title").contains("A-1001"));
        Ui.click(read, R.id.button_three);
        assertEquals("the form of the order's status", 102, shadowOf(read).getNextStartedActivity().getLongExtra("fieldSetId", 0));
        // The status dialog from the detail lists four statuses.
        Ui.click(read, R.id.button_two);
        assertEquals(4, Ui.dialog().getListView().getCount());
        Ui.dialog().dismiss();
        read.finish();

        // the map screen: one marker per order with a position
        Ui.menu(list, 5);
        OrderMapActivity map = Ui.next(list, OrderMapActivity.class);
        Fixture.idle(1500);
        final List<Marker> markers = new ArrayList<Marker>();
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.orderMap)).getMapAsync(
                new OnMapReadyCallback() {
                    public void onMapReady(GoogleMap m) {
                        markers.addAll(m.getMarkers());
                    }
                });
        Fixture.idle(100);
        // Two orders with positions give two markers in list order; the second has A-1002's
        // latitude.
        assertEquals(2, markers.size());
        assertEquals("A-1001", markers.get(0).getTitle());
        assertEquals(51.5079, markers.get(1).getPosition().latitude, 1e-9);
    }
}
