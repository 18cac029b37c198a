/*
 * Keeps the list of worker statuses, loads and saves it through the RecordStore hooks, and drives
 * the periodic check-in reminder for the status held in the current_worker_status setting.
 * loadFromXml replaces the list from an XML reply and then decides whether the status timer must
 * restart. scheduleStatusCheckin cancels both timers. When the current status has a positive
 * repeat interval, it starts a status timer whose callback posts notification 3 and starts a
 * 30-second nag timer. The notification carries a pending CHECKIN broadcast, which checkinReceiver
 * handles by clearing the notification, rescheduling and sending task data.
 */
package app.store;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sollaren.mcomet.BroadcastSender;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.TaskActivity;
import com.sollaren.util.Logger;
import com.sollaren.util.UtilityTimerService;
import app.ui.UiHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WorkerStatusStore extends RecordStore {
	private static SetupSettings prefs;
	/**
	 * Static fields are set in textual order, so building the instance here runs loadStore before
	 * the later static declarations, which have no initializers.
	 */
	private static WorkerStatusStore instance = new WorkerStatusStore();
	// Left without initializers so values set while loading the store are kept.
	private static int modTime;
	// Collection of the worker statuses.
	public static Vector<WorkerStatus> statuses;
	/**
	 * Set by setPendingModTime and copied into modTime at the end of loadFromXml, so it must be
	 * set before that call.
	 */
	public static int pendingModTime;
	/**
	 * True once any status is read or parsed; cleared when the list is wiped or a parsed list is
	 * empty.
	 */
	public static boolean hasStatuses; 
	
	public BroadcastReceiver checkinReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The notification is cleared and the timers restarted before sending, so a failed
			// send still leaves the next check-in scheduled.
			UiHelper.cancelNotification(3L);
			scheduleStatusCheckin();
			try {
				TaskActivity.sendTaskData(null, 12, new StringBuffer(), false, "", true, false, false, null, null);
			}catch (Exception e){
				Logger.log("Failed to sent automatic WS update: " + e.getMessage());
			}
		}
	};

	/*
	 * Initialize the object for use. 
	 */
	private WorkerStatusStore() {
		super("WorkerStatuses", "1");

		statuses = new Vector<WorkerStatus>();

		prefs = SetupSettings.getInstance();
		loadStore();
	}

	public static long getCurrentTaskSetId() {
		long taskKeyCode = -2;
		// Returns -2 when no status is selected (id -1); a selected id that is not in the list
		// gives a null lookup and a NullPointerException.
		if(SetupSettings.selectedStatusId != -1){
			WorkerStatus ws = findStatus(SetupSettings.selectedStatusId);
			taskKeyCode = ws.taskSetId;
		}
		return taskKeyCode;
	}

	/*
	 * Returns the name of the current worker status, or the no-status text.
	 */
	public static String getCurrentStatusText() {
		String status = "";
		try{
			long current = SetupSettings.getInstance().getLong("current_worker_status");
			// With no current status, this returns the no-status text only if statuses exist, and
			// an empty string otherwise; an id missing from the list throws inside the try and
			// also yields the no-status text.
			if (current != -1) {
				status = findStatus(current).name;
			}else if (hasStatuses) {
				status = MainApp.getAppContext().getResources().getString(R.string.no_status);
			}			
		} catch (Exception e) {
			status = MainApp.getAppContext().getResources().getString(R.string.no_status);
		}
		return status;
	}

	public static long getCurrentStatusTaskSetId() {
		long taskKeyCode = -2;
		// Gives the same -2 result as getCurrentTaskSetId, but is keyed on the stored setting
		// instead of SetupSettings.selectedStatusId.
		long current = SetupSettings.getInstance().getLong("current_worker_status");
		if (current != -1) {
			WorkerStatus ws = findStatus(current);
			taskKeyCode = ws.taskSetId;
		}
		return taskKeyCode;
	}

	public static int getStatusTimerDelay() {
		return MainApp.getTimerService().getRemaining("status timer");
	}

	/*
	 * Singleton method to return the instance of the only WorkerStatusStore object. 
	 */
	public static WorkerStatusStore getInstance() {
		return instance;
	}	

	public static int getStatusCount() {
		return statuses.size();
	}

	public static WorkerStatus findStatus(long statusId) {
		WorkerStatus ws;
		for (int i = 0 ; i < statuses.size(); i++) {
			ws = statuses.elementAt(i);
			if (ws.recordId == statusId) {
				return ws;
			}
		}
		return null;
	}	

	public static boolean isStatusTimerRunning() {
		return MainApp.getTimerService().getTimeLeft("status timer") > 0;
	}

	public static void scheduleStatusCheckin() {
		// Both timers are cancelled first, so each call leaves at most one status schedule
		// running.
		MainApp.getTimerService().cancel("status timer");
		MainApp.getTimerService().cancel("nag status timer");
		final long statusId = SetupSettings.getInstance().getLong("current_worker_status");
		if (hasStatuses && statusId != -1) {
			int repeatTimer = findStatus(statusId).repeatTimer;
			Logger.log("Setting WS Repeat Timer: " + repeatTimer);
			if (repeatTimer > 0) {
				final UtilityTimerService timerService = MainApp.getTimerService();
				// repeatTimer is in minutes and the timer takes seconds, so an interval of 15
				// becomes 900.
				timerService.start("status timer", repeatTimer * 60, true, new UtilityTimerService.TimerCallback(){

					@Override
					public boolean run(){
						Intent intent = new Intent("com.sollaren.mcomet.WorkerStatusStore.CHECKIN");
						// FLAG_CANCEL_CURRENT replaces any earlier pending intent for this action; Android 12+
						// requires FLAG_IMMUTABLE or FLAG_MUTABLE.
						PendingIntent pendingIntent = PendingIntent.getBroadcast(MainApp.getAppContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						// The status is looked up again when the timer fires, using the id
						// captured at scheduling time.
						String message = String.format(MainApp.getAppContext().getResources()
										.getString(R.string.worker_status_checkin), findStatus(statusId).name, 
										findStatus(statusId).repeatTimer);
						UiHelper.cancelNotification(3L);
						UiHelper.postNotification(3, pendingIntent, R.drawable.icon, 0, message);
						// While the status timer still has time left, the callback broadcasts
						// EXPIRED with the message, starts the 30-second nag timer with itself as
						// callback and returns false; otherwise it returns true.
						if (timerService.getRemaining("status timer") > 0){
							Intent statusExpired = new Intent("com.sollaren.mcomet.WorkerStatusStore.EXPIRED");
							statusExpired.putExtra("message", message);
							BroadcastSender.sendAppBroadcast(statusExpired);
							timerService.start("nag status timer", 30, true, this);
							return false;
						}else {
							return true;
						}
					}
				});
			}else{
				// A zero or negative interval starts no timer and only clears the notification.
				UiHelper.cancelNotification(3L);
			}
		}else {
			UiHelper.cancelNotification(3L);
		}
	}
	//--------------------------------------------------------------------------
	//Persistence support
	//--------------------------------------------------------------------------

	/*
	 * Called to tell parent class how to read in the header data.
	 */
	@Override
	protected void readHeader(final DataInputStream dis) throws IOException {
		modTime = dis.readInt();
	}

	/*
	 * Called to tell parent class how to read in a record data.
	 */
	@Override
	protected boolean readRecord(final DataInputStream dis) throws IOException {

		WorkerStatus fl = new WorkerStatus();
		fl.read(dis);
		statuses.addElement(fl);
		return true;
	}

	/*
	 * Called to tell parent class how to write out the header data.
	 */
	@Override
	protected void writeHeader(final DataOutputStream dos) throws IOException {
		dos.writeInt(modTime);
	}

	/*
	 * Called to tell parent class how to write out a record data.
	 */
	@Override
	protected void writeRecord(final int index, final DataOutputStream dos) throws IOException {
		((WorkerStatus) statuses.elementAt(index - 1)).write(dos);
	}

	public void deleteAllStatuses() {
		Logger.log("WS:Delete all");
		// The flag and the setting are cleared before scheduleStatusCheckin, so that call finds no
		// current status and only cancels the timers and the notification.
		hasStatuses = false;
		prefs.updateInt("current_worker_status", -1);
		statuses.removeAllElements();
		deleteStore();
		WorkerStatusStore.scheduleStatusCheckin();
	}

	public int getModTime() {
		return modTime;
	}	

	/**
	 * With force, existing statuses are wiped first. Parsed statuses replace the list as a whole.
	 */
	public void loadFromXml(XmlPullParser xpp, boolean force) throws IOException, XmlPullParserException {
		if (force) {
			deleteAllStatuses();
		}		
		// Parsing goes into a separate vector, so statuses is swapped in one assignment after the
		// loop; the loop ends at the closing tag of the enclosing element.
		Vector<WorkerStatus> tmpVec = new Vector<WorkerStatus>();
		WorkerStatus ws;
		while (xpp.nextTag() != XmlPullParser.END_TAG) {
			ws = new WorkerStatus();
			ws.parseXml(xpp);
			tmpVec.addElement(ws);
			hasStatuses = true;
		}
		statuses = tmpVec;
		// An empty reply clears the current status and cancels its schedule.
		if (statuses.isEmpty()) {
			prefs.updateInt("current_worker_status", -1);
			hasStatuses = false;
			scheduleStatusCheckin();
		}else {
			if (findStatus(prefs.getLong("current_worker_status")) != null) {
				// Seconds left above the status's interval (in minutes) mean a timer started for another interval.
				if (WorkerStatusStore.getStatusTimerDelay() > (WorkerStatusStore.findStatus(prefs.getLong("current_worker_status")).repeatTimer) * 60) {
					// Example: 1700 seconds left with a 15-minute status exceeds 900, so the timer
					// restarts; 600 seconds left keeps the running timer.
					WorkerStatusStore.scheduleStatusCheckin();
				}
			}else {
				// The current status is no longer in the list, so the selection is dropped and the
				// timers and notification are cancelled.
				prefs.updateInt("current_worker_status", -1);
				WorkerStatusStore.scheduleStatusCheckin();
			}
		}
		// Saved through writeHeader by the updateRecordCount call that follows.
		modTime = pendingModTime;
		updateRecordCount();
		Logger.log("WS:Done");
	}

	public void registerCheckinReceiver() {
		// Pairs with unregisterCheckinReceiver; unregistering a receiver that was never registered
		// throws IllegalArgumentException.
		MainApp.getAppContext().registerReceiver(checkinReceiver, new IntentFilter("com.sollaren.mcomet.WorkerStatusStore.CHECKIN"));
	}

	/*
	 * Ask parent to set the current count of records. 
	 */
	public void updateRecordCount() {
		super.saveStore(statuses.size());

	}

	public void setPendingModTime(String wsModTime) {
		// A non-numeric string throws NumberFormatException and leaves the previous value in
		// place.
		pendingModTime = Integer.parseInt(wsModTime);
	}	

	public void unregisterCheckinReceiver() {
		MainApp.getAppContext().unregisterReceiver(checkinReceiver);
	}	

}
