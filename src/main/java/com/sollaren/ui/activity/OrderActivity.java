/*
 * Shows the orders from the shared OrderStore as a list that can be searched and sorted, and
 * carries a chosen order through a status change. LoadOrdersTask builds the rows off the UI thread
 * and hands them to a new OrderAdapter. OrderAdapter and OrderRowHolder draw each row.
 * DistanceTask works out the distance and bearing to each order whenever a good position fix
 * arrives, then re-sorts the list. In status mode a new status is posted at once. Otherwise it is
 * held in static candidate fields until a broadcast reaches updateReceiver, which writes it to the
 * store and posts it. The static flags and candidates are shared with the static status methods
 * and with the activities started from here, so the order in which they are set and cleared
 * decides what the receiver does.
 */
package com.sollaren.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sollaren.mcomet.BroadcastSender;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.position.PositionFix;
import com.sollaren.position.PositionListener;
import com.sollaren.position.PositionManagerService;
import com.sollaren.ui.component.CancelableProgressDialog;
import com.sollaren.update.UpdateCallback;
import com.sollaren.util.Logger;
import com.sollaren.util.Utils;
import com.sollaren.util.XmlBuilder;

import app.store.OrderItem;
import app.store.OrderStore;
import app.store.SetupSettings;
import app.ui.UiHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Gets row taps, trackball selection, search button and checkbox clicks, and position fixes
 * through the listener interfaces it implements. The list view, settings and handler it uses come
 * from its supertypes.
 */
public class OrderActivity extends BaseListActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, PositionListener {

    
    /**
     * Set from OrderStore.getInstance() in onCreate. The receiver, warnIfOrderChanged, loadOrders
     * and applySort read it, so they rely on onCreate having run in some instance first.
     */
    public static OrderStore orderStore;
    
    /**
     * True makes showStatusDialog call setStatusNow, which posts at once. False makes it call
     * setStatusLater, which only stores candidates. onCreate sets it from use_order_status_mode
     * when that setting is 0 or 1 and leaves it unchanged for any other value.
     */
    public static boolean useStatusMode = false;
    
    /**
     * The order the current status or form flow acts on. warnIfOrderChanged replaces it with a
     * fresh store lookup by currentOrderId before sendOrderUpdate reads it.
     */
    public static OrderItem currentOrder = null;
    
    /**
     * When true, the next broadcast that reaches updateReceiver while neither taskLaunched nor
     * formOnly is set applies the candidates and posts them, then clears this flag.
     */
    public static boolean pendingOrderSend = false;
    
    /**
     * Set when a form or task activity is launched, and the receiver does nothing while it is
     * true. In this class it is cleared only when a launch throws, or when Change status is chosen
     * while formOnly is set.
     */
    public static boolean taskLaunched = false;
    
    /**
     * Status text chosen for currentOrderId but not yet written to the order. It is filled by
     * setStatusLater, by openForm from the order's own values, or from intent extras in onCreate,
     * and it is applied by warnIfOrderChanged.
     */
    public static String candidateStatus;
    public static long candidateStatusId;
    public static boolean candidatePurge;
    /**
     * True while a form is open from the Form menu item with no status change. Like taskLaunched,
     * it keeps updateReceiver from acting.
     */
    public static boolean formOnly = false;
    /**
     * Id used to look the order up again in the store. In deferred mode orderExists tests this id,
     * not currentOrder.
     */
    public static long currentOrderId;
    
    
    /**
     * Hides the Change status and Form menu items. onCreate sets it when the settings have neither
     * control flag 1024 nor status flag 1.
     */
    private boolean statusMenuHidden = false;
   
    /**
     * Index into store.keys picked in the status dialog. It is static so the dialog's click
     * listeners, which run after showStatusDialog has returned, can share it with the static
     * setStatus methods.
     */
    private static int selectedStatusIndex;
    
    
    
    /**
     * Rows of the current list in store order. LoadOrdersTask replaces the whole vector. The
     * adapter, the filter, the selection helpers and DistanceTask all read it.
     */
    private Vector<OrderRow> orders;

    /**
     * Seconds value posted as t in deferred mode. setStatusLater sets it to the current time;
     * openFieldSet sets it from the timeStarted extra.
     */
    static long startTime;
    

    
    /**
     * Checked and cleared by updateReceiver, which then broadcasts FIELD_VALUE_UPDATE. When the
     * order no longer exists, the broadcast carries a closeTask extra of 0.
     */
    public static boolean fieldUpdatePending = false;
    
    
    /**
     * Returns the store's copy of the selected row's order. If no row is selected it shows
     * select_order and returns null. In both cases it starts a reload, and the rebuilt rows start
     * unselected, so any caller that needs the selection again must read it before this call.
     */
    private OrderItem findSelectedOrder(int index) {
        
        OrderItem foundOrder = null;
        
        // Stops at the first selected row. onItemSelected clears every other row before selecting
        // one, so one is expected at most.
        for (OrderRow row : orders) {
            if (row.isSelected()) {
                foundOrder = row.getOrder();
                break;
            }   
        }
        

        if (foundOrder == null) {
            UiHelper.showError(this, R.string.select_order);
        }
        else {
            // Looks the order up again by id instead of using the row's object, so later edits go
            // to what the store returns for that id.
            foundOrder = OrderStore.getInstance().findById(foundOrder.orderId, true);
        }
        
        // The reload runs as an AsyncTask, so the order is returned before the rows and adapter
        // are replaced.
        reloadOrders();
        
        return foundOrder;
        
    }
    
    /**
     * In status mode this is true without a lookup. In deferred mode it is true only when
     * currentOrderId still finds an order. Callers use it to decide whether to post, whether to
     * warn, and which field-update broadcast to send.
     */
    public static boolean orderExists() {
        boolean result = true;
        if (!useStatusMode) {
         
         if (OrderStore.getInstance().findById(currentOrderId, true) == null) {
             result = false;
         }
        }
        
        return result;
    }
    
    
    /**
     * In deferred mode the timestamp is startTime, taken when the status was chosen or the form
     * opened. In status mode it is the time of sending. A failed send is shown as an error on the
     * calling screen.
     */
    public static void sendOrderUpdate(Activity activity, OrderItem order) {

        try {
            // If the order has gone in deferred mode, nothing is built or posted and no message is
            // shown.
            if (orderExists()) {
                
                // Builds an XML body with an ost element that holds, in this order, the user id,
                // time t, order id o, status s, status id si and removable flag p.
                StringBuffer body = new StringBuffer(XmlBuilder.HEADER);
                XmlBuilder.openTag(body, "ost");
                XmlBuilder.appendUser(body, SetupSettings.getInstance().getInt("user_id"));
                if (!useStatusMode) {
                    XmlBuilder.appendLong(body, "t", startTime);
                }
                else {
                    XmlBuilder.appendNumber(body, "t", Utils.getCurrentSeconds());
                }
                
                XmlBuilder.appendLong(body, "o", order.orderId);
                XmlBuilder.appendString(body, "s", order.status);
                XmlBuilder.appendLong(body, "si", order.statusId);
                XmlBuilder.appendBoolean(body, "p", order.removable);
                XmlBuilder.closeTag(body, "ost");
                
                PositionManagerService pms = MainApp.getPositionManagerService();
                // The position is refreshed before the update is posted, when the service is bound.
                if (pms != null)
                pms.refreshPosition();
                
                
                // Posts the body to the server URL through the logging poster, with a log label
                // built from the order number and status. The remaining arguments are passed
                // unchanged.
                MainApp.getHttpPosterService().postLogged(MainApp.getServerUrl(), body.toString(), false, null, "Order update: #" + order.orderNumber + " " + order.status, 2);
            }
        }
        catch (Exception e) {
            UiHelper.showException(activity, e);
        }
        
    }
    
    
    /**
     * Lists sequence ascending and descending, plus distance ascending and descending when
     * ord_dist_show is 1, and preselects the entry that matches the stored settings. A choice
     * writes both sort settings and re-sorts at once.
     */
    public void showSortDialog() {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.order_sort_title);
        
        int distanceShown = settings.getIntOrDefault("ord_dist_show", 0);
        
        Resources res = getResources();
        
        List<String> options = new ArrayList<String>();
        options.add(res.getString(R.string.order_sort_seq_asc));
        options.add(res.getString(R.string.order_sort_seq_desc));
        
        if (distanceShown == 1) {
            options.add(res.getString(R.string.order_sort_dist_asc));
            options.add(res.getString(R.string.order_sort_dist_desc));
        }
        
        int sortOrderIndex = 0;
        
        // Example: with ord_dist_sort 1, ord_desc_sort 1 and distance shown, the preselected index
        // is 3. With distance shown as 0, the distance setting is ignored and ord_desc_sort alone
        // picks 0 or 1.
        if (settings.getIntOrDefault("ord_dist_sort", 0) != 0 && distanceShown != 0) {
            if (settings.getIntOrDefault("ord_desc_sort", 0) == 0) {
                sortOrderIndex = 2;
            }
            else {
                sortOrderIndex = 3;
            }
        }
        else if (settings.getIntOrDefault("ord_desc_sort", 0) != 0) {
            sortOrderIndex = 1;
        }
        

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The values of which follow the order in which the options were added. Indexes 2
                // and 3 therefore come up only when the distance entries were listed.
                switch (which) {
                
                    case 0 : // Sequence ASC
                        settings.updateInt("ord_dist_sort", 0);
                        settings.updateInt("ord_desc_sort", 0);
                        break;
                    case 1 : // Sequence DESC
                        settings.updateInt("ord_dist_sort", 0);
                        settings.updateInt("ord_desc_sort", 1);
                        break;
                    case 2 : // Distance ASC
                        settings.updateInt("ord_dist_sort", 1);
                        settings.updateInt("ord_desc_sort", 0);
                        break;
                    case 3: // Distance DESC
                    default:
                        settings.updateInt("ord_dist_sort", 1);
                        settings.updateInt("ord_desc_sort", 1);
                        break;
                }
                
                // applySort reads the two settings just written, then dismissing closes the dialog
                // after a single tap.
                applySort();
                dialog.dismiss();
                
            }
            
        };
        
        
        String[] items = new String[options.size()];
        options.toArray(items);
        
        builder.setSingleChoiceItems(items, sortOrderIndex, dialogClickListener);
 
        builder.show();
        
    }
    
    /**
     * An expanded row shows line1 and line2, which hold the location lines, and hides the one-line
     * summary. The checkbox state follows the expanded state, so bind and onItemSelected keep both
     * in step.
     */
    private void setRowExpanded(OrderRowHolder holder, boolean expanded) {
        
        holder.getCheckBox().setChecked(expanded);
        
        holder.getShortInfo().setVisibility(expanded ? View.GONE : View.VISIBLE);
        holder.getLine1().setVisibility(expanded ? View.VISIBLE : View.GONE);
        holder.getLine2().setVisibility(expanded ? View.VISIBLE : View.GONE);
        
    }
    
    /**
     * The order's current values are stored as the candidates, so the update receiver writes the
     * same status back after the form closes. taskLaunched is set before starting and reset on
     * failure; formOnly, set by the Form menu item, is reset when no form opens.
     */
    private void openForm() {
        
        OrderStore store = OrderStore.getInstance();
        
        OrderItem order = findSelectedOrder(-1);
        
        if (order != null) {
            try {

                currentOrder = order;

                candidateStatus = order.status;
                candidateStatusId = order.statusId;
                candidatePurge = order.removable;
                currentOrderId = order.orderId;               
                
                // Setting dirty first makes saveIfDirty write the store before the form activity
                // starts.
                store.dirty = true;
                store.saveIfDirty();
                
                store.findById(order.orderId, true);                 
                // The first flag is false here and true in setStatusNow. This launch does not ask
                // for a result, so onActivityResult is not involved.
                Intent intent = TaskActivity.createStatusIntent(this, false, true);
                
                taskLaunched = true;
                startActivity(intent);
            }
            catch (Exception e) {
                taskLaunched = false;
                formOnly = false;
                UiHelper.showException(this, e);
            }
        }
        else {
            formOnly = false;
        }
        
    }
    
    /**
     * Called from onCreate when a returning form passes a status candidate. In deferred mode it
     * marks the send as pending. It records the start time that becomes the posted t value and
     * opens the field set task.
     */
    private void openFieldSet(long timeStarted, long fieldSetId) {
        
        if (!useStatusMode) {
            pendingOrderSend = true;
        }
        
        startTime = timeStarted;
        
        
        
        // taskLaunched is set after openTask returns, so if openTask throws, the exception
        // propagates and the flag keeps its old value.
        MainApp.getInstance().openTask(this, fieldSetId, false, false, true, timeStarted, false, true);
        taskLaunched = true;
        
        
    }
    
    /**
     * Opens ReadOrderActivity for the selected order, passing its id as order_id. If the order was
     * not yet synced, it then marks it synced and saves.
     */
    private void openReadOrder(int index) {
        
        OrderItem order = findSelectedOrder(index);
        
        currentOrder = order;
        
        if (order != null) {
            
            Intent readOrder = new Intent(this, ReadOrderActivity.class);
            readOrder.putExtra("order_id", order.orderId);
            
            startActivity(readOrder);
            
            if (!order.synced) {
                // Posted to the handler, so the store write and reload run after startActivity
                // returns. The runnable reads the static currentOrder, which holds this order
                // unless something replaces it first.
                handler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        currentOrder.synced = true;
                        OrderStore.getInstance().dirty = true;
                        OrderStore.getInstance().saveIfDirty();
                        
                        reloadOrders();
                    }
                });
            }            
            
        }
        
    }
    
    
    /**
     * Receives both NEW_ORDERS and ORDER_UPDATE, as registered in onCreate. The work is posted to
     * the handler with no delay, and nothing happens while taskLaunched or formOnly is set.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (!taskLaunched && !formOnly) {

                        // Order matters here: warnIfOrderChanged copies the candidates into the
                        // store and refreshes currentOrder before sendOrderUpdate reads it.
                        if (pendingOrderSend) {
                            warnIfOrderChanged();
                            
                            sendOrderUpdate(OrderActivity.this, currentOrder);
                            
                            

                            // Cleared even when the order no longer exists and nothing was sent,
                            // so the same pending send is not tried again.
                            pendingOrderSend = false;
                        }
                    
                        if (fieldUpdatePending) {
                            fieldUpdatePending = false;
                            
                            if (orderExists()) {
                                BroadcastSender.sendAppActionBroadcast("com.sollaren.mcomet.TaskActivity.FIELD_VALUE_UPDATE");
                            }
                            else {
                                Intent fieldValueUpdate = new Intent("com.sollaren.mcomet.TaskActivity.FIELD_VALUE_UPDATE");
                                fieldValueUpdate.putExtra("closeTask", 0);
                                BroadcastSender.sendBroadcast(OrderActivity.this, fieldValueUpdate);
                            }
                            
                        }


                        // After any pending work, deleteSelected is run on the store, the list is
                        // rebuilt and a position is requested if distances are shown.
                        orderStore.deleteSelected();
                        reloadOrders();
                        requestLocationUpdate();
                    }
                }

            }, 0);
        }
    };
    
    /**
     * Queues store update 4 behind a progress dialog, and cancelling the dialog cancels that
     * update. The callback is moved to the handler. There it requests a position and, unless the
     * dialog was cancelled, dismisses it and shows the message for any non-zero code.
     */
    public void refreshOrders() {
        final CancelableProgressDialog dialog = CancelableProgressDialog.createAndShow(this, getString(R.string.refreshing), getString(R.string.please_wait),
                true, true, new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                MainApp.getUpdateService().cancelUpdates(4L);
            }
        });
        MainApp.getUpdateService().enqueue(4L, false, new UpdateCallback() {

            @Override
            public void onResult(final int code, final String message) {
                handler.post(new Runnable() {                
                    @Override
                    public void run() {
                        requestLocationUpdate();
                        
                        if (!dialog.isCancelled()) {
                            dialog.dismiss();
                            if (code != 0) {
                                UiHelper.showErrorMessage(OrderActivity.this, message);
                            }
                        }
                    }
                });
            }
        });

    }
    
    /**
     * When the order is gone, it shows a warning whose OK and cancel both reload the list, and the
     * candidates are never applied. Exceptions from the lookup or the save are shown on this
     * activity.
     */
    protected void warnIfOrderChanged() {
        try {
            if (!orderExists()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Warning");
                builder.setMessage("Order record has been updated or deleted, the form will now discard and exit...");
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OrderActivity.this.reloadOrders();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        OrderActivity.this.reloadOrders();
                    }
                });
                builder.show();   
            }
            else {
                // The candidate values saved when the form opened are applied only here, once the
                // order is confirmed to still exist, to the order they were chosen for.
                currentOrder = orderStore.findById(currentOrderId, true);
                currentOrder.status = candidateStatus;
                currentOrder.statusId = candidateStatusId;
                currentOrder.removable = candidatePurge;
                currentOrder.orderId = currentOrderId;
                orderStore.dirty = true;
                orderStore.saveIfDirty();
            }
        }
        catch (Exception e) {
            UiHelper.showException(this, e);
        }
    }
    
    /**
     * Request code 1 is the status form started by setStatusNow. An OK result is announced as
     * ORDER_UPDATE, which updateReceiver handles once no launch flags are set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                BroadcastSender.sendActionBroadcast(this, "com.sollaren.mcomet.OrderActivity.ORDER_UPDATE");
            }
        }
    }
    
    /**
     * Shows only the statuses that matchesSelection allows for this order. When Done is pressed
     * with a different status, it applies that status through setStatusLater or setStatusNow,
     * depending on useStatusMode. It returns at once for a null order.
     */
    public static void showStatusDialog(final Activity activity, final OrderItem order) {
        
        
        
        if (order == null) {
            return;
        }
        
        final OrderStore store = OrderStore.getInstance();
        // selectedIndex is -1 when the current status is not among the keys. Then no item is
        // preselected, and any pick counts as a change.
        final int selectedIndex = store.keys.indexOf(order.status);
        selectedStatusIndex = selectedIndex;
        
        final Vector<Integer> indexes = new Vector<Integer>(); 
        Vector<String> statusValues = new Vector<String>();
        
        for (int i = 0; i < store.keys.size(); i++) {
            // indexes maps each dialog position back to its index in store.keys, because filtering
            // leaves gaps. Example: if keys 0, 2 and 5 match, dialog position 1 maps to key index
            // 2.
            if (order.matchesSelection(i)) {
                statusValues.add(store.keys.elementAt(i));
                indexes.add(i);
            }
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);  
        builder.setTitle(R.string.order_status);
        builder.setSingleChoiceItems(statusValues.toArray(new String[0]), indexes.indexOf(selectedIndex), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedStatusIndex = indexes.get(which);
                Logger.debug("OrderActivity -- statusDialog onClick index = " + which + " newSelectedIndex = " + selectedStatusIndex);
            }
            
        });
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.debug("OrderActivity -- statusDialog DONE");
                // Pressing Done without a change does nothing. The comparison uses the static
                // index, which holds the last item clicked in this dialog.
                if (selectedStatusIndex != selectedIndex) {
                    if (useStatusMode == false) {
                        setStatusLater(activity, order, selectedStatusIndex);
                    }
                    else {
                        setStatusNow(activity, order, selectedStatusIndex);
                    }
                }
                
                
            }
            
        });
        // Cancel only closes the dialog. The next showStatusDialog call resets
        // selectedStatusIndex.
        builder.setNegativeButton(R.string.cancel, null);
        
        
        builder.show();
    }
    
    
    /**
     * Refuses the move with invalid_status when isWithinRange rejects it. Otherwise it writes the
     * new status, level and removable flag onto the order, posts and saves. An order with a field
     * set then starts the status form for request code 1; without one, ORDER_UPDATE is broadcast
     * and a calling ReadOrderActivity closes.
     */
    private static void setStatusNow(Activity activity, OrderItem order, int index) {
        
        Logger.debug("OrderActivity -- setStatusNow");
        
        OrderStore store = OrderStore.getInstance();
        
        if (!OrderStore.getInstance().isWithinRange(order.status, store.keys.elementAt(index))) {
            UiHelper.showError(activity, R.string.invalid_status);
            return;
        }
        
        order.status = store.keys.elementAt(index);
        order.statusId = store.getLevel(index);
        // Removability comes from bit "index" of removableMask. For example, with index 2 and
        // removableMask 5 (binary 101), bit 2 is set, so the order is removable.
        order.removable = (store.removableMask & (1L << index)) > 0;
        // Posted before saving. In status mode orderExists is true, so the values just set on the
        // object are sent.
        sendOrderUpdate(activity, order);

        store.dirty = true;
        store.saveIfDirty();
        
        // check if form exists
        
        candidateStatusId = store.getLevel(index);
        
        currentOrderId = order.orderId;
        store.findById(order.orderId, true);
        long fieldSetId = store.getValueFor(order);
        
        if (fieldSetId > 0) {
            
            try {
                Intent intent = TaskActivity.createStatusIntent(activity, true, true);
                activity.startActivityForResult(intent, 1);
            }
            catch (Exception e) {
                UiHelper.showException(activity, e);
            }
            
            
        }
        else {
            BroadcastSender.sendActionBroadcast(activity, "com.sollaren.mcomet.OrderActivity.ORDER_UPDATE");
            if (activity instanceof ReadOrderActivity) {
                activity.finish();
            }
        }
        
    }
    
    /**
     * Checks the move like setStatusNow, then stores the target as candidates with the current
     * time as startTime and marks the send as pending; the order itself is left unchanged. A field
     * set for the target status opens that form. Without one, ORDER_UPDATE is broadcast at once so
     * the receiver can apply and post.
     */
    private static void setStatusLater(Activity activity, OrderItem order, int index) {
        
        Logger.debug("OrderActivity -- setStatusLater");
        
        OrderStore store = OrderStore.getInstance();
        
        if (!OrderStore.getInstance().isWithinRange(order.status, store.keys.elementAt(index))) {
            UiHelper.showError(activity, R.string.invalid_status);
            return;
        }
        
        startTime = Utils.getCurrentSeconds();
        pendingOrderSend = true;
        
        candidateStatus = store.keys.elementAt(index);
        candidateStatusId = store.getLevel(index);
        candidatePurge = (store.removableMask & (1L << index)) > 0;
        currentOrderId = order.orderId;
        
        store.findById(order.orderId, true);
        
        // Looks up by the target status key, while setStatusNow uses getValueFor on the order it
        // has already updated.
        long fieldSetId = store.getValueByKey(order, store.keys.elementAt(index));
        
        if (fieldSetId > 0) {
            
            try {                       
                Intent intent = TaskActivity.createOrderFormIntent(activity, false, true, fieldSetId);
                taskLaunched = true;
                activity.startActivity(intent);
            }
            catch (Exception e) {
                taskLaunched = false;
                UiHelper.showException(activity, e);
            }
            
        }
        else {
            
            BroadcastSender.sendActionBroadcast(activity, "com.sollaren.mcomet.OrderActivity.ORDER_UPDATE");
            if (activity instanceof ReadOrderActivity) {
                activity.finish();
            }
        }
        
        
        
        
    }
    
    /**
     * Searches order.location line by line for the first line that starts with the prefix followed
     * by ": ". With offset 0 it returns the trimmed rest of that line; otherwise it returns the
     * trimmed line that many places further on. Example: prefix LAT and line "LAT: 59.33 " give
     * "59.33". With no match it returns an empty string.
     */
    public static String extractNoteValue(OrderItem order, String prefix, int offset) {
        
        String result = "";
        
        String fixedPrefix = new StringBuffer(prefix).append(": ").toString();
        
        Vector<String> orderInfo = Utils.splitString(order.location, '\n');
        
        int maxIndex = orderInfo.size();
        
        for (int i = 0; i < maxIndex; i++) {
            
            String val = orderInfo.elementAt(i);
            
            if (val.startsWith(fixedPrefix)) {
                if (offset == 0) {
                    String restOfString = val.substring(fixedPrefix.length());
                    return restOfString.trim();
                }
                else {
                    return orderInfo.elementAt(i + offset).trim();
                }
            }
            
            
        }
        
        return result;
        
        
    }
    
    
    
    /**
     * Clears only the row flags. onItemSelected collapses the previously expanded view separately.
     */
    private void clearSelection() {
        for (OrderRow row : orders) {
            row.setSelected(false);
        }   
    }
    
    
    
    /**
     * Builds a new row for each store entry, in store order. It is synchronized, so overlapping
     * LoadOrdersTasks build their lists one at a time. An empty store gives an empty vector.
     */
    private synchronized Vector<OrderRow> loadOrders() {
        
        Vector<OrderRow> result = new Vector<OrderRow>();
        
        if (orderStore.getCount() > 0) {
            for (int i = 0; i < orderStore.getCount(); i++) {
                OrderRow row = new OrderRow();
                fillRow(orderStore.getAt(i), row);
                result.add(row);
            }
        }
        
        return result;
        
    }
    
    /**
     * Splits the display location on newlines into at most four lines. Missing lines leave those
     * fields null and lines past the fourth are dropped. The search key is the lowercased summary,
     * which OrderAdapter.filter matches against.
     */
    private void fillRow(OrderItem order, OrderRow row) {
        
        row.setOrder(order);
        
        Vector<String> location = Utils.splitString(order.getDisplayLocation(), '\n');
        
        
        
        if (location.size() >= 1) {
            row.setFirst(location.elementAt(0));
        }
        if (location.size() >= 2) {
            row.setSecond(location.elementAt(1));
        }
        if (location.size() >= 3) {
            row.setThird(location.elementAt(2));
        }
        if (location.size() >= 4) {
            row.setFourth(location.elementAt(3));
        }
        
        row.setShortInfo(order.getDisplayText(false));
        row.setSearchKey(row.shortInfo.toLowerCase());
        
    }
    
    // Implementing OnClickListener
    
    @Override
    // for special widgets like CheckBox
    public void onClick(View v) {
        
        // The search button filters the current adapter by the typed text. A CheckBox click counts
        // as selecting its row, because bind stores the holder as the checkbox's tag, and
        // onItemSelected reads it from there.
        if (v.getId() == R.id.search_button) {
            ((OrderAdapter)listView.getAdapter()).filter(searchText.getText().toString());
        }
        
        else {
        
            // a tap/checkbox click has occurred
            if (v instanceof CheckBox) {
                
                // simulate the selection of a row
                onItemSelected(null, v, 0, 0);
                
            }
        
        }
                
    }
    
    // Implementing OnItemClickListener
    
    // handle tap-selection of a row
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        
        // A first tap selects and expands a row; a tap on the row already selected opens it. The
        // row comes from the view's holder tag, not from the index, so a filtered list still
        // resolves the right row.
        OrderRow row = ((OrderRowHolder)view.getTag()).getRow();

        // if the row is not selected yet
        if (!row.isSelected()) {          

            // simulate the selection of a row
            onItemSelected(parent, view, index, id);

        }
        else {
            openReadOrder(index);

        }
        
    }
    
    // Implementing OnItemSelectedListener
    
    // handle trackball-selection of a row
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
        
        // Unselects every row, collapses the view selected before, then selects and expands the
        // tapped view. If reading the holder fails, the error is only logged, and selectedRow is
        // still replaced.
        clearSelection();
        
        if (selectedRow != null) {
            // selectedRow may be a recycled view that now shows another row. Collapsing it changes
            // only how that view looks, not any row's selected flag.
            setRowExpanded(((OrderRowHolder)selectedRow.getTag()), false);
        }
        
        try {
            OrderRowHolder holder = ((OrderRowHolder)view.getTag());
            holder.getRow().setSelected(true);            
            setRowExpanded(holder, true);
        }
        catch (Exception e) {
            Logger.debug("Trackball error -- " + e);
        }
        
        selectedRow = view;
        
    }
    
    // Implementing OnItemSelectedListener
    
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing
    }
    
    
    
    /**
     * Asks for a position only when ord_dist_show is 1, and the fix comes back through onPosition.
     * If the position service is not available, it only logs.
     */
    private void requestLocationUpdate() {
        
        if (settings.getInt("ord_dist_show") == 1) {

            PositionManagerService service = MainApp.getPositionManagerService();
            
            if (service != null) {
                service.requestPosition(this, false);
            }
            else {
                Logger.debug("PMS is null");
            }

        }
        
    }
    
    /**
     * Passes the descending and by-distance choices to the store, then rebuilds the rows so the
     * list follows the store's new order.
     */
    private void applySort() {
        
        
        
        orderStore.setSortOrder(settings.getInt("ord_desc_sort") == 1, settings.getInt("ord_dist_sort") == 1);
        
        reloadOrders();
        
    }
    
    // handle location update
    @Override
    public void onPosition(PositionFix fix, boolean outOfArea) {
        
        // Only a good fix carries coordinates.
        if (fix.fixType != PositionFix.FIX_GOOD) {
            return;
        }
        
        // Builds a bare Location from the fix's string coordinates for distanceTo and bearingTo. A
        // coordinate that does not parse throws NumberFormatException.
        Location newLocation = new Location("");
        newLocation.setLatitude(Double.parseDouble(fix.latitude));
        newLocation.setLongitude(Double.parseDouble(fix.longitude));
        
        // A new task is made for each fix, because an AsyncTask instance can be executed only
        // once.
        DistanceTask task = new DistanceTask();
        task.execute(newLocation);
        
    }
            
    
    
    /**
     * Builds rows in the background and swaps them in on the UI thread with a new adapter. The new
     * adapter has no filter, and the new rows start unselected.
     */
    private class LoadOrdersTask extends AsyncTask<Void, Void, Vector<OrderRow>> {

        @Override
        protected Vector<OrderRow> doInBackground(Void... params) {
            return loadOrders();
        }

        @Override
        protected void onPostExecute(Vector<OrderRow> result) {
            
            orders = result;   
            listView.setAdapter(new OrderAdapter());
        }
        
        
    }
    
    
    /**
     * For each row, reads the LAT and LON lines from the order's location and stores the distance
     * in meters and the bearing from the fix. Rows lacking either value get a distance of -1,
     * which bind treats as hidden.
     */
    private class DistanceTask extends AsyncTask<Location, Void, Void> {
        
                
        @Override
        protected Void doInBackground(Location... params) {
                        
            // One Location is reused for every order, since each distance and bearing is computed
            // before the next coordinates are set.
            Location orderLocation = new Location("");
            
            for (OrderRow row : orders) {
                OrderItem order = row.getOrder();
                String extractLatitude = OrderActivity.extractNoteValue(order, "LAT", 0);
                String extractLongitude = OrderActivity.extractNoteValue(order, "LON", 0);
                
                if (!TextUtils.isEmpty(extractLatitude) && !TextUtils.isEmpty(extractLongitude)) {
                  
                    double latitude = Double.parseDouble(extractLatitude);
                    double longitude = Double.parseDouble(extractLongitude);
                    
                    orderLocation.setLatitude(latitude);
                    orderLocation.setLongitude(longitude);
                    
                    row.setDistanceAndBearing(params[0].distanceTo(orderLocation), params[0].bearingTo(orderLocation));
                } else {
                  row.setDistanceAndBearing(-1.0f, 0.0f);
                }
            }
             
            return null;
        }
        @Override
        protected void onPostExecute(Void param) {
            
            // The sort is applied on the UI thread once every row has its distance, so the
            // distance order sees the new values. This reloads the list.
            applySort();
            ((OrderAdapter)listView.getAdapter()).notifyDataSetChanged();
            
            
        }
        
        
    }
    
    /**
     * Holds one order with its four display lines, summary, lowercased search key and selection
     * flag. Distance and bearing are kept on the OrderItem's score and weight, not on the row.
     */
    private class OrderRow {
        
        private OrderItem order;
        private boolean selected;
        private String shortInfo;
        
        private String first;
        private String second;
        private String third;
        private String fourth;
        
        private String searchKey;
        
        public OrderRow() {
            
        }
        
        /**
         * Bearing in degrees from the last fix, as stored by setDistanceAndBearing.
         */
        public float getBearing() {
          return order.weight;
        }
        
        public float getDistance() {
          return order.score; // score holds the distance in meters
        }
        
        public OrderItem getOrder() {
            return order;
        }
        
        public String getSearchKey() {
            return searchKey;
        }
        
        public boolean isSelected() {
            return selected;
        }
        
        /**
         * A meters value of -1 marks an order without coordinates. bind hides the distance for it.
         */
        public void setDistanceAndBearing(float meters, float bearing) {
            order.score = meters;
            order.weight = bearing;
        }
        
        public void setFirst(String first) {
          this.first = first;
        }
        
        public void setFourth(String fourth) {
          this.fourth = fourth;
        }
      
        public void setOrder(OrderItem order) {
            this.order = order;
        }
        
        public void setSearchKey(String searchKey) {
            this.searchKey = searchKey;
        }
        
        public void setSecond(String second) {
          this.second = second;
        }
        
        public void setSelected(boolean selected) {
            this.selected = selected;
        }
        
        public void setShortInfo(String shortInfo) {
            this.shortInfo = shortInfo;
        }
        
        public void setThird(String third) {
          this.third = third;
        }
        
      }
      
      
      /**
       * Caches the views of one inflated row, finding each by id on first use, and binds an
       * OrderRow to them. It is set as the row view's tag, and bind also sets it as the checkbox's
       * tag.
       */
      private class OrderRowHolder {
        
        private View rowView = null;
        private Resources resources;
        
        private OrderRow row;
        
        private CheckBox checkBox = null;
        private TextView shortInfo = null;
        
        private TextView first = null;
        private TextView second = null;
        private TextView third = null;
        private TextView fourth = null;
        private TextView distance = null;
        private ImageView direction = null;
        private TextView directionLabel = null;
        private ViewGroup directionContainer = null;
        
        private ViewGroup line1 = null;
        private ViewGroup line2 = null;
        
        // true when distances are converted to miles
        private boolean useMiles;
        /**
         * Appended directly after the number, e.g. "1.6" followed by the label.
         */
        private String unitLabel;
        
        OrderRowHolder(View rowView, Resources resources, boolean useMiles, String unitLabel) {
            this.rowView = rowView;
            this.resources = resources;
            this.useMiles = useMiles;
            this.unitLabel = unitLabel;
        }
        
        /**
         * Maps a bearing in degrees to one of sixteen compass names, each covering 22.5 degrees
         * around its point. Example: 40 lies between 33.75 and 56.25, so it gives north_east; 350
         * and 5 both give north.
         */
        private String compassDirection(Resources resources, float bearing) {
          if (bearing >= 348.75 || bearing < 11.25)
            return resources.getString(R.string.north);
          else if (bearing >= 11.25 && bearing < 33.75)
            return resources.getString(R.string.north_north_east);
          else if (bearing >= 33.75 && bearing < 56.25)
            return resources.getString(R.string.north_east);
          else if (bearing >= 56.25 && bearing < 78.75)
            return resources.getString(R.string.east_north_east);
          else if (bearing >= 78.75 && bearing < 101.25)
            return resources.getString(R.string.east);
          else if (bearing >= 101.25 && bearing < 123.75)
            return resources.getString(R.string.east_south_east);
          else if (bearing >= 123.75 && bearing < 146.25)
            return resources.getString(R.string.south_east);
          else if (bearing >= 146.25 && bearing < 168.75)
            return resources.getString(R.string.south_south_east);
          else if (bearing >= 168.75 && bearing < 191.25)
            return resources.getString(R.string.south);
          else if (bearing >= 191.25 && bearing < 213.75)
            return resources.getString(R.string.south_south_west);
          else if (bearing >= 213.75 && bearing < 236.25)
            return resources.getString(R.string.south_west);
          else if (bearing >= 236.25 && bearing < 258.75)
            return resources.getString(R.string.west_south_west);
          else if (bearing >= 258.75 && bearing < 281.25)
            return resources.getString(R.string.west);
          else if (bearing >= 281.25 && bearing < 303.75)
            return resources.getString(R.string.west_north_west);
          else if (bearing >= 303.75 && bearing < 326.25)
            return resources.getString(R.string.north_west);
          else
            return resources.getString(R.string.north_north_west);
        }
        
        /**
         * The click listener is attached once, on the first lookup, so checkbox taps reach onClick
         * on this activity.
         */
        CheckBox getCheckBox() {
            if (checkBox == null) {
                checkBox = (CheckBox)rowView.findViewById(R.id.check);
                checkBox.setOnClickListener(OrderActivity.this);
            }        
            return checkBox;
        }
        
        ImageView getDirection() {
            if (direction == null) {
              direction = (ImageView)rowView.findViewById(R.id.direction);
            }
            return direction;
          }
        
        ViewGroup getDirectionContainer() {
            if (directionContainer == null) {
              directionContainer = (ViewGroup)rowView.findViewById(R.id.direction_container);
            }
            return directionContainer;
          }
        
        TextView getDirectionLabel() {
            if (directionLabel == null) {
              directionLabel = (TextView)rowView.findViewById(R.id.direction_label);
            }
            return directionLabel;
          }
        
        TextView getDistance() {
            if (distance == null) {
              distance = (TextView)rowView.findViewById(R.id.distance);
            }
            return distance;
          }   
      
        TextView getFirst() {
          if (first == null) {
            first = (TextView)rowView.findViewById(R.id.first);
          }
          return first;
        }
        
        TextView getFourth() {
          if (fourth == null) {
            fourth = (TextView)rowView.findViewById(R.id.fourth);
          }
          return fourth;
        }
        
        ViewGroup getLine1() {
            if (line1 == null) {
                line1 = (ViewGroup)rowView.findViewById(R.id.line1);
            }
            return line1;
        }
        
        ViewGroup getLine2() {
            if (line2 == null) {
                line2 = (ViewGroup)rowView.findViewById(R.id.line2);
            }
            return line2;
        }
        
        OrderRow getRow() {
            return row;
        }
        
        TextView getSecond() {
          if (second == null) {
            second = (TextView)rowView.findViewById(R.id.second);
          }
          return second;
        }
        
        TextView getShortInfo() {
            if (shortInfo == null) {
                shortInfo = (TextView)rowView.findViewById(R.id.short_info);
            }
            return shortInfo;
        }   
        
        TextView getThird() {
          if (third == null) {
            third = (TextView)rowView.findViewById(R.id.third);
          }
          return third;
        }
        
        /**
         * Sets the row text, checkbox and expanded state. It then shows the distance and an arrow
         * turned by the bearing, but only when the distance is known and ord_dist_show is 1;
         * otherwise both are hidden.
         */
        void bind(OrderRow row) {        
            this.row = row;
      
            getCheckBox().setTag(this);
            getCheckBox().setChecked(row.isSelected());
            
            getShortInfo().setText(row.shortInfo);
            
            getFirst().setText(row.first);
            getSecond().setText(row.second);
            getThird().setText(row.third);
            getFourth().setText(row.fourth);
            
            setRowExpanded(this, row.isSelected());
            
            TextView distView = getDistance();            
            ViewGroup dirContainer = getDirectionContainer();
            float meters = row.getDistance();
            // The test meters > -1 leaves out the -1 that DistanceTask stores for orders without
            // coordinates.
            if(meters > -1 && settings.getInt("ord_dist_show") == 1) {
              distView.setVisibility(View.VISIBLE);
              dirContainer.setVisibility(View.VISIBLE);
              
              // With useMiles set, 1609 m × 0.000621371 ≈ 1.0 and shows as "1.0" plus the miles
              // label. Without it, 1609 m / 1000 shows as "1.6" plus the kilometers label.
              float dist = (float) (useMiles ? meters * 0.000621371 : meters / 1000.0);
              // Locale.US keeps a dot as the decimal separator whatever the device locale is.
              distView.setText(String.format(Locale.US, "%.1f%s", dist, unitLabel));
              Matrix m = new Matrix();
              ImageView dir = getDirection();
              dir.setScaleType(ImageView.ScaleType.MATRIX);         
              // The arrow is rotated about the drawable's centre, taken from its intrinsic size,
              // so it turns in place. A bearing of 90 turns it a quarter turn clockwise.
              int w = dir.getDrawable().getIntrinsicWidth();
              int h = dir.getDrawable().getIntrinsicHeight();
              m.setRotate(row.getBearing(), w/2, h/2);
              dir.setImageMatrix(m);
              
              getDirectionLabel().setText(compassDirection(resources, row.getBearing()));
            } else {
              distView.setVisibility(View.GONE);
              dirContainer.setVisibility(View.GONE);      
            }
        }
        
    }
    
    
    /**
     * Serves rows from orders, either all of them in order or, through filteredIndexes, only those
     * whose search key contains the filter text. The unit is chosen once per adapter from the
     * default locale's country.
     */
    private class OrderAdapter extends BaseAdapter {

        // true when distances are converted to miles
        private boolean useMiles;
          private String unitLabel;
          private Resources resources;
        
        public OrderAdapter() {
          super();
          // Miles only when the default locale's country matches the US country code; any other
          // country uses kilometers.
          boolean isUSA = Locale.getDefault().getISO3Country().equalsIgnoreCase(Locale.US.getISO3Country());
          this.resources = getResources();
          if(isUSA){
            useMiles = true;
            unitLabel = resources.getString(R.string.miles);
          }else{
            unitLabel = resources.getString(R.string.kilometers);
          }
        }
        
        @Override
        public boolean areAllItemsEnabled() {         
            return true;
        }
        
        /**
         * Null or empty text clears the filter. Otherwise it keeps the positions of rows whose
         * search key contains the lowercased text. Example: "MAIN" matches the key "order 12 main
         * st". The list then redraws.
         */
        public void filter(String s) {
            
            if (s == null || s.length() == 0) {
                filteredIndexes = null;
            }
            else {
                s = s.toLowerCase();
                filteredIndexes = new Vector<Integer>();
                int size = orders.size();
                for (int i = 0; i < size; i++) {
                    OrderRow row = orders.get(i);
                    
                    if (row.getSearchKey().indexOf(s) >= 0) {
                        filteredIndexes.add(i);
                    }
                    
                }
            }
           
            notifyDataSetChanged();
            
        }
        
        @Override
        public int getCount() {
            if (filteredIndexes != null) {
                return filteredIndexes.size();
            }
            else {
                return orders.size();
            }
            
        }
        
        @Override
        public Object getItem(int index) {
            
            if (filteredIndexes != null) {
                return orders.get(filteredIndexes.get(index));
            }
            else {
                return orders.get(index);
            }
            
        }
        
        /**
         * With a filter, the id is the row's index in orders, not its position in the list.
         */
        @Override
        public long getItemId(int position) {
            
            if (filteredIndexes != null) {
                return filteredIndexes.get(position);
            }
            else {
                return position;
            }
            
        }
        
        @Override
        public int getItemViewType(int index) {
            return 0;
        }
        
        /**
         * Inflates a row and its holder on first use and rebinds reused views. The row's
         * horizontal scroller takes the down and up events itself, so an up within 15 pixels of
         * the down is turned into an item click on the list.
         */
        @Override
        public View getView(final int position, View row, ViewGroup parent) { 
            OrderRowHolder holder;
            View rowView = row;
            if (rowView == null) {
                
                LayoutInflater inflater = getLayoutInflater();
                rowView = inflater.inflate(R.layout.order_row, null);
                
                HorizontalScrollView hsv = (HorizontalScrollView)rowView.findViewById(R.id.scroll_view);
                final View target = rowView;
                hsv.setOnTouchListener(new View.OnTouchListener() {
                    
                    // Stays NaN until the first down. The distance to NaN is NaN, which never
                    // compares below 15, so an up without a down never counts as a tap.
                    private float downX = Float.NaN;
                    
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
      
                        switch(event.getAction()){
                            case MotionEvent.ACTION_DOWN:                           
                                downX = event.getX();
                                break;
                            case MotionEvent.ACTION_UP:
                                // a short horizontal move counts as a tap on the row
                                if (Math.abs(event.getX() - downX) < 15) {
                                    listView.performItemClick(target, position, 0);
                                }
                                break;
                            default:
                                // Any other action returns false, which leaves it to the
                                // scroller's own handling.
                                return false;
                        }
                        
                        return true;
                    }
                });
                
                holder = new OrderRowHolder(rowView, resources, useMiles,
                    unitLabel);
                rowView.setTag(holder);
                holder.bind((OrderRow)getItem(position));
                
            } else {
                holder = (OrderRowHolder)rowView.getTag();
                holder.bind((OrderRow)getItem(position));
            }
            
            holder.getShortInfo();
            
            
            
            
            return rowView;
        }
        
        @Override
        public int getViewTypeCount() {
            
            return 1;
        }
        
        @Override
        public boolean isEnabled(int position) {
            return true;
        }
        
        /**
         * Null means no filter; otherwise it holds indexes into orders, in list order.
         */
        private Vector<Integer> filteredIndexes = null;
        
        
        
    }
            
    /**
     * The view last expanded by onItemSelected, which the next selection collapses.
     */
    private View selectedRow = null;
    private EditText searchText;
    private ImageButton searchButton;
    private boolean alreadyDisplayed = false;
    
 
    /**
     * Hands the layout and title resources to the base list activity.
     */
    public OrderActivity() {
        super(R.layout.order_activity, R.string.orders);
    }
    
    
    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String klass = this.getClass().getName();

        if(!MainApp.firstSetupCompleted){
          Intent firstSync = new Intent(this, MainMenuActivity.class);
          firstSync.putExtra("class", OrderActivity.class);
          startActivity(firstSync);
          finish();
        }
              
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);    
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // orderListShowing marks that a list is already showing; it is set below and cleared
        // in onDestroy. A second instance closes itself, and alreadyDisplayed keeps its onDestroy
        // from clearing the flag or unregistering a receiver it never registered.
        if (MainApp.orderListShowing || MainApp.isSyncing) {
            Logger.info(klass, "Already displayed");
            alreadyDisplayed = true;
            finish();
        } else {
          // Any other value of the setting leaves useStatusMode as it was.
          if (settings.getInt("use_order_status_mode") == 1) {
              useStatusMode = true;
          }
          else if (settings.getInt("use_order_status_mode") == 0) {
              useStatusMode = false;
          }
          
          orderStore = OrderStore.getInstance();
          
          statusMenuHidden = !settings.hasCtrlFlag(1024) && !settings.hasStatusFlag(1);
          
          searchButton = (ImageButton)findViewById(R.id.search_button);
          searchButton.setOnClickListener(this);
          searchText = (EditText)findViewById(R.id.search_text);
          
          orders = new Vector<OrderRow>();
          
          listView.setOnItemClickListener(this);
          listView.setOnItemSelectedListener(this);
          
          listView.setEmptyView(findViewById(R.id.orderListEmpty));
          
          reloadOrders();
          
          
          // Both actions go to the same receiver. It is registered as not exported, so broadcasts
          // from other apps do not reach it.
          ContextCompat.registerReceiver(this, updateReceiver, new IntentFilter("com.sollaren.mcomet.OrderUpdater.NEW_ORDERS"), ContextCompat.RECEIVER_NOT_EXPORTED);
          ContextCompat.registerReceiver(this, updateReceiver, new IntentFilter("com.sollaren.mcomet.OrderActivity.ORDER_UPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED);
          
          MainApp.orderListShowing = true;
          
          Intent intent = getIntent();
          
          // The orderId extra names the order a returning form acted on; -1 is used when the extra
          // is absent.
          currentOrder = orderStore.findById(intent.getLongExtra("orderId", -1), true);
          
          if (getIntent().getStringExtra("orderStatusCandidate") == null && (currentOrder == null || currentOrder.status == null)) {
              // no pending status change from a form: only refresh the distances
              requestLocationUpdate();
              return;
              
              
          }          
          
          
          
          // Extras from the form replace the candidates. A missing long or boolean extra keeps the
          // current static value, but a missing status extra sets candidateStatus to null.
          candidateStatus = intent.getStringExtra("orderStatusCandidate");
          candidateStatusId = intent.getLongExtra("orderStatusIdCandidate", candidateStatusId);
          candidatePurge = intent.getBooleanExtra("orderPurgeCandidate", candidatePurge);
          currentOrderId = intent.getLongExtra("orderIdCandidate", currentOrderId);
          formOnly = intent.getBooleanExtra("formOnly", false);
          
          
          
          // openFieldSet runs only when the order was found. It sets up the deferred send and
          // opens the field set task with the timeStarted and fieldSetId extras.
          if (currentOrder != null) {
              openFieldSet(intent.getLongExtra("timeStarted", 0), intent.getLongExtra("fieldSetId", 0));
          }
          
          requestLocationUpdate();
          
            
        }
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        super.onCreateOptionsMenu(menu);
        
        // Item ids 1 to 6 match the cases in onOptionsItemSelected and the items that
        // onPrepareOptionsMenu shows or hides.
        menu.add(0, 3, 0, R.string.read_order);
        menu.add(0, 1, 0, R.string.refresh);
        menu.add(0, 2, 0, R.string.change_status);
        menu.add(0, 4, 0, R.string.form);
        menu.add(0, 5, 0, R.string.view_on_map);
        menu.add(0, 6, 0, R.string.order_sort_options);
        
        return true;
    }
    
    
    @Override
    public void onDestroy() {
        if (!alreadyDisplayed) {
            MainApp.orderListShowing = false;
            unregisterReceiver(updateReceiver);
        }
        
        // Notification 1 is left in place while a sync is running.
        if (!MainApp.isSyncing) {
            UiHelper.cancelNotification(1L);
        }
        
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
        
        // Items the base class handles stop here.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }        
        
        switch (item.getItemId()) {

            case 1:
                refreshOrders();
                break;
            
            case 3:
                openReadOrder(-1);
                break;
                
            case 4:
                // formOnly is set before openForm runs. openForm clears it when no order is
                // selected or the launch fails.
                formOnly = true;
                openForm();
                break;
                
            case 5:
                Intent readMap = new Intent(this, OrderMapActivity.class);
                startActivity(readMap);
                break;
            
            case 2:
                // Moving on to a status change ends any form-only state, so the update receiver
                // can act again.
                if (formOnly) {
                    taskLaunched = false;
                    formOnly = false;
                }
                // findSelectedOrder starts a reload, so the rows are rebuilt unselected behind the
                // dialog.
                currentOrder = findSelectedOrder(-1);
                if (currentOrder != null) {
                    Logger.debug("OrderActivity -- showStatusDialog");
                    showStatusDialog(this, currentOrder);
                }
                break;
                
            case 6:
                showSortDialog();
        }
        
        return true;
        
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
        // Change status and Form are shown or hidden together by statusMenuHidden.
        menu.findItem(2).setVisible(!statusMenuHidden);
        menu.findItem(4).setVisible(!statusMenuHidden);
          
        menu.findItem(5).setVisible(settings.hasDevOptionFlag(1));
        menu.findItem(5).setVisible(true);
        
        menu.findItem(6).setVisible(true);
        
        return true;
        
    }
    
    /**
     * Starts a new LoadOrdersTask on each call. The rows and adapter are replaced when it
     * finishes, not when this method returns.
     */
    public void reloadOrders() {
        
        LoadOrdersTask task = new LoadOrdersTask();
        task.execute();       
        
    }
    
   
    
    
}
