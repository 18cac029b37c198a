/*
 * Android service that runs update requests one at a time on a single background thread. Requests
 * come in through enqueue(), either from bound clients, from NEED_UPDATE broadcasts sent by
 * broadcastNeedUpdate(), or from scheduleUpdate(). Each request carries a mask: 1 selects setup, 2
 * messages and 4 orders. run() waits on the service's monitor for the queue to fill. For each
 * selected bit it starts the matching updater, which is created on first use and reused
 * afterwards; if that updater is still running, it only hands it the new callback. Updaters finish
 * asynchronously, so the loop does not wait for their results.
 */
package com.sollaren.update;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.sollaren.mcomet.BroadcastSender;
import com.sollaren.util.Logger;

import java.util.Vector;

public class UpdateService extends Service implements Runnable {
	public class LocalBinder extends Binder {
		public UpdateService getService() {
            return UpdateService.this;
        }
    }
	
	private static class UpdateRequest {
		private long flags = 0;
		private UpdateCallback callback;
		private boolean force;
		
		public UpdateRequest(long flags, boolean force, UpdateCallback callback) {
			super();
			this.flags = flags;
			this.callback = callback;
			this.force = force;
		}		
		
		public boolean isForce() {
			return force;
		}
		public UpdateCallback getCallback() {
			return callback;
		}	
		public long getFlags() {
			return flags;
		}		
	}
	
	public static final String UPDATE_REQUEST_INTENT = "com.sollaren.mcomet.UpdateService.NEED_UPDATE";
	/**
	 * Extra key that holds the mask in NEED_UPDATE intents.
	 */
	public static String notifyMaskKey = "notify_mask";	
	private final Binder binder = new LocalBinder();
	private boolean stopped = false;
	private BaseUpdater messagesUpdater = null;
	private BaseUpdater setupUpdater = null;
	private BaseUpdater ordersUpdater = null;
	/**
	 * FIFO queue guarded by this service's monitor, which enqueue() and run() share for wait and
	 * notify.
	 */
	private Vector<UpdateRequest> requests;
	
	private BroadcastReceiver notifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
    		long mask = intent.getLongExtra(notifyMaskKey, 0);
    		// A mask of 0 or less is ignored; requests from broadcasts are not forced and carry no
    		// callback.
    		if (mask>0)
    			enqueue(mask, false, null);
        }
    };
    
 	@Override
	public IBinder onBind(Intent intent) {	
		return binder;
	}
 	
 	public static void broadcastNeedUpdate(long mask) {
		Intent i = new Intent(UPDATE_REQUEST_INTENT);
		i.putExtra(notifyMaskKey, mask);
		BroadcastSender.sendAppBroadcast(i);
 	}
 	
 	/**
 	 * Uses the same bit mapping as requests, e.g. mask 6 cancels messages and orders; updaters not
 	 * yet created are skipped.
 	 */
 	public synchronized void cancelUpdates(long mask) {
 		if ((1 & mask)>0 && setupUpdater!=null)
 			setupUpdater.cancel();
 		if ((2 & mask)>0 && messagesUpdater!=null) 			
 			messagesUpdater.cancel();
 		if ((4 & mask)>0 && ordersUpdater!=null)
 			ordersUpdater.cancel();
 	}
 	
	@Override
	public void onCreate() {
		super.onCreate();		
		Logger.info(getClass().getName(), "onCreate():Enter");
		requests = new Vector<UpdateRequest>();	
		Thread thread = new Thread(this, "UPDATE SVC");
		thread.start();
		registerReceiver(notifyReceiver, new IntentFilter(UPDATE_REQUEST_INTENT));
	}
	
	@Override
	public void onDestroy() {		
		Logger.info(getClass().getName(), "onDestroy():Enter");
		// Set before notifying so the woken loop sees it and exits.
		stopped = true;	
		synchronized (this) {
			this.notify();
		}
		unregisterReceiver(notifyReceiver);
		super.onDestroy();
	}
	
	
	public synchronized void enqueue(long flags, boolean force, UpdateCallback callback) {
		requests.add(new UpdateRequest(flags, force, callback));
		// Wakes the worker if it is waiting on an empty queue.
		this.notify();
	}

	/**
	 * Queues a setup update after delaySeconds.
	 */
	public void scheduleUpdate(long delaySeconds) {
		// Runs on the main looper; the stopped check drops the request if the service was
		// destroyed during the delay, e.g. a delay of 30 posts after 30000 ms.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				if (!stopped) enqueue(1, false, null);
			}
		}, delaySeconds * 1000);
	}
	
	@Override
	public void run() {
		Logger.info(getClass().getName(), "run():Enter");
		BaseUpdater updater = null;
		try {
			while (!stopped) {
				try {
					UpdateRequest request;
					synchronized (this) {
						if (requests.size()==0) {
							try {
								this.wait();
							} catch (Exception ex) {
							}
						}
						// The head is taken and removed under the lock, so enqueue() cannot
						// interleave.
						request = requests.firstElement();
						requests.remove(0);					
					}
					// Checked again after waking, because onDestroy() also notifies.
					if (stopped) break;
					// One request can start several updaters, e.g. mask 3 starts setup and then
					// messages.
					if ((request.getFlags() & 1)>0) {
						if (setupUpdater==null)
							setupUpdater = new SetupUpdater();
						if (!setupUpdater.isRunning()) {
							updater = setupUpdater;
							updater.start(request.getCallback(), request.isForce());
						} else {
							// A request that finds its updater running is merged into the current
							// run: its force flag is dropped, and only a non-null callback
							// replaces the current one.
							if (request.getCallback()!=null) 
								setupUpdater.setCallback(request.getCallback());
						}
					}
					if ((request.getFlags() & 2)>0) {
						if (messagesUpdater==null)
							messagesUpdater = new MessagesUpdater();
						if (!messagesUpdater.isRunning()) {
							updater = messagesUpdater;						
							updater.start(request.getCallback(), request.isForce());
						} else {
							if (request.getCallback()!=null) 
								messagesUpdater.setCallback(request.getCallback());						
						}					
					}
					if ((request.getFlags() & 4)>0) {
						if (ordersUpdater==null)
							ordersUpdater = new OrdersUpdater();
						if (!ordersUpdater.isRunning()) {
							updater = ordersUpdater;						
							updater.start(request.getCallback(), request.isForce());
						} else {
							if (request.getCallback()!=null) 
								ordersUpdater.setCallback(request.getCallback());						
						}					
					}
				} catch (Exception ex) {
					Logger.error(getClass().getName(), "run()", ex);
					// updater holds the last one selected, which is the one that threw if start()
					// failed; clearing running lets a later request start it again.
					if(updater!=null) updater.running=false;
				}
			}
		} finally {
			Logger.info(getClass().getName(), "run():Leave");
		}
	}
	
}
