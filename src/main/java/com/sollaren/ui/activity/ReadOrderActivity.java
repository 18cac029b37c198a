/*
 * Displays one stored order, found by the "order_id" extra, as its location text with each
 * "label:" prefix bolded. It lets the user move the order to a following status, open the status
 * dialog or its form, show a map, or close. Status changes go through the static candidate fields
 * of OrderActivity, which are filled in before TaskActivity is started. manualStatusLater only
 * stages the next status and opens its form, while manualStatusNow writes the status into the
 * record and saves the store before opening the form for a result. New-order and order-update
 * broadcasts trigger reloadOrder, which finishes the activity when the order is not found.
 */
package com.sollaren.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.store.OrderItem;
import app.store.OrderStore;
import app.ui.UiHelper;

import com.sollaren.mcomet.BroadcastSender;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet.helper.CameraLauncher;
import com.sollaren.mcomet2.R;
import com.sollaren.util.Logger;
import com.sollaren.util.Utils;

import java.util.Vector;

public class ReadOrderActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Current record, replaced on every reloadOrder; the status methods read it and
	 * manualStatusNow changes it in place.
	 */
	private OrderItem order;
	private TextView contentView;
	private Button nextButton;
	private Button statusButton;
	private Button formButton;
	private Button directionsButton;
	private Button closeButton;
	private boolean simpleMode;
	private long orderId;
	
	public ReadOrderActivity() {
		super(R.layout.read_order_activity, R.string.order_details);
		order = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without completed first setup, the main menu is started with OrderActivity as its
		// "class" extra and this activity is finished.
		if (!MainApp.firstSetupCompleted) {
			Intent intent = new Intent(this, MainMenuActivity.class);
			intent.putExtra("class", OrderActivity.class);
			startActivity(intent);
			finish();
		}
		
		// True when neither control flag 1024 nor status flag 1 is set; it hides the next, status
		// and form buttons and shows only the close button.
		simpleMode = !(settings.hasCtrlFlag(1024) || settings.hasStatusFlag(1));
		
		// -1 when the starting intent carries no "order_id" extra.
		orderId = getIntent().getLongExtra("order_id", -1);
		
		contentView = (TextView)findViewById(R.id.content);
		
		nextButton = (Button)findViewById(R.id.button_one);
		nextButton.setOnClickListener(this);
		nextButton.setVisibility(simpleMode ? View.GONE : View.VISIBLE);

		statusButton = (Button)findViewById(R.id.button_two);
		statusButton.setOnClickListener(this);		
		statusButton.setVisibility(simpleMode ? View.GONE : View.VISIBLE);
		
		formButton = (Button)findViewById(R.id.button_three);
		formButton.setOnClickListener(this);
		formButton.setVisibility(simpleMode ? View.GONE : View.VISIBLE);
		
		directionsButton = (Button)findViewById(R.id.button_four);
		directionsButton.setOnClickListener(this);
		// This is only the initial visibility; reloadOrder sets it again from the order's
		// coordinates and dev option bit 1.
		directionsButton.setVisibility(settings.hasDevOptionFlag(0x1) ? View.VISIBLE : View.GONE);

		closeButton = (Button)findViewById(R.id.button_five);
		closeButton.setVisibility(simpleMode ? View.VISIBLE : View.GONE);
		closeButton.setOnClickListener(this);
		
		// Fills the text once at start; if no order is found for orderId, the activity finishes
		// here.
		reloadOrder();
		
		// register the receiver for new orders and order updates.
		ContextCompat.registerReceiver(this, orderUpdateReceiver, new IntentFilter("com.sollaren.mcomet.OrderUpdater.NEW_ORDERS"), ContextCompat.RECEIVER_NOT_EXPORTED);
		// Both actions go to the same receiver instance, so the single unregisterReceiver call in
		// onDestroy removes both registrations.
		ContextCompat.registerReceiver(this, orderUpdateReceiver, new IntentFilter("com.sollaren.mcomet.OrderActivity.ORDER_UPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED);
		

	}

	@Override
	public void onDestroy() {
		unregisterReceiver(orderUpdateReceiver);
		super.onDestroy();
	}
	
	private void reloadOrder() {
		// The order is looked up again on each call so broadcast-driven reloads show the stored
		// state; a null result closes the screen.
		order = OrderStore.getInstance().findById(orderId, true);
		if (order == null) {
			finish();
			return;
		}
		contentView.setText(order.getFormattedLocation());
		Utils.linkifyTextView(contentView);
		
		// The cast requires the text to be Spannable after linkifying; spans are set on that same
		// object, so they show without another setText.
		Spannable text = (Spannable)contentView.getText();
		Vector<String> lines = Utils.splitString(text.toString(), '\n');
		
		int lineCount = lines.size();
		int charCount = 0;
		
		// bold the label of each "label: value" line, unless the label contains a digit
		for (int i = 0; i < lineCount; ++i) {
			String line = lines.get(i);
			int colonIndex = line.indexOf(':');
			int lineLength;
			if (colonIndex != -1) {
				boolean skipBold = false;
				for (int j = 0; j < colonIndex; ++j) {
					if (Character.isDigit(line.charAt(j))) {
						skipBold = true;
						break;
					}
				}
				
				if (skipBold) 
					lineLength = line.length();
				else {
					text.setSpan(new StyleSpan(Typeface.BOLD), charCount, colonIndex + charCount, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					lineLength = line.length();
				}
			} else 
				lineLength = line.length();
			
			// charCount is the start offset of the next line in the full text, with 1 added for
			// the dropped newline. For "Name: Bob\nUnit 3: x", the first line bolds 0 to 4 and
			// charCount becomes 10. The second line stays plain because "Unit 3" holds a digit.
			charCount += lineLength + 1;
		}
		
		// Directions appear only when OrderItem reports both latitude and longitude and dev option
		// bit 1 is set, replacing the value chosen in onCreate.
		directionsButton.setVisibility(OrderItem.getHasLatitude() && OrderItem.getHasLongitude() && (settings.hasDevOptionFlag(1)) ? View.VISIBLE : View.GONE);
	}	
	
	/**
	 * Finds the first line of order.location that starts with the label plus ": ". With offset 0
	 * it returns the rest of that line, otherwise the line offset rows away, both trimmed. For
	 * location "LAT: 1.5\nLON: 2.5", label "LON" and offset 0 give "2.5".
	 */
	public static String getLineValue(OrderItem order, String locationLabel, int offset) {
		String prefix = new StringBuffer(locationLabel).append(": ").toString();

		Vector<String> lines = Utils.splitString(order.location, '\n');
		int totalLines = lines.size();
		String line;

		for (int i = 0; i < totalLines; ++i) {
			line = lines.elementAt(i);
			if (line.startsWith(prefix)) {
				if (offset == 0) {
					line = line.substring(prefix.length());
					line = line.trim();
				} else {
					// A nonzero offset indexes from the matching line, so i + offset must lie
					// inside the line Vector or elementAt throws.
					line = lines.elementAt(i + offset);
					line = line.trim();
				}
				
				return line;
			}
		}

		// An absent label yields an empty string rather than null.
		return "";
	}
	
	/**
	 * Stages the status after the current one without changing the record. It finds the current
	 * statusId in levels, picks the next index, fills the OrderActivity candidate fields and reads
	 * the form id tied to that status key. With a positive form id, the order form task is started
	 * without a result; otherwise an update broadcast is sent and the activity closes.
	 */
	public void manualStatusLater() {
		Logger.debug("ReadOrderActivity -- ManualStatusLater()");
		
		OrderItem currentRecord = order;
		OrderStore orderStore = OrderStore.getInstance();
		long currentStatusId = currentRecord.statusId;
		long orderFormId = 0;
		// Any exception here leaves orderFormId as it was, usually 0, which leads to the
		// broadcast-and-finish path.
		try {
			if ((currentRecord.tags != null) && (!currentRecord.tags.isEmpty())) {
				for (int i = 0; i < orderStore.levels.length; ++i) {
					if (currentStatusId == orderStore.levels[i]) {
						int j = i + 1;
						// skip statuses that do not match the order's selection; the last status has
						// no later one
						while (j >= orderStore.levels.length || !currentRecord.matchesSelection(j)) {
							j++;
							if (j >= orderStore.levels.length) {
								// No matching later status: returns with nothing pending and the
								// activity still open.
								return;
							}
						}
						OrderActivity.candidateStatus = orderStore.keys.elementAt(j);
						OrderActivity.candidateStatusId = orderStore.levels[j];
						// Status index j is removable when bit j of removableMask is set; j = 2 tests
						// the value 4.
						OrderActivity.candidatePurge = ((orderStore.removableMask & 1L << j) > 0L);
						OrderActivity.currentOrderId = order.orderId;
						
						orderStore.findById(order.orderId, true);
						orderFormId = orderStore.getValueByKey(order, orderStore.keys.elementAt(j));
						break;
					}
				}
			} else {
				for (int i = 0; i < orderStore.levels.length; ++i) {
					if (currentStatusId == orderStore.levels[i]) {

						// The last status wraps to the first: with three levels and the current at
						// index 2, newIndex is 0. The scan stops early only when newIndex is 0.
						int newIndex = i == orderStore.levels.length - 1 ? 0 : i + 1;

						OrderActivity.candidateStatus = orderStore.keys.elementAt(newIndex);
						OrderActivity.candidateStatusId = orderStore.levels[newIndex];
						
						OrderActivity.candidatePurge = ((orderStore.removableMask & 1L << newIndex) > 0L);						
						OrderActivity.currentOrderId = order.orderId;
						
						orderStore.findById(order.orderId, true);
						orderFormId = orderStore.getValueByKey(order, orderStore.keys.elementAt(newIndex));
						if (newIndex == 0) {
							break;
						}
					}
				}
			}
		} catch (Exception e) {

		}
		// Set on every path that reaches here, including when no level matched currentStatusId and
		// the form id stayed 0.
		OrderActivity.startTime = Utils.getCurrentSeconds();
		OrderActivity.pendingOrderSend = true;
			
		if (orderFormId > 0L) {
			try {
				Intent intent = TaskActivity.createOrderFormIntent(this, false, true, orderFormId);
				OrderActivity.taskLaunched = true;
				startActivity(intent);
			} catch (Exception e) {
				OrderActivity.taskLaunched = false;
				UiHelper.showException(this, e);
			}
		} else {
			BroadcastSender.sendActionBroadcast(this, "com.sollaren.mcomet.OrderActivity.ORDER_UPDATE");
			finish();
		}
	}

	/**
	 * Works out the next status the same way as manualStatusLater, but writes statusId, status and
	 * removable into the record itself, then sends and saves it before any form opens.
	 */
	public void manualStatusNow() {
		Logger.debug("ReadOrderActivity -- ManualStatusNow()");
		OrderItem currentRecord = order;
		OrderStore orderStore = OrderStore.getInstance();
		try {
			long currentStatusId = currentRecord.statusId;

			if ((currentRecord.tags != null) && (!currentRecord.tags.isEmpty())) {
				for (int i = 0; i < orderStore.levels.length; i++) {
					if (currentStatusId == orderStore.levels[i]) {
						int newIndex = i + 1;
						// skip statuses that do not match the order's selection; the last status has
						// no later one
						while (newIndex >= orderStore.levels.length || !currentRecord.matchesSelection(newIndex)) {
							newIndex++;
							if (newIndex >= orderStore.levels.length) {
								return;
							}
						}
						OrderActivity.candidateStatusId = orderStore.levels[newIndex];
						OrderActivity.currentOrderId = order.orderId;
						// The record is changed in place, so the sendOrderUpdate and save below
						// carry the new status.
						currentRecord.statusId = orderStore.levels[newIndex];
						currentRecord.status = orderStore.keys.elementAt(newIndex);
						currentRecord.removable = ((orderStore.removableMask & 1L << newIndex) > 0L);
						break;
					}
				}
			} else {
				for (int i = 0; i < orderStore.levels.length; ++i) {
					if (currentStatusId == orderStore.levels[i]) {
						int newIndex = i == orderStore.levels.length - 1 ? 0 : i + 1;
						OrderActivity.candidateStatusId = orderStore.levels[newIndex];
						OrderActivity.currentOrderId = order.orderId;
						currentRecord.status = orderStore.keys.elementAt(newIndex);
						currentRecord.statusId = orderStore.levels[newIndex];
						
						currentRecord.removable = ((1L << newIndex & orderStore.removableMask) > 0L);
						if (newIndex == 0) {
							break;
						}
					}
				}
			}
		} catch (Exception e) {

		}

		// dirty is set right before saveIfDirty so the changed record is included in this save.
		OrderActivity.sendOrderUpdate(this, currentRecord);
		orderStore.dirty = true;
		orderStore.saveIfDirty();

		// A positive form id opens the status form with request code 1, whose OK result closes
		// this screen in onActivityResult; otherwise the update is broadcast and the screen closes
		// now.
		long orderFormId = orderStore.getValueFor(order);
		if (orderFormId > 0L) {
			openForm(true, true);
		} else {
			BroadcastSender.sendActionBroadcast(this, "com.sollaren.mcomet.OrderActivity.ORDER_UPDATE");
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 1 comes from manualStatusNow and 2 from the form button. On RESULT_OK both
		// delete the selected orders in the store and broadcast an update, but only code 1 also
		// finishes; other codes or results do nothing.
		boolean orderManualNow = requestCode == 2 || requestCode == 1; 
		boolean orderManualLater = requestCode == 2 || requestCode == 1;
		if ((orderManualNow || orderManualLater) && resultCode == RESULT_OK) {
			OrderStore.getInstance().deleteSelected();
			BroadcastSender.sendActionBroadcast(this, "com.sollaren.mcomet.OrderActivity.ORDER_UPDATE");
			if (requestCode == 1)
				finish();
		}
	}


	/**
	 * Copies the order's own current status into the OrderActivity candidate fields, so the form
	 * keeps that status instead of staging a new one, then starts the status task for a result.
	 */
	private void openForm(boolean retained, boolean nowStatus) {
		
		if (order == null)  
			return;
		
		OrderActivity.candidateStatus = order.status;
		OrderActivity.candidateStatusId = order.statusId;
		OrderActivity.candidatePurge = order.removable;
		OrderActivity.currentOrderId = order.orderId;
		
		try {
			OrderStore.getInstance().findById(order.orderId, true);
			Intent intent = TaskActivity.createStatusIntent(this, retained, true);
			// nowStatus picks request code 1, otherwise 2, which decides in onActivityResult
			// whether this screen closes.
			startActivityForResult(intent, nowStatus ? 1 : 2);
		} catch (Exception e) {
			UiHelper.showException(this, e);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_one:
			Logger.debug("ReadOrderActivity -- Pressing next status button");
			// Setting value 1 applies the next status at once; any other value stages it and opens
			// its form.
			if (settings.getInt("use_order_status_mode") == 1) {
				manualStatusNow();
				break;
			}
			manualStatusLater();
			break;
		case R.id.button_two:
			Logger.debug("ReadOrderActivity -- showStatusDialog");
			OrderActivity.showStatusDialog(this, order);
			break;
		case R.id.button_three:
			Logger.debug("ReadOrderActivity -- Pressing form button");
			
			openForm(false, false);
			
			break;
		case R.id.button_four:
			if (order != null) 
				CameraLauncher.openMap(this, "", getLineValue(order, "LAT", 0), getLineValue(order, "LON", 0));
			break;
		case R.id.button_five:
			finish();
			break;
		default:
			break;
		}
	}
	
	private BroadcastReceiver orderUpdateReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
			// The reload is posted to handler with no delay, so it runs as a separate message
			// rather than inside onReceive.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					reloadOrder();
				}
			}, 0);
	    }
	};
	
}
