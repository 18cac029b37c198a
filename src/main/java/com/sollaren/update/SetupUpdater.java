/*
 * Runs the setup exchange that configures the app. buildRequest() identifies the device either by
 * phone number or by account and user numbers. It sends the local field-set version and
 * worker-status modification time, using 0 for both when forced, and includes device info on the
 * first run or when forced. parseResponse() reads the stp reply in order: settings, then the
 * optional ws, su and tfs sections. It then updates the stores, restarts location tracking when
 * needed, starts sync and the poster, wipes local data on a forced setup, and queues message and
 * order updates. previousEnabled and lastDeviceInfo carry state from buildRequest() into
 * parseResponse() and across runs.
 */
package com.sollaren.update;

import android.os.Build;
import android.text.TextUtils;

import app.store.ConfirmationTable;
import app.store.EmployeeStore;
import app.store.FieldSetStore;
import app.store.FieldValueStore;
import app.store.GroupStore;
import app.store.OrderStore;
import app.store.SystemUserStore;
import app.store.TimekeepingStore;
import app.store.UserStore;
import app.store.WorkerStatusStore;
import app.store.MessageStore;
import app.ui.UiHelper;

import com.sollaren.mcomet.AutoLogoutMonitor;
import com.sollaren.mcomet.BroadcastSender;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet.MockDataHelper;
import com.sollaren.mcomet.SyncManager;
import com.sollaren.util.Utils;
import com.sollaren.util.XmlBuilder;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SetupUpdater extends BaseUpdater {
	/**
	 * Dev option 16384 as it stood when the request was built, compared after the reply's settings
	 * are parsed to detect a change.
	 */
	private boolean previousEnabled;
	private String deviceInfo = null;
	/**
	 * Set only at the end of a completed parseResponse(); while it is empty, each request includes
	 * dinf.
	 */
	private String lastDeviceInfo = null;
	
	@Override
	public String buildRequest() {
		// use_ptn 1 selects phone-number login with the stored user id, or 0 if none is stored.
		boolean ptn = prefs.getIntOrDefault("use_ptn", 0)==1;
        final StringBuffer sb = new StringBuffer(XmlBuilder.HEADER);
		XmlBuilder.openTag(sb, "stp");
		if (ptn)
			XmlBuilder.addPhoneLogin(sb, Utils.getPhoneNumber(MainApp.getAppContext()), prefs.getIntOrDefault("user_id", 0));
		else 
			XmlBuilder.addAccountLogin(sb, prefs.getString("account_num"), prefs.getString("user_num"));
		XmlBuilder.addInt(sb, "mver", 16777231);
		if (force) {
			// force full setup
			XmlBuilder.addInt(sb, "tmo", 0);
			XmlBuilder.addInt(sb, "wmo", 0);
		} else {
			XmlBuilder.addInt(sb, "tmo", FieldSetStore.getInstance().getVersion());
			XmlBuilder.addInt(sb, "wmo", WorkerStatusStore.getInstance().getModTime());
		}
		if (force||TextUtils.isEmpty(lastDeviceInfo)) {
			try {
				deviceInfo = new StringBuffer().append("MDL=").append(Build.MODEL).append(",OS=Android ")
						.append(Build.VERSION.RELEASE).append(",MFR=").append(Build.BRAND).append(",CAR=").append(Utils.getOperatorName2())
						.append(",AIID=").append(Utils.getAppInstanceId()).toString();
				
			} catch (Exception ex) {
				// A failure while collecting any field is sent as ERR= plus the exception message
				// instead of failing the request.
				deviceInfo = new StringBuffer("ERR=").append(ex.getMessage()).toString();
			}
			XmlBuilder.addString(sb, "dinf", deviceInfo);
		}
		XmlBuilder.addString(sb, "aver", Utils.getAppVersion());
		XmlBuilder.closeTag(sb, "stp");
		
		// Captured here, before the reply can change prefs.
		previousEnabled = prefs.hasDevOptionFlag(16384);

		return sb.toString();
	}

	@Override
	public void parseResponse(XmlPullParser parser, boolean force) throws IOException, XmlPullParserException {
		// A root other than stp throws, which BaseUpdater reports as -1.
		parser.require(XmlPullParser.START_TAG, null, "stp");

		parser.nextTag();
		
        final WorkerStatusStore workerStatusStore = WorkerStatusStore.getInstance();
        final SystemUserStore systemUserStore = SystemUserStore.getInstance();
        final FieldSetStore fieldSetStore = FieldSetStore.getInstance();

    	// If parseSetup() returns true or mock mode is on, the rest of this parse acts as a forced
    	// setup even when the request was not forced.
    	if (prefs.parseSetup(parser) || MockDataHelper.isMockMode())
        	force = true;
		
		// ws and tfs are optional and each is followed by nextTag(); a missing su section deletes
		// all system users.
		if (parser.getName().equals("ws")) {
			workerStatusStore.loadFromXml(parser, force);
			parser.nextTag();
		} else {
			// Without a ws section, statuses are cleared only on a forced setup.
			if (force)
				workerStatusStore.deleteAllStatuses();
		}
		
		if (parser.getName().equals("su"))		
			systemUserStore.parseXml(parser);
		else
			systemUserStore.deleteAll();
		
		if (parser.getName().equals("tfs")) {
			fieldSetStore.parseXml(parser, force);
			if (force)
				FieldValueStore.getInstance().deleteStore();
			parser.nextTag();
		}
		
		prefs.setStatusFlag(32);		
		
		// Restarts position tracking when option 16384 changed across this setup; exceptions are
		// swallowed so the setup can finish.
		if (previousEnabled != prefs.hasDevOptionFlag(16384)) {
			try {
				MainApp.getPositionManagerService().restart();
			} catch (Exception ex) {}			
		}
		
		try {
			// Also restarts tracking when no location is known yet and the option is on.
			if (MainApp.getPositionManagerService().getCurrentLocation()==null) {
				if(prefs.hasDevOptionFlag(16384)) {				
		            MainApp.getPositionManagerService().restart();
				}
	        }
		} catch (Exception ex) {}
		
        int currentStatus = prefs.getInt("current_worker_status");
		// Check-ins are scheduled when no current status is stored (-1) or the status timer is not
		// running.
		if (currentStatus==-1 || !WorkerStatusStore.isStatusTimerRunning())					
			WorkerStatusStore.scheduleStatusCheckin();
		
		// With oed 1, a forced setup clears orders and timekeeping and a normal one applies the
		// descending and distance sort settings; without oed 1, orders are cleared.
		if (prefs.getInt("oed")==1) {
			if (force) {
				OrderStore.getInstance().clearAll();
				TimekeepingStore.getInstance().clearAll();
			} else {
				OrderStore.getInstance().setSortOrder(prefs.getInt("ord_desc_sort")==1, prefs.getInt("ord_dist_sort")==1);
			}			
		} else {
			OrderStore.getInstance().clearAll();
		}
		
        AutoLogoutMonitor.setAutoLogoutEnabled(true);
                        		       
        if(!prefs.hasDevOptionFlag(65536))
			SyncManager.getInstance().startSync();		
		
		MainApp.getHttpPosterService().setActive(true);		
		
        if (force) {
            // delete all data from DB
            EmployeeStore.getInstance().deleteAllRecords();
            GroupStore.getInstance().deleteAll(true);
            MessageStore.getInstance().deleteAll();
            TimekeepingStore.getInstance().clearAll();
            UserStore.getInstance().deleteAllUsers();
            
            ConfirmationTable.getInstance().deleteAll();
            
            // force-fetch all messages
            prefs.updateInt("max_msg_id", 0);
            // Clears status flags 1, 4 and 256 together, a combined mask of 261.
            prefs.clearStatusFlag(1 | 4 | 256);

            UiHelper.cancelAllNotifications();
        }
        
        // Queues a message update (mask 2) under the same control flag that MessagesUpdater
        // checks.
        if (prefs.hasCtrlFlag(262144))
        	UpdateService.broadcastNeedUpdate(2); 
        
        // Queues an order update (mask 4) when oed is 1 and CMW flag 8 is clear.
        if (!prefs.isCmwFlagSet(8) && prefs.getInt("oed")==1) 
        	UpdateService.broadcastNeedUpdate(4); 
        
        // deviceInfo is null only if no device info was ever built; otherwise it keeps the last
        // value built, so dev_info is rewritten after each completed setup.
        if (deviceInfo!=null)
        	prefs.updateString("dev_info", deviceInfo);
        lastDeviceInfo = deviceInfo;
        // A push registration still pending (none is sent before a user id) goes out now.
        MainApp.getPushManager().register();
        // Sent last, after all stores and prefs have been updated.
        BroadcastSender.sendAppActionBroadcast( "com.sollaren.mcomet.SetupUpdater.NEW_SETUP");
	}
}
