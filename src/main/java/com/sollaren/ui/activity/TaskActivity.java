/*
 * Fills in a form or a time or status record on screen and posts it to the server as XML, keeping
 * a local saved copy when needed. onCreate reads the extras packed by buildTaskIntent and
 * buildFormIntent, lays out the fields, and builds intents for child pages and for the
 * child-record form; their data sits in ChildTaskActivity.cache, keyed by page index, with -1 for
 * the child-record form. Sending runs SendFormTask, then sendTask, then sendTaskData, which builds
 * the tsk element and hands it to the HTTP poster; saving runs SaveFormTask, then saveFormRecord,
 * into FieldValueStore. onPause auto-saves and registers the form in LostFormTable, and onResume
 * clears that entry and drops auto-archived copies. Static fields such as currentTitle,
 * childPageIntents and isOrderStatusTask are shared between instances and with the static intent
 * builders.
 */
package com.sollaren.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet.BroadcastSender;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.component.FieldTag;
import com.sollaren.util.Logger;
import com.sollaren.util.Utils;
import com.sollaren.util.XmlBuilder;

import app.store.EmployeeStore;
import app.store.FieldSet;
import app.store.FieldSetStore;
import app.store.FieldValueStore;
import app.store.FormField;
import app.store.FormulaStore;
import app.store.LostFormTable;
import app.store.OrderStore;
import app.store.PageGroup;
import app.store.SavedRecord;
import app.store.SetupSettings;
import app.store.StoreRecord;
import app.store.TaskRecord;
import app.store.WorkerStatusStore;
import app.ui.UiHelper;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Implements View.OnClickListener for the two bottom buttons and for the image views routed
 * through onClick; the layout comes from the base class constructor argument.
 */
public class TaskActivity extends BaseFieldsActivity implements View.OnClickListener {
	/**
	 * Static, so every instance and the static builders share it: buildTaskIntent sets it to the
	 * title, and sendTaskData overwrites it with the status name or user name. It is also the form
	 * label used when no formName is given.
	 */
	private static String currentTitle = "";

	/**
	 * Static list with one intent per page after the first, built in onCreate; each intent's
	 * dataPageIndex extra keys ChildTaskActivity.cache for sending, saving and HTML output.
	 */
	protected static Vector<Intent> childPageIntents;
	/**
	 * Pages from index 1 onward of fieldSet.parts, handed to the base class by getChildFieldSets;
	 * stays null when the set has fewer than two parts.
	 */
	protected Vector<PageGroup> childFieldSets;
	ProgressDialog progressDialog;

	/**
	 * Created together in startAutoFormTimer and nulled together in cancelAutoFormTimer, which
	 * tests only the timer reference.
	 */
	private TaskActivity.AutoFormTimerTask autoFormTask = null;
	private Timer autoFormTimer = null;
	/**
	 * Set after validateAndSend finds every field empty and closes the screen; finishTask does not
	 * open the forms list while it is true.
	 */
	public boolean formAborted = false;
	/**
	 * Decides whether the auto-form timer restarts when the send dialog is cancelled, and is
	 * passed to sendTaskData as chkClockin.
	 */
	public boolean autoFormTimerEnabled = false;

	/**
	 * Launches the child-record form. onCreate creates it only when fieldNamesExtra is non-empty,
	 * and sendTask nulls it once its records are sent.
	 */
	private Intent childTaskIntent = null;
	private boolean isStatusSelection = false;
	/**
	 * Set true by both create*Intent builders for an order status form and cleared by
	 * buildTaskIntent for non-order launches. While true, the Cancel button is hidden and
	 * finishTask does not open the forms list.
	 */
	public static boolean isOrderStatusTask;
	/**
	 * Read in onBackPressed together with the use_order_status_mode setting to decide on the
	 * form-required dialog.
	 */
	public static boolean orderStatusRequired;
	/**
	 * Taken from the recType extra, 5 when absent; sendTask changes it to 12 for a status
	 * selection before posting.
	 */
	private int recordType;
	private boolean isOrderSelect = false;
	private boolean showSaveOption = false;
	private boolean cancelAllowed = false;
	/**
	 * True after an auto-save with pendingStore. While it is set, the next save replaces the
	 * earlier copy, and the Save and Discard paths clear LostFormTable.
	 */
	public boolean formStored = false;
	/**
	 * Set when onPageChanged launches a child page and reset in onPause.
	 */
	public boolean subFormOpen = false;

	public TaskActivity() {
		super(R.layout.task_activity);
	}

	/**
	 * Validates and posts the current record, then sends attached binary data and child data keyed
	 * to fieldSet.sortKey. It runs from SendFormTask off the UI thread, from validateAndSend on
	 * the timer thread and from the field-update receiver. Problems surface as exceptions whose
	 * message is shown to the user. With reopenAfter true the screen stays open and the stored
	 * copy is kept, so SendFormTask can save it afterwards.
	 */
	private void sendTask(boolean pendingStore, boolean reopenAfter, String formName) 
			throws Exception {
		int requiredFlags;

		// The required-field bits depend on the record type. A clock-in uses the low 16 bits, a
		// clock-out the bits above them, break and lunch records none, and all others the low 10
		// bits. With requiredFlags 0x00030005, a clock-in checks 0x0005 and a clock-out checks
		// 0x3.
		switch (recordType) {
		case 7:
			requiredFlags = fieldSet.requiredFlags & 0xffff;
			break;
		case 8:
			requiredFlags = fieldSet.requiredFlags >> 16;
			break;
		case 9:
		case 10:
		case 13:
		case 14:
			requiredFlags = 0;
			break;
		default:
			requiredFlags = fieldSet.requiredFlags & 0x3ff;
			break;
		}

		// Break and lunch records skip validation entirely, matching the zero mask chosen above.
		if (!(recordType == 9 || recordType == 10 || recordType == 13 ||
				recordType == 14))
			validateRequiredFields(requiredFlags, -1);

		// When an order screen launched this task with a send pending, the send is handed back:
		// ORDER_UPDATE is broadcast with fieldUpdatePending set, and nothing is posted from here.
		if (OrderActivity.taskLaunched && OrderActivity.pendingOrderSend
				&& !OrderActivity.formOnly) {
			OrderActivity.taskLaunched = false;
			OrderActivity.fieldUpdatePending = true;
			BroadcastSender.sendActionBroadcast(this,
					"com.sollaren.mcomet.OrderActivity.ORDER_UPDATE");
			return;
		}
		if (OrderActivity.useStatusMode) {
			BroadcastSender.sendActionBroadcast(this,
					"com.sollaren.mcomet.OrderActivity.ORDER_UPDATE");
		}

		// Cache -1 holds the records entered in the child-record form opened from the menu.
		final ChildTaskActivity.ChildTaskCache cache = ChildTaskActivity.cache.get(-1);
		// 0x8000: at least one child record is required
		if ((fieldSet.requiredFlags & 0x8000) == 0x8000
				&& fieldSet.fieldNamesExtra.size() > 0
				&& (childTaskIntent == null || cache == null
						|| cache.getRecords().size() == 0)) {
			throw new Exception(
					getString(R.string.one_ctask_req_error));
		}

		String username;
		
		// For any type but a plain form (5), the employee number is read from the field named by
		// emp_num_field. The trimmed text is tried first, then the selected choice if reading the
		// text throws; if both fail, employee_num_error is raised.
		if (recordType != 5) {
			final int empNumField = settings.getInt("emp_num_field");
			try {
				username = fieldViews[empNumField].getText().trim();
			} catch (Exception ex) {
				try {
					username = fieldViews[empNumField].getChoice(false);
				} catch (Exception ex1) {
					throw new Exception(getString(R.string.employee_num_error));
				}
			}
		} else {
			username = null;
		}
		
		// A status selection stores the chosen status and schedules a status check-in. It also
		// turns the record into type 12, which sendTaskData posts as a worker status update.
		if (isStatusSelection) {
			settings.updateLong("current_worker_status", SetupSettings.selectedStatusId);
			WorkerStatusStore.scheduleStatusCheckin();
			recordType = 12;
		}
		
		// A clock-in restarts timing: sortKey and groupKey become now and displayKey becomes zero.
		// Other records add the seconds since startTime to displayKey and set groupKey to now;
		// displayKey 120, startTime 1000 and now 1060 give 180.
		if (recordType == 7) {
			fieldSet.displayKey = 0;
			fieldSet.sortKey = Utils.getCurrentSeconds();
			fieldSet.groupKey = fieldSet.sortKey;
		} else {
			fieldSet.displayKey += (Utils.getCurrentSeconds() - fieldSet.startTime);
			fieldSet.groupKey = Utils.getCurrentSeconds();
		}
		
		sendTaskData(fieldSet, recordType, 
				fieldsToString(), true, username,
				isStatusSelection, isOrderSelect, autoFormTimerEnabled, fieldsToHtml(), formName);
			
		// The binary data, child records and page data sent below all reference fieldSet.sortKey,
		// so it must not change between here and the end.
		sendBinaryData(fieldSet.sortKey, reopenAfter);
		
		// Child-record form data goes out from cache -1. Once the intent is nulled, a later
		// saveFormRecord no longer copies cache -1.
		if (childTaskIntent != null) {
			ChildTaskActivity.sendChildRecords(-1, fieldSet.sortKey,
					settings.getInt("user_id"), fieldSet.fieldNamesExtra.size(), reopenAfter);
			childTaskIntent = null;
		}
		
		// Each child page's binary data is sent on its own; pages without a dataPageIndex extra or
		// without cached data are skipped.
		if (childPageIntents != null && childPageIntents.size() > 0) {
			for (int i = 0; i < childPageIntents.size(); i++) {
				Intent intent = childPageIntents.elementAt(i);
				int dataPageIndex = intent.getIntExtra("dataPageIndex", -1);
				if (dataPageIndex != -1) {
					Vector<StoreRecord> tmpData = null;
					final ChildTaskActivity.ChildTaskCache tmpCache = ChildTaskActivity.cache.get(dataPageIndex);
					if (tmpCache != null) 
						tmpData = tmpCache.getBinaryData();
					
					if (tmpData != null && tmpData.size() != 0) {
						BaseFieldsActivity.sendBinaryDataRecords(fieldSet.sortKey, 
								tmpData, settings.getInt("user_id"), reopenAfter);
					}
				}
			}
		}
		// A completed send deletes the stored copy and closes the screen; with reopenAfter, both
		// are left to the SaveFormTask that SendFormTask starts.
		if (!reopenAfter) {
			clearStoredForm();
			finishTask(true);
		}
	}
	
	/**
	 * Builds a tsk XML document and posts it through the HTTP poster service, with a description
	 * and a number chosen per kind in the branch at the end. It is static, so it can post records
	 * without a field set; the key is then the current time and displayKey is -1. Every call
	 * updates SetupSettings.lastTimeKey.
	 */
	public static void sendTaskData(FieldSet fieldSetRec, int recType, StringBuffer extraXml, boolean monitorChanges, 
			String username, boolean statusUpdate, boolean addOrderData, boolean chkClockin, String html, String formLabel) 
			throws Exception {
		SetupSettings prefsStore = SetupSettings
				.getInstance();

		final StringBuffer xml = new StringBuffer(XmlBuilder.HEADER);
		
		XmlBuilder.startTag(xml, "tsk"); 

		XmlBuilder.appendUser(xml,
				prefsStore.getInt("user_id"));

		int sortKey;
		int groupKey;
		int displayKey;
		
		if (fieldSetRec == null) {
			sortKey = Utils.getCurrentSeconds();
			displayKey = -1;
			groupKey = sortKey;
		} else {
			sortKey = fieldSetRec.sortKey;
			groupKey = fieldSetRec.groupKey;
			displayKey = fieldSetRec.displayKey;
		}
		
		// Without a field set, or when chkClockin is set, the key is pushed past the last one
		// handed out so keys stay strictly increasing. With lastTimeKey 1000 and sortKey 1000,
		// sortKey becomes 1001 and a lower groupKey is raised to 1001.
		if (fieldSetRec == null || chkClockin) {
			if (sortKey <= SetupSettings.lastTimeKey) {
				sortKey = SetupSettings.lastTimeKey + 1;
				if (sortKey > groupKey)
					groupKey = sortKey;
			}
		}

		// Stored on every call, so the next call without a field set, or with chkClockin, starts
		// above this key.
		SetupSettings.lastTimeKey = sortKey;

		// rt is written for every type except plain forms (5). Status (12) and landmark (11)
		// records skip the employee update. Other types record the event for username under the
		// timezone-adjusted key, and with monitorChanges they also reload and save the employee
		// store.
		if (recType == 12 || recType == 11) {
			XmlBuilder.appendInt(xml, "rt", recType);
		} else {
			if (recType != 5) {
				XmlBuilder.appendInt(xml, "rt", recType);
				EmployeeStore employeeStore = EmployeeStore.getInstance();
				employeeStore.setRecord(username, recType,
						Utils.addTimezoneOffset(sortKey));
				if (monitorChanges) {
					employeeStore.getAllRecords();
					employeeStore.saveIfDirty();
				}
			}
		}
		
		XmlBuilder.appendInt(xml, "st", sortKey);

		// A status update sends the task set id from WorkerStatusStore as ti and omits sp and du.
		// Other records send the field set's taskId, or -1 without a field set.
		if (statusUpdate)
			XmlBuilder.appendLong(xml, "ti", WorkerStatusStore.getCurrentStatusTaskSetId());
		else
			XmlBuilder.appendLong(xml, "ti",
					fieldSetRec == null ? -1L : fieldSetRec.taskId);

		if (!statusUpdate) {
			XmlBuilder.appendInt(xml, "sp", groupKey);
			XmlBuilder.appendInt(xml, "du", displayKey);
		}
		// For status updates, si carries the current worker status. Otherwise, for a plain form
		// with addOrderData and the oed setting equal to 1, the current order id and candidate
		// status go out as oi and si.
		if (WorkerStatusStore.hasStatuses && statusUpdate) {
			XmlBuilder.appendLong(xml, "si",
					prefsStore.getLong("current_worker_status"));
		} else if (prefsStore.getInt("oed") == 1 &&
					recType == 5 &&
					addOrderData) {
				XmlBuilder.appendLong(xml, "oi",
						OrderActivity.currentOrderId);
				XmlBuilder.appendLong(xml, "si",
						OrderActivity.candidateStatusId);
		}

		if (extraXml != null)
			xml.append(extraXml);
		
		XmlBuilder.endTag(xml, "tsk"); 
		
		// A position fix is requested before posting; a missing position service is only logged.
		try {
			MainApp.getPositionManagerService().forceGetPos();
		} catch (Exception ex) {
			Logger.log("sendTaskEx: MainApp.getPositionManagerService().forceGetPos(); == null");
		}
		
		// Each kind passes its own description and number to postFull. Status updates use the
		// status name and 4, landmarks 5, other non-form types "Supervisor: #" with the user name,
		// the label and 6, and plain forms formLabel or currentTitle with 3. The statusUpdate test
		// wins over recType.
		if (statusUpdate) {
			currentTitle = WorkerStatusStore.findStatus(prefsStore.getLong("current_worker_status")).name;
			MainApp.getHttpPosterService().postFull(
				MainApp.getServerUrl(),
				xml.toString(), false, null, "Worker Status Update: " + currentTitle, 4,
				html);
		} else if (recType == 11) {
			MainApp.getHttpPosterService().postFull(
					MainApp.getServerUrl(),
					xml.toString(), false, null, "Landmark: Created", 5,
					html);
		} else if (recType != 5) {
			currentTitle = username;
			String statusLabel;
			switch (recType) {
			case 7:
				statusLabel = "Clocked In";
				break;
			case 8:
				statusLabel = "Clocked Out";
				break;
			case 9:
				statusLabel = "On Break";
				break;
			case 10:
				statusLabel = "Off Break";
				break;
			case 13:
				statusLabel = "On Lunch";
				break;
			case 14:
				statusLabel = "Off Lunch";
				break;
			default:
				statusLabel = "";
				break;
			}
			MainApp.getHttpPosterService().postFull(
					MainApp.getServerUrl(),
					xml.toString(), false, null, "Supervisor: #" + currentTitle + " " + statusLabel, 
					6,
					html);
		} else {
			MainApp.getHttpPosterService().postFull(
					MainApp.getServerUrl(),
					xml.toString(), false, null, "Form: " + (formLabel != null ? formLabel : currentTitle), 3,
					html);
		}
	}

	/**
	 * Starts a fresh record: sortKey and startTime become now, displayKey becomes zero and status
	 * flag 2 is set (clearFieldSets clears it again). It also resets visited and changed marks,
	 * clears the first field and makes the first field's tag the active one.
	 */
	private void initNewTask() {
		SetupSettings.activeFieldTag = (FieldTag) fieldViews[0].getTag();

		fieldSet.sortKey = Utils.getCurrentSeconds();
		fieldSet.displayKey = 0;
		fieldSet.startTime = Utils.getCurrentSeconds();

		settings.setStatusFlag(2);
		clearFieldTags(); 
		fieldViews[0].clearValue(0);
	}
	
	/**
	 * Sums the binary-data entries cached for every child page. A page without a cache adds
	 * nothing, a missing dataPageIndex extra reads as page 0, and the result is 0 when no child
	 * pages were set up.
	 */
	public static int countChildRecords() {
		int totalCount = 0;
		
		if (childPageIntents != null) {
			for (int i = 0; i < childPageIntents.size(); i++) {
				Intent intent = childPageIntents.elementAt(i);
				int dataPageIndex = intent.getIntExtra("dataPageIndex", 0);
			
				final ChildTaskActivity.ChildTaskCache tmpCache = 
						ChildTaskActivity.cache.get(dataPageIndex); 
				if (tmpCache != null) {
					for (int j = 0; j < tmpCache.getBinaryData().size(); j++)
						totalCount++;
				}
			} 
		}
		return totalCount;
	}
	
	/**
	 * Packs the launch options into extras that onCreate reads back. It also sets the static
	 * currentTitle and clears isOrderStatusTask for non-order launches, so calling it changes
	 * state shared with any open instance.
	 */
	public static Intent buildTaskIntent(Context context,
			String title, long fieldSetId, boolean noCancelIfReqFld, int recType,
			boolean isStatusSelection, boolean isOrderSelect, boolean showSaveOption, long timestamp, boolean isNewTask) {
		currentTitle = title;
		if (!isOrderSelect)
			isOrderStatusTask = false;

		Intent taskIntent = new Intent(context, TaskActivity.class);
		taskIntent.putExtra("title", title);
		taskIntent.putExtra("fieldSetId", fieldSetId);
		taskIntent.putExtra("noCancelIfReqFld", noCancelIfReqFld);
		taskIntent.putExtra("recType", recType);
		taskIntent.putExtra("statusSelection", isStatusSelection);
		taskIntent.putExtra("orderSelect", isOrderSelect);
		taskIntent.putExtra("showSave", showSaveOption);
		taskIntent.putExtra("timestamp", timestamp);
		taskIntent.putExtra("isNewTask", isNewTask);
		return taskIntent;
	}

	/**
	 * Same as buildTaskIntent with record type 5, the plain form type that sendTaskData posts as
	 * "Form: ...".
	 */
	public static Intent buildFormIntent(Context context,
			String title, long fieldSetId, boolean noCancelIfReqFld,
			boolean isStatusSelection, boolean isOrderSelect, long timestamp, 
			boolean isNewTask, boolean showSaveOption) {

		return buildTaskIntent(context, title, fieldSetId,
				noCancelIfReqFld, 5, isStatusSelection, isOrderSelect, showSaveOption, timestamp, isNewTask);
	}
	
	/**
	 * The timer is cancelled first so it cannot send while the dialog is open. With no unsaved
	 * fields and no pending child changes, the screen simply closes. The list holds four items
	 * with the save option (Send, Save, Discard, Cancel) and three without it (Send, Discard,
	 * Cancel), so the same index means different actions in the two layouts.
	 */
	private void showSendDialog() {
		cancelAutoFormTimer();
		
		if (hasUnsavedData() || !ChildTaskActivity.hasNoPendingChanges()) {

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.send_form);
			
			String[] items;
			
			if (showSaveOption) {
				items = new String[]{
						getString(R.string.send),
						getString(R.string.save),
						getString(R.string.discard),
						getString(R.string.cancel)};
			} else {
				items = new String[]{
						getString(R.string.send),
						getString(R.string.discard),
						getString(R.string.cancel)};
			}
			ArrayAdapter<String> dialogAdapter = new ArrayAdapter<>(this,
					R.layout.list_row, R.id.name, items);
			dialog.setAdapter(dialogAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						new TaskActivity.SendFormTask().execute(new FormTaskParams(false, null, false));
						break;
					// With the save option, index 1 is Save. Without it, index 1 is Discard, which
					// deletes this form's and the child forms' binary files and resets the pending
					// order state before closing.
					case 1:
						if (formStored) {
							LostFormTable.getInstance()
							.clear();
						}
						SetupSettings.selectedStatusId = settings.getLong("current_worker_status");
						if (showSaveOption) {
							if (settings.getInt("save_as") == 1)
								showSaveAsDialog(false);
							else
								new TaskActivity.SaveFormTask().execute(new FormTaskParams(false, taskTitle, false));
						} else {
							BaseFieldsActivity.deleteBinaryFiles(TaskActivity.this.binaryDataRecs);
							ChildTaskActivity.deleteAllBinaryFiles();
							OrderActivity.taskLaunched = false;
							OrderActivity.currentOrderId = -1L;
							OrderActivity.pendingOrderSend = false;
							finishTask(false);
						}
						break;
					// With the save option, index 2 is Discard, and binary files are deleted only
					// for an editable form. Without it, index 2 is Cancel, which restarts the
					// timer when enabled.
					case 2:
						if (showSaveOption) {
							if (formStored) {
								LostFormTable.getInstance()
								.clear();
							}
							if (editable) {
								BaseFieldsActivity.deleteBinaryFiles(TaskActivity.this.binaryDataRecs);
								ChildTaskActivity.deleteAllBinaryFiles();
							}
							finishTask(false);
						} else {
							if (autoFormTimerEnabled)
								startAutoFormTimer();
						}
						break;
					// Index 3 exists only with the save option and is Cancel.
					case 3:
						if (autoFormTimerEnabled)
							startAutoFormTimer();
						break;

					}
				}
			});
			dialog.show();
			return;
		}

		OrderActivity.taskLaunched = false;
		finishTask(false);
	}


	/**
	 * Records the focused field's tag as active before launching the child-record form with
	 * request code 0. Only menu item 2 reaches it, and that item is added under the same condition
	 * as onCreate's creation of childTaskIntent.
	 */
	private void openChildTask() {
		LinearLayout currentField = getCurrentField();
		if (currentField != null)
			SetupSettings.activeFieldTag = (FieldTag) currentField
					.getTag();

		startActivityForResult(childTaskIntent, 0);
	}

	/**
	 * Releases per-form state: status flag 2, the child caches, the page tags of every page after
	 * the first, and MainApp.emailContacts. A page whose pageTags is already null throws inside
	 * the try and is skipped, so a second call still goes through.
	 */
	private void clearFieldSets() {
		settings.clearStatusFlag(2);
		ChildTaskActivity.clearCache();
		if (fieldSet.parts != null && fieldSet.parts.size() > 1) {
			for (int i = 1; i < fieldSet.parts.size(); i++) {
				PageGroup fieldsRec = (PageGroup) fieldSet.parts.elementAt(i);
				try {
					fieldsRec.pageTags.removeAllElements();
					fieldsRec.pageTags = null;
				} catch (Exception ex) {
				}
			}
		}
		MainApp.emailContacts = null;
	}

	/**
	 * Closes the screen with RESULT_OK after dismissing the progress dialog and clearing form
	 * state. With clear false, it then opens the status screen for a status selection. Otherwise
	 * it opens the forms list when more than one set is visible and the record is not an order
	 * form, not aborted, and not a clock or break type.
	 */
	private void finishTask(boolean clear) {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		clearFieldSets();
		setResult(RESULT_OK);
		finish();
		if (isStatusSelection && !clear) {
			startActivity(new Intent(this, WorkerStatusActivity.class));
		} else if (!clear && !isOrderSelect && !isOrderStatusTask && !formAborted) {
			if (FieldSetStore.getInstance().getVisibleSets(editable).size() > 1) {
				if (recordType != 9 && recordType != 10 && 
						recordType != 13 && recordType != 14 
						&& recordType != 7 && recordType != 8)
					MainApp.getInstance().openForms(this, false);
			}
		}
	}

	/**
	 * Picks the field set for a status change. For an order status it is the set whose id is the
	 * selected order's value; otherwise it is the set stored under -2L. A missing set raises the
	 * matching error message. The result is a new form with no timestamp, and it offers the save
	 * option only outside order status.
	 */
	public static Intent createStatusIntent(Context context, 
			boolean noCancelIfReqFld, boolean isOrderStatus) throws Exception {
		String title;
		
		FieldSet fieldSetRec;
		if (isOrderStatus) {
			isOrderStatusTask = true;
			fieldSetRec = FieldSetStore.getInstance()
					.findById(OrderStore.getInstance().getSelectedValue());
			if (fieldSetRec == null)
				throw new Exception(MainApp.getAppContext().getString(R.string.no_form_order_status));
			title = MainApp.getAppContext().getString(R.string.form_for_order)
					+ OrderStore.getInstance().getSelected().orderNumber;
		} else {
			fieldSetRec = FieldSetStore.getInstance().findById(-2L);
			if (fieldSetRec == null)
				throw new Exception(MainApp.getAppContext().getString(R.string.no_default_form));
			title = fieldSetRec.name;
		}
		
		return buildFormIntent(context, title, fieldSetRec.taskId,
				noCancelIfReqFld, false, isOrderStatus, -1L, true, !isOrderStatus);
	}
	
	/**
	 * Same as createStatusIntent, except that the order-status set is looked up by the given
	 * fieldSetId instead of the selected order's value.
	 */
	public static Intent createOrderFormIntent(Context context, 
			boolean noCancelIfReqFld, boolean isOrderStatus, long fieldSetId) throws Exception {
		String title;
		
		FieldSet fieldSetRec;
		if (isOrderStatus) {
			isOrderStatusTask = true;
			fieldSetRec = FieldSetStore.getInstance()
					.findById(fieldSetId);
			if (fieldSetRec == null)
				throw new Exception(MainApp.getAppContext().getString(R.string.no_form_order_status));
			title = MainApp.getAppContext().getString(R.string.form_for_order)
					+ OrderStore.getInstance().getSelected().orderNumber;
		} else {
			fieldSetRec = FieldSetStore.getInstance().findById(-2L);
			if (fieldSetRec == null)
				throw new Exception(MainApp.getAppContext().getString(R.string.no_default_form));
			title = fieldSetRec.name;
		}
		
		return buildFormIntent(context, title, fieldSetRec.taskId,
				noCancelIfReqFld, false, isOrderStatus, -1L, true, !isOrderStatus);
	}

	/**
	 * The auto-form timer calls this with clear false. If every choice field sits at index 0 or
	 * below, every text field is blank and there is no binary data, nothing is sent: an alert
	 * plays and the screen closes. With clear true, the record is sent, the fields are reset for a
	 * new record and the timer is restarted.
	 */
	private void validateAndSend(boolean clear) throws Exception {
		if (!clear) {
			boolean fieldsEmpty = true;
			for (int i = 0; i < fieldViews.length; i++) {
				FieldTag tag = (FieldTag) fieldViews[i].getTag();
				if (tag.isChoice) {
					if (fieldViews[i].getSelectedIndex() > 0) {
						fieldsEmpty = false;
						break;
					}
				} else if (fieldViews[i].getText().trim().length() > 0) {
					fieldsEmpty = false;
					break;
				}
			}
			if (fieldsEmpty && binaryDataRecs.isEmpty()) {
				UiHelper.playAlertSound();
				clearFieldSets();
				finishTask(false);
				formAborted = true;
				return;
			}
		}
		
		sendTask(clear, false, null);
		if (clear) {
			resetFields();

			initNewTask();
			startAutoFormTimer();
		} else
			UiHelper.playAlertSound();
	}
	
	/**
	 * Runs sendTask off the UI thread behind a progress dialog and turns any exception into a
	 * message string, where null means success. After a successful send with reopenAfter, it
	 * starts a SaveFormTask with pendingStore false, which saves the copy and then closes the
	 * screen.
	 */
	private class SendFormTask extends AsyncTask<FormTaskParams, Void, String> {
		boolean reopenAfter;
		String formName;
		
        @Override
        protected String doInBackground(FormTaskParams... formTaskParam) {
        	reopenAfter = formTaskParam[0].reopenAfter;
        	formName = formTaskParam[0].formName;
        	String rc = null;
            try {
            	sendTask(false, reopenAfter, formName);
            } catch (Exception e){
                rc = e.getMessage();
                // A blank message falls back to the exception's toString, and the message "no
                // error" counts as success.
                if (rc == null || rc.length() == 0) {
                	rc = e.toString();
                	return rc;
                }
                if (rc.equals("no error"))
                	return null;
            }
            return rc;
        }
        
        @Override
        protected void onPostExecute(String rc) {
        	if (!isFinishing() && progressDialog != null && progressDialog.isShowing())
        		progressDialog.dismiss();
        	
        	if (rc != null) {
        		// The message "auto capture error" is not shown to the user; every other message
        		// is.
        		if (!rc.equals("auto capture error"))
        			UiHelper.showErrorMessage(TaskActivity.this, rc);
        	} else if (reopenAfter) {
        		new TaskActivity.SaveFormTask().execute(new FormTaskParams(reopenAfter, formName, false));
        	}
        }
        
        @Override
        protected void onPreExecute() {
           	if (!isFinishing())
           		progressDialog = ProgressDialog.show(TaskActivity.this, null, "Sending form");
           	// The fields are reset here before doInBackground reads the new values from its
           	// parameter.
           	reopenAfter = false;
           	formName = null;
        }    
    }
	
	/**
	 * Saves the record in the background. With pendingStore (the onPause auto-save) the screen
	 * stays open; otherwise it closes once saving is done.
	 */
	private class SaveFormTask extends AsyncTask<FormTaskParams, Void, Void> {
    	boolean keepOpen = false;
		
        @Override
        protected Void doInBackground(FormTaskParams... formTaskParams) {
        	keepOpen = formTaskParams[0].pendingStore;
            saveFormRecord(formTaskParams[0]);
            return null;
        }
        
        @Override
        protected void onPostExecute(Void param) {
        	if (!keepOpen)
        		finishTask(false);
        }
    }
	
	/**
	 * reopenAfter keeps the screen open after a send and marks the saved copy active. formName
	 * overrides the saved name. pendingStore marks an auto-save that is also registered in
	 * LostFormTable.
	 */
	private class FormTaskParams {
    	private boolean reopenAfter;
    	private String formName;
    	private boolean pendingStore;
    	
    	private FormTaskParams (boolean reopenAfter, String formName, boolean pendingStore) {
    		this.reopenAfter = reopenAfter;
    		this.formName = formName;
    		this.pendingStore = pendingStore;
    	}
    }

	/**
	 * Neither OK nor cancelling does anything beyond dismissing the dialog; it only informs the
	 * user.
	 */
	private void showFormRequiredDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setTitle("Form must be completed");
		dialog.setMessage("The status change has been sent and the form is required.  Please complete and send the form before exiting this screen.");
		dialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
					}
				});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener () {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.show();
	}
	
	/**
	 * Resets visited and changed on every field tag; fields without a tag are skipped.
	 */
	private void clearFieldTags() {
		for (int i = 0; i < fieldViews.length; i++) {
			FieldTag tag = (FieldTag) fieldViews[i].getTag();
			if (tag != null) {
				tag.visited = false;
				tag.changed = false;
				fieldViews[i].setTag(tag);
			}
		}
	}
	
	/**
	 * Asks for a name, prefilled from taskTitle or the field set name; a blank name shows a toast
	 * and nothing is saved. With clear true, the form is sent and then saved under that name;
	 * otherwise it is only saved. Back and outside touches cannot dismiss the dialog.
	 */
	private void showSaveAsDialog(final boolean clear) {
		final LayoutInflater factory = (LayoutInflater) this
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View textEntryView = factory.inflate(
				R.layout.custom_save_as_dialog,
				(ViewGroup) findViewById(R.id.layout_root));

		final EditText archiveName = (EditText) textEntryView
				.findViewById(R.id.archive_name);

		if (taskTitle != null)
			archiveName.setText(taskTitle);
		else
			archiveName.setText(fieldSet.name);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Save As:");
		dialog.setView(textEntryView);
		dialog.setPositiveButton(R.string.save, 
				new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (archiveName.getText().toString().trim().length() > 0) {
							if (clear) 
								new SendFormTask().execute(new FormTaskParams(clear, archiveName.getText().toString(), false));
							else 
								new SaveFormTask().execute(new FormTaskParams(clear, archiveName.getText().toString(), false));
						} else {
							Toast.makeText(TaskActivity.this, "Please enter a valid form name", Toast.LENGTH_SHORT).show();
						}
					}
		});
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		dialog.setCancelable(false);
		AlertDialog archiveDialog = dialog.create();
		archiveDialog.show();
	}
    
	
	/**
	 * Builds a SavedRecord from the current field values, child data and formulas, appends it to
	 * FieldValueStore and marks the field set read-only. The record is keyed by fieldSet.sortKey,
	 * which is also kept in timestamp for onResume. SaveFormTask runs it on a background thread.
	 */
	private void saveFormRecord(FormTaskParams formTaskParams) {

		fieldSet.readOnly = true;
		
		SavedRecord autoFormRec = new SavedRecord();

		if (formTaskParams.formName == null)
			autoFormRec.name = fieldSet.name;
		else
			autoFormRec.name = formTaskParams.formName;

		autoFormRec.active = formTaskParams.reopenAfter;
		timestamp = autoFormRec.archiveId = fieldSet.sortKey;	
		autoFormRec.secondsOpen += Utils.getCurrentSeconds() - fieldSet.startTime;
		autoFormRec.formId = fieldSet.taskId;

		if (binaryDataRecs.size() > 0)
			autoFormRec.binaryData = binaryDataRecs;

		// Values are taken over the first page's formulas when the set has pages, and over
		// fieldNames otherwise.
		int size = fieldSet.parts == null ? fieldSet.fieldNames.size()
				: ((PageGroup) fieldSet.parts.elementAt(0)).formulas.size(); 

		int pos = 0;
		// pos indexes fieldViews while i indexes names. Without pages, an empty name has no view:
		// it stores "" and pos stays put. With names A, "" and B, the values are A, "" and B, read
		// from views 0 and 1. Labels and repeat groups store nothing, so the value list can be
		// shorter than size.
		for (int i = 0; i < size; i++, pos++) {

			if (!(fieldSet.parts != null || ((String) fieldSet.fieldNames.elementAt(i)).length() != 0)) {
				pos--;
				autoFormRec.values.addElement("");
				continue;
			}
			FieldTag tag = (FieldTag) fieldViews[pos].getTag();
			if (tag.isChoice)
				autoFormRec.values
				.addElement(fieldViews[pos]
						.getChoiceList(true));
			
			else if (tag.isCheckboxes)
				autoFormRec.values.addElement(fieldViews[pos]
						.getCheckedChoices(true));
			
			else if (tag.isRadio) {
				autoFormRec.values.addElement(fieldViews[pos]
						.getRadioValue(true));
			} else if (tag.isLabel || tag.isRepeatGroup)
				continue;
			else if (tag.isDate)
				autoFormRec.values.addElement(new Long(fieldViews[pos]
						.getDateLong()));			
			
			else if (tag.isMaskedField)
				autoFormRec.values.addElement(fieldViews[pos]
						.getMaskedValue());
			
			else
				autoFormRec.values.addElement(fieldViews[pos].getText());
		}

		if (childTaskIntent != null) {
			final ChildTaskActivity.ChildTaskCache cache = ChildTaskActivity.cache.get(-1);
			if (cache != null) {
				autoFormRec.childBinaryData = cache.getBinaryData();
				autoFormRec.childRecords = cache.getRecords();
			}
		}
		
		// One entry is added per child page, empty when the page has no cache. This keeps repeatGroups
		// and repeatCells index-aligned with parts 1 onward, and onCreate reads them back by i - 1.
		if (childPageIntents != null) {
			for (int i = 0; i < childPageIntents.size(); i++) {
				Intent intent = childPageIntents.elementAt(i);
				int dataPageIndex = intent.getIntExtra("dataPageIndex", 0);
				
				final ChildTaskActivity.ChildTaskCache tmpCache = ChildTaskActivity.cache
						.get(dataPageIndex);
				if (tmpCache != null) {
					autoFormRec.repeatGroups.addElement(tmpCache.getRecords());
					autoFormRec.repeatCells.addElement(tmpCache
							.getBinaryData());
				} else {
					autoFormRec.repeatGroups.addElement(new Vector<>());
					autoFormRec.repeatCells.addElement(new Vector<>());
				}
			}
		}
		
		// An earlier copy under the same key is replaced. Its time carries over, so secondsOpen
		// becomes the old total plus the time since startTime.
		if (!editable || formStored) {
			if (formStored) {
				formStored = false;
			}
			
			SavedRecord existingRec = FieldValueStore.findByArchiveId(autoFormRec.archiveId);

			if (existingRec != null) {
				autoFormRec.secondsOpen = existingRec.secondsOpen + (Utils.getCurrentSeconds() - fieldSet.startTime);
				FieldValueStore.deleteByArchiveId(autoFormRec.archiveId, false);
				LostFormTable.getInstance().clear();
			}
		}
		
		// An auto-save is registered in LostFormTable together with the pending order and status
		// context. The kind is 2 for an order selection, 1 for a status selection and 0 otherwise,
		// and the status id is kept only for a status selection. formOnly is then reset.
		if (formTaskParams.pendingStore) {
			formStored = true;
			
			LostFormTable.getInstance().insert(autoFormRec.archiveId, 
					fieldSet.taskId, OrderActivity.candidateStatus, 
					OrderActivity.candidateStatusId, OrderActivity.candidatePurge,
					OrderActivity.currentOrderId, isOrderSelect ? OrderActivity.currentOrder.orderId : 0L, 
					OrderActivity.formOnly, isOrderSelect ? 2 : isStatusSelection ? 1 : 0, 
					isStatusSelection ? SetupSettings.selectedStatusId : 0L);
			OrderActivity.formOnly = false;
		}

		autoFormRec.fieldSet = fieldSet;
		
		// A new task stores copies of the global formula tables; Vector and Hashtable clone are
		// shallow, so the elements stay shared. An existing record keeps the tables it was loaded
		// with.
		if (isNewTask) {
			autoFormRec.formulas = (Vector) FormulaStore.getInstance().formulas.clone();
			autoFormRec.formulasById = (Hashtable) FormulaStore.getInstance().formulasById.clone();
		} else {
			autoFormRec.formulas = this.fieldSetValue.formulas;
			autoFormRec.formulasById = this.fieldSetValue.formulasById;
		}
		// The record goes into the shared list, and both stores then refresh their counts.
		FieldValueStore.fieldValues
				.addElement(autoFormRec);
		FieldValueStore.getInstance().updateRecordCount();
		FieldSetStore.getInstance().updateCount();
	}


	/**
	 * Schedules a one-shot AutoFormTimerTask after auto_form_timeout seconds; 30 gives 30000 ms,
	 * and a timeout of 0 or less schedules nothing. The task runs on the Timer's own thread.
	 */
	public void startAutoFormTimer() {
		int timeout = settings.getInt("auto_form_timeout");
		if (timeout > 0) {
			autoFormTask = new TaskActivity.AutoFormTimerTask();
			autoFormTimer = new Timer();
			autoFormTimer.schedule(autoFormTask, timeout * 1000);
		}
	}

	/**
	 * Returns true when a timer existed and was stopped. Both references are cleared, so a later
	 * start builds new ones.
	 */
	public boolean cancelAutoFormTimer() {
		if (autoFormTimer != null) {
			autoFormTask.cancel();
			autoFormTimer.cancel();
			autoFormTask = null;
			autoFormTimer = null;
			return true;
		}
		return false;
	}

	/**
	 * Launches every child page intent whose dataPageIndex equals the new page and sets
	 * subFormOpen. Failures are only logged, including a null childPageIntents for a set without
	 * pages.
	 */
	@Override
	public void onPageChanged(int pageIndex) {
		try {
			for (int i = 0; i < childPageIntents.size(); i++) {
				Intent intent = childPageIntents.elementAt(i);
				if (intent.getIntExtra("dataPageIndex", -1) == pageIndex) {
					subFormOpen = true;
					startActivityForResult(intent, 0);
				}
			}
		} catch (Exception ex) {
			Logger.log("Failed to display a sub form");
		}
	}
	
	/**
	 * Writes an rf element holding one indexed cp element per cached record of the child page that
	 * matches pageIndex, each serialized against that page's definition. A page with no records
	 * leaves rf empty. A record that fails to serialize is logged, and its cp stays empty. The
	 * loop stops after the first matching page that has records.
	 */
	@Override
	protected void appendExtra(StringBuffer xml, int pageIndex) {	
		XmlBuilder.startTag(xml, "rf"); 
		for (int i = 0; i < childPageIntents.size(); i++) {
			Intent intent = childPageIntents.elementAt(i);
			int dataPageIndex = intent.getIntExtra("dataPageIndex", -1);
			if (dataPageIndex == pageIndex) {
				
				final ChildTaskActivity.ChildTaskCache cache = ChildTaskActivity.cache.get(dataPageIndex);
				Vector<TaskRecord> records = null;
				if (cache != null) 
					records = cache.getRecords();

				if (records == null || records.size() == 0)
					continue;
				
				for (int j = 0; j < records.size(); j++) { 
					XmlBuilder.startIndexedTag(xml, "cp", j);
					try {
						records.elementAt(j).toXml(xml, 
								fieldSet.findPart(dataPageIndex));
					} catch (Exception ex) {
						Logger.log("Error in TaskActivity.appendFieldData():" + Utils.getErrorMessage(ex));
					}
					XmlBuilder.endIndexedTag(xml, "cp");
				}
				break;
			}
		}
		XmlBuilder.endTag(xml, "rf");
	}

	/**
	 * Builds the HTML counterpart: a nested table with a "Record (n/total)" header row per record,
	 * such as "Record (2/3)". Each header is followed by the record's rows, rendered with its page
	 * definition and with the page's binary data passed through filterByTask along with the record
	 * index. Unlike appendExtra, it does not stop at the first matching page.
	 */
	@Override
	protected String getExtraHtml(int pageIndex) {
		final StringBuilder html = new StringBuilder();
		for (int i = 0; i < childPageIntents.size(); i++) {
			Intent intent = childPageIntents.elementAt(i);
			int dataPageIndex = intent.getIntExtra("dataPageIndex", -1);
			if (dataPageIndex == pageIndex) {
				
				final ChildTaskActivity.ChildTaskCache cache = ChildTaskActivity.cache.get(dataPageIndex);
				Vector<TaskRecord> records = null;
				if (cache != null) 
					records = cache.getRecords();

				if (records == null || records.size() == 0)
					continue;
				html.append("<tr><td colspan='2'><table align='center' border='1' " +
						"cellspacing='0' width='80%'>");
				for (int j = 0; j < records.size(); j++) {
					html.append("<tr bgcolor='#b0c4d1'><td align='center' colspan='2'>" +
						    "<font size='4'><b>Record (" + (j + 1) + "/" + records.size() + 
						    ")</b></font></td></tr>");
					html.append(records.elementAt(j).toHtml(
							fieldSet.findPart(dataPageIndex),
							filterByTask(cache.getBinaryData(), 
									j)));
				}
				html.append("</table></td></tr>");
			}
		}
		return html.toString();
	}

	/**
	 * Back never closes the screen directly, since super is not called. An order form with a
	 * required status shows the form-required dialog, and the send dialog appears only when
	 * cancelling is allowed.
	 */
	@Override
	public void onBackPressed() {
		if (isOrderSelect) {
			if (orderStatusRequired &&
				settings.getInt("use_order_status_mode") == 1)
				showFormRequiredDialog();
		}
		if (cancelAllowed) {
			showSendDialog();
		}
	}

	/**
	 * Each click increments imageDialogState, and a click acts only while the result is below 2.
	 * The two buttons reset it to 0: Send starts a SendFormTask and Cancel opens the send dialog.
	 * Any other view goes to showImage and leaves the counter raised.
	 */
	@Override
	public void onClick(View v) {
		imageDialogState++;
		if (imageDialogState < 2) {
			if (v.getId() == R.id.button_one) {
				imageDialogState = 0;
				new TaskActivity.SendFormTask().execute(new FormTaskParams(false, taskTitle, false));
			} else if (v.getId() == R.id.button_two) {
				imageDialogState = 0;
				showSendDialog();
			} else
				showImage(v);
		}
	}

	/**
	 * Quits at once when first setup has not completed or no field set is loaded. Otherwise it
	 * reads the launch extras, builds the fields with the record type's required mask, labels the
	 * buttons and sets up timing. It then rebuilds child page and child-record intents from any
	 * saved copy, works out whether cancelling is allowed, registers the field-update receiver and
	 * requests a position refresh a second later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log("TaskActivity.onCreate()");
		Logger.log("TaskActivity.onCreate(): MainApp.firstSetupCompleted = " +
				MainApp.firstSetupCompleted);
		if (!MainApp.firstSetupCompleted) {
			Logger.log("TaskActivity.onCreate(): !MainApp.firstSetupCompleted finishing TaskActivity");
			finish();
			return;
		}
		final Intent intent = getIntent();

		// "timestamp" picks the saved record to load. "isNewTask" defaults to false here but to
		// true for newTask below, so a missing extra makes the form non-editable yet still resets
		// sortKey.
		fieldSetValueId = intent.getLongExtra("timestamp", 0);
		editable = intent.getBooleanExtra("isNewTask", false);
		isStatusSelection = intent.getBooleanExtra("statusSelection", false);
		isOrderSelect = intent.getBooleanExtra("orderSelect", false);
		recordType = intent.getIntExtra("recType", 5);
		showSaveOption = intent.getBooleanExtra("showSave", true);
		
		if (fieldSet == null) {
			Logger.log("TaskActivity.onCreate(): fieldSetRec == null");
			finish();
			return;
		}

		if (fieldSet.parts != null && fieldSet.parts.size() > 1) {
			childFieldSets = new Vector<>(fieldSet.parts.size() - 1);
			for (int i = 1; i < fieldSet.parts.size(); i++) {
				PageGroup fieldsRec = (PageGroup) fieldSet.parts.elementAt(i);
				childFieldSets.addElement(fieldsRec);
			}
		}
		
		if (fieldSet.parts != null)
			pageIndex = 0;

		// Same required-field mask as in sendTask.
		int requiredFlags;
		switch (recordType) {
		case 7:
			requiredFlags = fieldSet.requiredFlags & 0xffff;
			break;
		case 8:
			requiredFlags = fieldSet.requiredFlags >> 16;
			break;
		case 9:
		case 10:
		case 13:
		case 14:
			requiredFlags = 0;
			break;
		default:
			requiredFlags = fieldSet.requiredFlags & 0x3ff;
			break;
		}

		// Only the low 40 bits of each constraint word are passed on.
		initFields(fieldSet.fieldNames, null,
				fieldSet.constraints & 0xffffffffffL, 
				fieldSet.constraints2 & 0xffffffffffL,
				new int[] {30}, 
				requiredFlags);

		// Clock and break types show their status label on the first button; every other type
		// shows Send.
		if (SteActivity.getStatusLabel(recordType) != null) {
			if (recordType == 7 || recordType == 8
					|| recordType == 9
					|| recordType == 10
					|| recordType == 13
					|| recordType == 14)
				buttonOne.setText(SteActivity.getStatusLabel(recordType)); 
			else
				buttonOne.setText(R.string.send);
		} else
			buttonOne.setText(R.string.send);

		buttonTwo.setText(R.string.cancel);
		
		buttonOne.setOnClickListener(this);
		buttonTwo.setOnClickListener(this);
		
		if (TaskActivity.isOrderStatusTask)
			buttonTwo.setVisibility(View.GONE);
		
		boolean newTask = intent.getBooleanExtra("isNewTask", true);
		// A new task, or a set without a key, gets the current time as sortKey, which also keys
		// its saved copy and its child data.
		if (fieldSet.sortKey == 0 || newTask)
			fieldSet.sortKey = Utils.getCurrentSeconds();

		
		if (editable) {
			initNewTask();
			fieldSet.displayKey = 0;
		}
		fieldSet.startTime = Utils.getCurrentSeconds();
		
		// Caches left from an earlier form are cleared before the child intents are built.
		ChildTaskActivity.clearCache();
		if (fieldSet.parts != null && fieldSet.parts.size() > 1) {
			// The charLength of each type-5 field on the first page becomes the limit for the
			// child page in the same position, with child page i taking entry i-1. With no such
			// fields, every limit is 0.
			Vector listFieldCounts = new Vector<>();
			PageGroup fieldsRec = (PageGroup) fieldSet.parts.elementAt(0);
			for (int i = 0; i < fieldsRec.formulas.size(); i++) {
				FormField fieldRec = (FormField) fieldsRec.formulas.elementAt(i);
				if (fieldRec.type == 5)
					listFieldCounts.addElement(fieldRec.charLength);
			}
			
			childPageIntents = new Vector<>(
					fieldSet.parts.size() - 1);

			for (int i = 1; i < fieldSet.parts.size(); i++) {
				int dataPageIndex = ((PageGroup) fieldSet.parts.elementAt(i)).pageIndex;
				Intent tmpChildIntent = ChildTaskActivity
						.createIntentWithLimit(this,
								((PageGroup) fieldSet.parts.elementAt(i)).name,
								fieldSet, dataPageIndex, 
								listFieldCounts.size() > 0 ? ((Integer) listFieldCounts.elementAt(i - 1)).intValue() : 0);
				// A saved, read-only record opened for viewing gets its page data back from
				// repeatGroups and repeatCells at index i-1, the order in which saveFormRecord
				// wrote them.
				if (fieldSet.readOnly && !editable) {
					tmpChildIntent.putExtra("isNewTask",false);
					tmpChildIntent.putExtra("timestamp", (long) fieldSet.sortKey);
					
					SavedRecord taskSavedRec = FieldValueStore.findByArchiveId(fieldSet.sortKey);	
					if (taskSavedRec != null) {	
						ChildTaskActivity.cache.put(dataPageIndex,
								new ChildTaskActivity.ChildTaskCache((Vector) taskSavedRec.repeatGroups.elementAt(i - 1),
										(Vector) taskSavedRec.repeatCells.elementAt(i - 1)));
					}
				}
				childPageIntents.addElement(tmpChildIntent);
			}
		}
		
		// The child-record form gets the record key, and records saved under this key are restored
		// into cache -1.
		if (!fieldSet.fieldNamesExtra.isEmpty()) {
			childTaskIntent = ChildTaskActivity.createIntent(
					this, fieldSet);
			
			childTaskIntent.putExtra("fieldValueStoreTime",
				fieldSet.sortKey);
			
			SavedRecord taskSavedRec = FieldValueStore.findByArchiveId(fieldSet.sortKey);	
			if (taskSavedRec != null) 
				ChildTaskActivity.cache.put(-1,
						new ChildTaskActivity.ChildTaskCache(taskSavedRec.childRecords,
								taskSavedRec.childBinaryData));
		}

		// Cancelling is always allowed unless noCancelIfReqFld is set. In that case it is allowed
		// only when none of the low 10 required bits (1023, which is 0x3ff) are set.
		cancelAllowed = (intent.getBooleanExtra("noCancelIfReqFld",
				false) == false) ? true : (fieldSet.requiredFlags & 1023) == 0;

		IntentFilter fieldUpdateFilter = new IntentFilter(
				"com.sollaren.mcomet.TaskActivity.FIELD_VALUE_UPDATE");
		// From Android 13 on, the receiver is registered as not exported, so only broadcasts from
		// this app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(fieldUpdateReceiver, fieldUpdateFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(fieldUpdateReceiver, fieldUpdateFilter);
		}
		
		// One second after creation, a position fix is forced and the refresh interval is set to
		// 1; failures are logged.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					MainApp.getPositionManagerService().forceGetPos();
					MainApp.getPositionManagerService().setRefreshInterval(1);
				} catch (Exception ex) {
					Logger.log("Force GPS for task:" + ex.toString());
				}
			}
		};
		handler.postDelayed(r, 1000);
	}
	
	/**
	 * Each broadcast is handled on the handler. A fieldNumber extra other than -1 puts fieldValue
	 * into the field at that index, and closeTask finishes the screen. Any other broadcast with
	 * the matching action sends the task as it stands. Errors are only logged.
	 */
	private BroadcastReceiver fieldUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					if (intent.getAction().equals(
							"com.sollaren.mcomet.TaskActivity.FIELD_VALUE_UPDATE")) {
						if (intent.hasExtra("fieldNumber")) {
							int fieldNumber = intent.getIntExtra("fieldNumber",
									-1);
							if (fieldNumber != -1) {
								try {
									setFieldValue(
											intent.getStringExtra("fieldValue"),
											fieldViews[fieldNumber], false);
								} catch (Exception ex) {
									Logger.log("Error setting emp num fld:"
											+ ex.toString());
								}
							}
						} else if (intent.hasExtra("closeTask")) {
							finish();
						} else {
							try {
								sendTask(false, false, null);
							} catch (Exception ex) {
								Logger.log("failed to send orderStatus task -"
										+ ex);
							}
						}
					}
				}
			};
			handler.postDelayed(r, 1);		
		}
	};

	/**
	 * The item ids matter because onOptionsItemSelected and onPrepareOptionsMenu look items up by
	 * them: 7 is Send, 2 the child form, 3 Save, 9 Save and Send, 5 save template and 6 clear
	 * template. The save items appear only with the save option and outside a status selection.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 7, 0, R.string.send);

		if (!fieldSet.fieldNamesExtra.isEmpty())
			menu.add(0, 2, 0, R.string.child_form);

		if (showSaveOption &&
			!isStatusSelection) {
				menu.add(0, 3,
				0, R.string.save);
				
				menu.add(0, 9,
						0, R.string.save_send);
		}
		
		menu.add(0, 5, 0, R.string.save_template);
		menu.add(0, 6, 0,
				R.string.clear_template);

		return true;
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException when the receiver was never registered,
	 * as when onCreate returned early. The timer is also stopped here so it cannot fire after the
	 * screen is gone.
	 */
	@Override
	public void onDestroy() {
		try {
			unregisterReceiver(fieldUpdateReceiver);
		} catch (IllegalArgumentException ignored) {
		}
		cancelAutoFormTimer();
		super.onDestroy();
	}
	
	/**
	 * Items are handled here only when the base class did not consume them, and the method returns
	 * true either way. Save and Save and Send ask for a name when save_as is 1.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (!super.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {

			case 7:
				new TaskActivity.SendFormTask().execute(new FormTaskParams(false, null, false));
				break;
			case 2:
				openChildTask();
				break;
			case 3:
				if (settings.getInt("save_as") == 1)
					showSaveAsDialog(false);
				else
					new TaskActivity.SaveFormTask().execute(new FormTaskParams(false, taskTitle, false));
				break;
				
			case 9:
				if (settings.getInt("save_as") == 1)
					showSaveAsDialog(true);
				else
					new TaskActivity.SendFormTask().execute(new FormTaskParams(true, taskTitle, false));
				break;
				
			case 4:
				showSendDialog();
				break;
				
			case 5:
				saveTemplate(new Runnable() {
					@Override
					public void run() {
						finishTask(false);
					}
				});
				break;

			case 6:
				clearTemplate();
				break;

			default:
				break;
			}
		}
		return true;
	}

	/**
	 * Leaving the screen without finishing, while isSaving is false, auto-saves with pendingStore,
	 * so the screen stays open and the form is registered in LostFormTable. A new task also sets
	 * isAutoArchive so onResume can drop the copy. isSaving is reset after the check, and NFC
	 * foreground dispatch is turned off.
	 */
	@Override
	public void onPause() {
		if (!isFinishing() && !isSaving) {
			if (isNewTask) {
				getSharedPreferences(MainApp.prefsName, 0).edit()
						.putBoolean("isAutoArchive", true)
						.commit();
			}
			new TaskActivity.SaveFormTask().execute(new FormTaskParams(false, taskTitle, true));
		}

		if (subFormOpen) {
			subFormOpen = false;
		}

		if (isSaving) {
			isSaving = false;
		}

		if (nfcAdapter != null)
			nfcAdapter.disableForegroundDispatch(this);
		super.onPause();
	}

	/**
	 * The template items show only when the form has a printable field.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.findItem(5)
			.setVisible(hasPrintableField);
		
		menu.findItem(6)
			.setVisible(hasPrintableField);
		
		return true;
	}

	/**
	 * LostFormTable.clear returns an id. When it is positive and the last pause auto-archived a
	 * new task, both copies under timestamp are deleted; if no saved records then remain for that
	 * id, the field set is made editable again. isAutoArchive is reset on every resume.
	 */
	@Override
	public void onResume() {
		super.onResume();

		SharedPreferences prefs = getSharedPreferences(
				MainApp.prefsName, 0);
		boolean isAutoArchive = prefs.getBoolean("isAutoArchive", false);
		
		Logger.log("TaskActivity.onResume()");
		long id = LostFormTable.getInstance().clear();
		Logger.log("TaskActivity: LostFormStore.getInstance().clearTable() id = " + id);
		Logger.log("TaskActivity: isNewTask = " + isNewTask);
		
		if (id > 0 && isAutoArchive) {
			FieldValueStore.deleteByArchiveId(timestamp, false);
			FieldValueStore.deleteByArchiveId(timestamp, true);
			
			Vector<SavedRecord> tempRecs = FieldValueStore.findAllByFormId(id);
			
			if (tempRecs == null) {
				FieldSet tempFieldSet = 
						FieldSetStore.getInstance().findById(id);
				tempFieldSet.readOnly = false;
				FieldSetStore.getInstance().updateCount();
			}
			
			FieldValueStore.getInstance().updateRecordCount();
		}

		prefs.edit().putBoolean("isAutoArchive", false)
				.commit();

		Logger.log("TaskActivity: cameraPause = " + cameraLaunched);
		cameraLaunched = false;

		if (nfcAdapter != null)
			nfcAdapter.enableForegroundDispatch(this, pendingIntent,
					intentFilters, techLists);
		
	}
	
	/**
	 * Called after a successful send to remove this record's saved copy. When that copy was the
	 * only saved record for the form, the field set is made editable again. Any exception is
	 * swallowed.
	 */
	public void clearStoredForm() {
		if (formStored) {
			LostFormTable.getInstance()
					.clear();
		}
		
		try {
			Vector<SavedRecord> savedRecords = FieldValueStore
					.findAllByFormId(fieldSet.taskId);
			if (savedRecords != null) {	
				int savedCount = savedRecords.size();
				SavedRecord savedRecord  = FieldValueStore.findByArchiveId(
						fieldSet.sortKey);
				if (savedRecord != null) {		
	                if (FieldValueStore.deleteByArchiveId(fieldSet.sortKey, true) && savedCount == 1) {
                         fieldSet.readOnly = false;
                         FieldSetStore.getInstance().updateCount();
	                }        
	                FieldValueStore.getInstance().updateRecordCount();
				}
			}
		} catch (Exception ig) {}
	}
	
	/**
	 * Returns null for a set with fewer than two pages.
	 */
	@Override
	Vector<PageGroup> getChildFieldSets() {
		return childFieldSets;
	}

	/**
	 * Fires once on the Timer thread and tries to send the form as it stands through
	 * validateAndSend; errors are shown with UiHelper.showException.
	 */
	class AutoFormTimerTask extends TimerTask {
		// Set on cancel so a run that has already been scheduled does nothing.
		private boolean cancelled = false;

		@Override
		public boolean cancel() {
			cancelled = true;
			return super.cancel();
		}

		@Override
		public void run() {
			// Runs are serialized on timerLock, and a task cancelled before this point does
			// nothing.
			synchronized (timerLock) {
				if (!cancelled) {
					try {
						validateAndSend(false);
					} catch (Exception ex) {
						UiHelper.showException(TaskActivity.this, ex);
					}
				}
			}
		}
	}

	/**
	 * Shared by every AutoFormTimerTask of this screen.
	 */
	private Object timerLock = new Object();
}
