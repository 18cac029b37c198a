/*
 * Keeps timers by name in one map and schedules each NamedTimer as a Runnable on a main-looper
 * Handler at its due uptime. start, cancel, getRemaining and the timer runs all lock the service,
 * so the map, the due times and the posted runnables change together. The many method names are
 * delegates of start, cancel and getRemaining.
 */
package com.sollaren.util;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;

/**
 * Named timers for the whole app, bound by MainApp. A timer runs its callback on the main thread
 * every period seconds until the callback returns false or the timer is cancelled. Starting a
 * timer under a name already in use replaces the old one. While a callback runs, its timer
 * already counts down to the next run, so getRemaining of its own name is above 0 there.
 */
public class UtilityTimerService extends Service
{
	/**
	 * Run on each expiry; true keeps the timer repeating, false stops it.
	 */
	public interface TimerCallback {
		boolean run();
	}

	/** The same as TimerCallback, under the name AutoLogoutMonitor uses. */
	public interface Callback extends TimerCallback {
	}

	public class LocalBinder extends Binder {
		public UtilityTimerService getService() {
			return UtilityTimerService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final HashMap<String, NamedTimer> timers = new HashMap<String, NamedTimer>();

	private class NamedTimer implements Runnable {
		final String name;
		final long periodMillis;
		final boolean repeat;
		final TimerCallback callback;
		/** SystemClock.uptimeMillis of the next run. */
		long due;

		NamedTimer(String name, int seconds, boolean repeat, TimerCallback callback) {
			this.name = name;
			// seconds * 1000L multiplies in long, so large second counts do not overflow int.
			this.periodMillis = seconds * 1000L;
			this.repeat = repeat;
			this.callback = callback;
		}

		@Override
		public void run() {
			synchronized (UtilityTimerService.this) {
				// A run whose timer was cancelled or replaced after it left the queue finds
				// another entry or none here, and does nothing.
				if (timers.get(name) != this) {
					return;
				}
				// The next run is posted before the callback, so a slow callback does not push the
				// schedule back; a one-shot timer leaves the map first, so its callback can start
				// a new timer under the same name.
				if (repeat) {
					due = SystemClock.uptimeMillis() + periodMillis;
					handler.postAtTime(this, due);
				} else {
					timers.remove(name);
				}
			}
			boolean again = false;
			// The callback runs outside the lock; an exception is logged and counts as false,
			// which stops the timer.
			try {
				again = callback.run();
			} catch (Exception e) {
				Logger.error(getClass().getName(), "timer " + name, e);
			}
			if (!again) {
				synchronized (UtilityTimerService.this) {
					// The callback may have started a new timer under this name; only this one
					// stops.
					if (timers.get(name) == this) {
						timers.remove(name);
					}
					handler.removeCallbacks(this);
				}
			}
		}
	}

	/**
	 * Runs callback after seconds, and again every seconds while repeat is set and the callback
	 * returns true.
	 */
	public synchronized void start(String name, int seconds, boolean repeat, TimerCallback callback) {
		cancel(name);
		NamedTimer timer = new NamedTimer(name, seconds, repeat, callback);
		timer.due = SystemClock.uptimeMillis() + timer.periodMillis;
		timers.put(name, timer);
		handler.postAtTime(timer, timer.due);
	}

	public void schedule(String name, int seconds, boolean repeat, TimerCallback callback) {
		start(name, seconds, repeat, callback);
	}

	/**
	 * A repeating timer.
	 */
	public void startTimer(String name, int seconds, Callback callback) {
		start(name, seconds, true, callback);
	}

	public synchronized void cancel(String name) {
		NamedTimer timer = timers.remove(name);
		if (timer != null) {
			handler.removeCallbacks(timer);
		}
	}

	public void stopTimer(String name) {
		cancel(name);
	}

	/**
	 * Whole seconds (rounded up) until the timer runs next, 0 when no such timer runs.
	 */
	public synchronized int getRemaining(String name) {
		NamedTimer timer = timers.get(name);
		if (timer == null) {
			return 0;
		}
		long left = timer.due - SystemClock.uptimeMillis();
		// Rounded up: 2500 ms left gives 3 and 1 ms gives 1; a due time already passed gives 0.
		return left <= 0 ? 0 : (int) ((left + 999) / 1000);
	}

	public int getRemainingSeconds(String name) {
		return getRemaining(name);
	}

	public int getTimeLeft(String name) {
		return getRemaining(name);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public synchronized void onDestroy() {
		// Pending runs are removed along with the map, so none fire on the handler after the
		// service is gone.
		for (NamedTimer timer : timers.values()) {
			handler.removeCallbacks(timer);
		}
		timers.clear();
		super.onDestroy();
	}
}
