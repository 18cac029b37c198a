/*
 * Works on the main thread: the key handlers post delayed Runnables on a main-looper Handler, one
 * to toggle panic after a hold and one to end panic after its timeout. The sync itself is an
 * automatic-setup timer started through SetupSettings and stopped by name on the timer service;
 * syncing tracks whether it was started. refresh ties both to the settings. It runs on every
 * new-setup broadcast once register has been called, and on activity restart.
 */
package com.sollaren.mcomet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import app.store.SetupSettings;

import com.sollaren.position.PositionManagerService;
import com.sollaren.util.Logger;
import com.sollaren.util.UtilityTimerService;
import com.sollaren.util.Utils;
import com.sollaren.util.XmlBuilder;

/**
 * Keeps the background sync going (the periodic automatic setup, which in turn fetches messages
 * and orders) and runs the panic alarm: holding a volume key for PANIC_HOLD_MS turns panic on,
 * holding it again turns it off. Each change is posted to the server and listed in History
 * (type 0). panic_resume_timeout, when above 0, ends panic by itself after that many seconds.
 */
public class SyncManager {

	public static final String NEW_SETUP = "com.sollaren.mcomet.SetupUpdater.NEW_SETUP";
	/**
	 * In milliseconds: a volume key must stay down 3 seconds before panic toggles.
	 */
	private static final long PANIC_HOLD_MS = 3000;
	private static final String AUTOSETUP_TIMER = "AUTOSETUP";

	private static SyncManager instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean registered = false;
	/**
	 * Set on key down and cleared on key up or when the hold fires, so key repeats while the key
	 * is held do not post the hold again.
	 */
	private boolean keyHeld = false;
	private boolean syncing = false;
	/**
	 * True while panicResume is posted, which lets refresh avoid restarting a running timeout.
	 */
	private boolean resumePending = false;

	private final Runnable panicHold = new Runnable() {
		public void run() {
			keyHeld = false;
			// Toggles from the stored state, so the same 3-second hold turns panic on when it is
			// off and off when it is on.
			setPanic(!isPanicActive());
		}
	};

	private final Runnable panicResume = new Runnable() {
		public void run() {
			resumePending = false;
			if (isPanicActive()) setPanic(false);
		}
	};

	/**
	 * A new setup may have switched the sync off (dev option 65536) or on.
	 */
	private final BroadcastReceiver setupReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	public static synchronized SyncManager getInstance() {
		if (instance == null) instance = new SyncManager();
		return instance;
	}

	public void register() {
		if (registered) return;
		// Not exported, so only broadcasts sent from within the app reach refresh.
		ContextCompat.registerReceiver(MainApp.getAppContext(), setupReceiver, new IntentFilter(NEW_SETUP), ContextCompat.RECEIVER_NOT_EXPORTED);
		registered = true;
	}

	public void unregister() {
		if (!registered) return;
		MainApp.getAppContext().unregisterReceiver(setupReceiver);
		registered = false;
		// The pending hold and timeout are dropped along with the receiver, so neither fires after
		// unregister.
		handler.removeCallbacks(panicHold);
		handler.removeCallbacks(panicResume);
		resumePending = false;
	}

	/**
	 * Starts the periodic automatic setup (its interval is in dev options bits 18-19) unless it
	 * runs already.
	 */
	public synchronized void startSync() {
		if (syncing) return;
		// Without a timer service syncing stays false, so a later startSync or refresh tries
		// again.
		if (MainApp.getTimerService() == null) {
			Logger.debug("SYNC:No timer service");
			return;
		}
		Logger.debug("SYNC:Start");
		SetupSettings.getInstance().scheduleAutoSetup();
		syncing = true;
	}

	public synchronized void stopSync() {
		UtilityTimerService timerService = MainApp.getTimerService();
		// The flag is cleared even when the timer service is gone.
		if (timerService != null) timerService.stopTimer(AUTOSETUP_TIMER);
		syncing = false;
	}

	/**
	 * Brings the sync in line with the settings: running once a setup is done, unless dev option
	 * 65536 turns it off. A panic still active from before (say, before a restart) gets its
	 * timeout again.
	 */
	public void refresh() {
		SetupSettings settings = SetupSettings.getInstance();
		if (settings.hasStatusFlag(32) && !settings.hasDevOptionFlag(65536)) startSync();
		else stopSync();
		// A new-setup broadcast or a restart while a timeout is pending does not push that timeout
		// back.
		if (isPanicActive() && !resumePending) scheduleResume();
	}

	public boolean isPanicActive() {
		return SetupSettings.getInstance().getInt("panic_activated") == 1;
	}

	public void onVolumeKeyDown() {
		if (keyHeld) return;
		keyHeld = true;
		handler.postDelayed(panicHold, PANIC_HOLD_MS);
	}

	public void onVolumeKeyUp() {
		keyHeld = false;
		handler.removeCallbacks(panicHold);
	}

	public void onActivityRestart() {
		refresh();
	}

	/**
	 * A key still held when the screen goes away is not a panic press.
	 */
	public void onActivityStop() {
		onVolumeKeyUp();
	}

	private void setPanic(boolean on) {
		SetupSettings settings = SetupSettings.getInstance();
		Logger.debug("SYNC:Panic " + (on ? "on" : "off"));
		// Stored first, so isPanicActive already gives the new state while the post is built and
		// the timeout is scheduled.
		settings.updateInt("panic_activated", on ? 1 : 0);
		// Any earlier timeout is dropped, and only turning panic on starts a new one, so a
		// hand-cancelled panic leaves nothing pending.
		handler.removeCallbacks(panicResume);
		resumePending = false;
		if (on) scheduleResume();

		StringBuffer data = new StringBuffer(XmlBuilder.HEADER);
		XmlBuilder.openTag(data, "pnc");
		XmlBuilder.appendUser(data, settings.getInt("user_id"));
		XmlBuilder.appendTime(data, "t", Utils.getCurrentSeconds());
		XmlBuilder.appendFlag(data, "on", on);
		XmlBuilder.closeTag(data, "pnc");
		// A fresh position follows the alert
		PositionManagerService positionService = MainApp.getPositionManagerService();
		if (positionService != null) positionService.forceGetPos();
		if (MainApp.getHttpPosterService() != null) {
			MainApp.getHttpPosterService().postLogged(MainApp.getServerUrl(), data.toString(), false, null,
					on ? "Panic: Activated" : "Panic: Cancelled", 0);
		}
	}

	private void scheduleResume() {
		int timeout = SetupSettings.getInstance().getInt("panic_resume_timeout");
		handler.removeCallbacks(panicResume);
		resumePending = timeout > 0;
		// Seconds to milliseconds: a timeout of 300 ends panic 300000 ms later; 0 or less leaves
		// panic on until the next hold.
		if (resumePending) handler.postDelayed(panicResume, timeout * 1000L);
	}
}
