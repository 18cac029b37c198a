/*
 * Holds one location registration with the platform LocationManager and turns fixes into tracking
 * batches, immediate posts and listener answers. Public methods post their work to the main-thread
 * handler, and updates arrive on the main looper, so listeners, sendNextFix and the registration
 * change on that thread. Every change in demand ends in updateRequests, which picks a provider and
 * interval or stops updates. Each fix passes through handleFix, which records it, batches and
 * posts, answers listeners and then calls updateRequests again.
 */
package com.sollaren.position;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet.MockDataHelper;
import com.sollaren.mcomet2.R;
import com.sollaren.transport.HttpPosterService;
import com.sollaren.transport.PostCallback;
import com.sollaren.ui.activity.TrackingStatusActivity;
import com.sollaren.util.Logger;
import com.sollaren.util.NotificationHelper;
import com.sollaren.util.Utils;
import com.sollaren.util.XmlBuilder;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import app.store.LocationHistoryDao;
import app.store.LocationHistoryItem;
import app.store.SetupSettings;

/**
 * The location service, started in the foreground and bound by MainApp once a setup is done.
 * <ul>
 * <li>Tracking (dev option 16384): a fix every gps_req_interval seconds from the host's
 * LocationManager (GPS when high accuracy is on, else the network source when there is one).
 * Within the tracking hours (track_start_time..track_stop_time, seconds of the local day, both
 * included) on the days of track_days_mask (bit 0 Sunday; 0 = no day, as standalone setups without
 * an interval set it) each fix goes into the location history and is held until send_threshold
 * fixes are held; then they are posted together.</li>
 * <li>On demand: requestPosition answers a listener, forceGetPos (refreshPosition) measures a
 * fix and posts it at once, whether tracking is on or not.</li>
 * </ul>
 * Posts are {@code <pos><uid/><p><t/><lat/><lon/><q/><fl/><md/><ft/></p>...</pos>}, one {@code <p>}
 * per fix (see sendPositions), answered with {@code <res>code</res>}, 0 being OK.
 */
public class PositionManagerService extends Service implements LocationListener
{
	/**
	 * Also used as the request code of the notification's PendingIntent.
	 */
	public static final int NOTIFICATION_ID = 4;
	/** How long a fix asked for on demand may take before the request fails. */
	private static final long FIX_TIMEOUT_MS = 30000;
	/** Update interval while a fix is asked for on demand. */
	private static final long ON_DEMAND_INTERVAL_MS = 1000;

	public class LocalBinder extends Binder {
		public PositionManagerService getService() {
			return PositionManagerService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	/**
	 * Bound to the main looper; timeout and all queued work run there, in the same place the
	 * location callbacks arrive.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationManager locationManager;

	/**
	 * volatile because the getters may be called from other threads while the main thread replaces
	 * these fields.
	 */
	private volatile Location currentLocation;
	private volatile PositionFix currentFix = new PositionFix();

	/** Listeners waiting for a newly measured fix; freshOnly tells if a failure is reported. */
	private final Vector<PositionListener> listeners = new Vector<PositionListener>();
	/**
	 * Parallel to listeners: entry i belongs to listener i, so both vectors are always added to
	 * and cleared together.
	 */
	private final Vector<Boolean> freshOnly = new Vector<Boolean>();
	/** The next fix is posted at once (forceGetPos). */
	private boolean sendNextFix = false;
	private boolean trackingEnabled = false;
	private boolean highAccuracy = false;
	/** Seconds between tracking fixes set by setRefreshInterval; 0 = gps_req_interval. */
	private int refreshInterval = 0;
	/** Tracked fixes not posted yet. */
	private final Vector<PositionFix> heldFixes = new Vector<PositionFix>();

	/** The provider and interval updates are requested with, or null when none are. */
	private String activeProvider = null;
	/**
	 * Together with activeProvider, this lets updateRequests skip registering again when nothing
	 * changed.
	 */
	private long activeInterval = 0;

	/**
	 * updateRequests re-posts this on every call while an on-demand request is pending, so the 30
	 * seconds start again from the last call.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Logger.log("PMS: no fix in time");
			failPending(PositionFix.STATUS_TIMEOUT);
			updateRequests();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.trace(getClass().getName(), "onCreate()");
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		startInForeground();
		// Settings are read before updateRequests so the first registration already reflects
		// whether tracking is on.
		readSettings();
		updateRequests();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startInForeground();
		// START_STICKY asks the system to recreate the service after it is killed; onCreate then
		// registers again.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		Logger.trace(getClass().getName(), "onDestroy()");
		handler.removeCallbacks(timeout);
		stopUpdates();
		super.onDestroy();
	}

	// ---- the members the app calls

	/**
	 * Reads the tracking settings again and requests updates anew.
	 */
	public void restart() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				readSettings();
				refreshInterval = 0;
				// Clearing activeProvider first makes updateRequests register anew even when the
				// provider and interval are unchanged.
				stopUpdates();
				updateRequests();
			}
		});
	}

	/**
	 * The last fix received, or null before the first.
	 */
	public Location getCurrentLocation() {
		return currentLocation;
	}

	/**
	 * The last fix, or one that tells why there is none; never null.
	 */
	public PositionFix getCurrentPosition() {
		return currentFix;
	}

	/**
	 * Measures a fix now and posts it to the server.
	 */
	public void forceGetPos() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				sendNextFix = true;
				updateRequests();
			}
		});
	}

	public void refreshPosition() {
		forceGetPos();
	}

	/**
	 * GPS (true) or the network source (false) for the following fixes.
	 */
	public void setHighAccuracy(final boolean high) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				highAccuracy = high;
				updateRequests();
			}
		});
	}

	/**
	 * Seconds between tracking fixes until the next restart.
	 */
	public void setRefreshInterval(final int seconds) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshInterval = seconds;
				updateRequests();
			}
		});
	}

	/**
	 * Answers listener on the main thread. With fresh false a fix already held is good enough
	 * and a failure is not reported (the listener waits for a fix). With fresh true a new fix is
	 * measured and a failure is reported as a fix without position.
	 */
	public void requestPosition(final PositionListener listener, final boolean fresh) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A good fix already held is answered at once with cached set to true, and no
				// updates are requested.
				if (!fresh && currentFix.isGood()) {
					listener.onPosition(currentFix, true);
					return;
				}
				listeners.addElement(listener);
				freshOnly.addElement(Boolean.valueOf(fresh));
				updateRequests();
			}
		});
	}

	/**
	 * Posts fix to the server; a fix without position is not sent. A tracked fix goes once: taken
	 * out of the held fixes, or not at all when its batch has been posted already.
	 */
	public void sendPosition(PositionFix fix) {
		if (fix == null || !fix.isGood()) {
			return;
		}
		// A held fix is taken out and posted alone. A fix that is not held during tracking time is
		// taken to have gone with its batch and is skipped. Outside tracking it is posted.
		if (!heldFixes.removeElement(fix) && trackingEnabled && isTrackingTime()) {
			return;
		}
		Vector<PositionFix> fixes = new Vector<PositionFix>();
		fixes.addElement(fix);
		sendPositions(fixes);
	}

	/**
	 * Posts the fixes in one {@code <pos>}.
	 */
	private void sendPositions(Vector<PositionFix> fixes) {
		HttpPosterService poster = MainApp.getHttpPosterService();
		// Nothing here puts the fixes back into heldFixes, so a batch passed in while the poster
		// is unbound is not posted.
		if (poster == null) {
			Logger.log("PMS: poster not bound, position not sent");
			return;
		}
		StringBuffer sb = new StringBuffer(XmlBuilder.HEADER);
		XmlBuilder.openTag(sb, "pos");
		XmlBuilder.addUserId(sb, SetupSettings.getInstance().getInt("user_id"));
		for (int i = 0; i < fixes.size(); i++) {
			PositionFix fix = fixes.elementAt(i);
			XmlBuilder.openTag(sb, "p");
			XmlBuilder.appendInt(sb, "t", fix.timestamp);
			XmlBuilder.appendString(sb, "lat", fix.latitude);
			XmlBuilder.appendString(sb, "lon", fix.longitude);
			XmlBuilder.appendInt(sb, "q", fix.fixQuality);
			XmlBuilder.appendInt(sb, "fl", fix.flags);
			XmlBuilder.appendInt(sb, "md", fix.mode);
			XmlBuilder.appendString(sb, "ft", String.valueOf(fix.fixType));
			XmlBuilder.closeTag(sb, "p");
		}
		XmlBuilder.closeTag(sb, "pos");
		poster.postWithCallback(MainApp.getServerUrl(), sb.toString(), false, new PostCallback() {
			@Override
			public void onResponse(String contentType, InputStream data) {
				String reply = Utils.readStream(data);
				// Any reply without <res>0</res> is only logged; the fixes are not sent again.
				if (reply.indexOf("<res>0</res>") < 0) {
					Logger.log("PMS: position reply " + reply);
				}
			}

			@Override
			public void onError(String message) {
				Logger.log("PMS: position not sent: " + message);
			}
		});
	}

	// ---- LocationListener

	@Override
	public void onLocationChanged(Location location) {
		if (location == null) {
			return;
		}
		PositionFix fix = new PositionFix(location);
		currentLocation = location;
		// currentFix is replaced before handleFix, so listeners and getters see the new fix.
		currentFix = fix;
		handleFix(fix, location.getTime() > 0 ? location.getTime() : System.currentTimeMillis());
	}

	@Override
	public void onProviderEnabled(String provider) {
		updateRequests();
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Clearing activeProvider keeps updateRequests from returning early, so it can switch to
		// another provider.
		if (provider.equals(activeProvider)) {
			stopUpdates();
		}
		updateRequests();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	// ---- inside

	private void handleFix(PositionFix fix, long timeMillis) {
		// With tracking on and send_threshold 3, the first two fixes are held and the third sends
		// all three. forceGetPos while two are held adds the new fix and sends three at once.
		boolean onDemand = sendNextFix || !listeners.isEmpty();
		boolean tracked = trackingEnabled && isTrackingTime();
		if (onDemand || tracked) {
			try {
				// The coordinates are parsed back from the Locale.US strings, which always use a
				// '.' decimal point.
				LocationHistoryDao.INSTANCE.insert(new LocationHistoryItem(timeMillis,
						Double.parseDouble(fix.latitude), Double.parseDouble(fix.longitude)));
			} catch (Exception e) {
				Logger.log("PMS: location history: " + e);
			}
		}
		// a fix asked for at once (forceGetPos) is posted with the held ones
		if (tracked || sendNextFix) {
			heldFixes.addElement(fix);
		}
		if (sendNextFix || heldFixes.size() >= getSendThreshold()) {
			sendNextFix = false;
			Vector<PositionFix> fixes = new Vector<PositionFix>(heldFixes);
			heldFixes.removeAllElements();
			sendPositions(fixes);
		}
		if (!listeners.isEmpty()) {
			// The listeners are copied and cleared before the callbacks run, so each waiting
			// listener is answered exactly once.
			Vector<PositionListener> waiting = new Vector<PositionListener>(listeners);
			listeners.removeAllElements();
			freshOnly.removeAllElements();
			for (int i = 0; i < waiting.size(); i++) {
				waiting.elementAt(i).onPosition(fix, false);
			}
		}
		// Once the on-demand work is done, this drops back to the tracking interval or stops
		// updates.
		updateRequests();
	}

	/**
	 * Requests, changes or stops location updates as tracking and the pending requests need.
	 */
	private void updateRequests() {
		// On demand the interval is 1000 ms; for tracking, gps_req_interval 60 gives 60000 ms.
		boolean onDemand = sendNextFix || !listeners.isEmpty();
		if (!onDemand) {
			handler.removeCallbacks(timeout);
		}
		if (!trackingEnabled && !onDemand) {
			stopUpdates();
			return;
		}
		// Mock mode feeds handleFix directly. Its closing updateRequests then sees no pending
		// demand, so the recursion stops after one fix.
		if (MockDataHelper.isMockMode()) {
			if (onDemand) {
				PositionFix fix = new PositionFix();
				MockDataHelper.fillMockLocation(fix);
				fix.status = PositionFix.STATUS_OK;
				fix.fixType = PositionFix.FIX_GOOD;
				currentFix = fix;
				handleFix(fix, fix.timestamp * 1000L);
			}
			return;
		}
		if (!hasLocationPermission()) {
			stopUpdates();
			// Losing the permission replaces even a good currentFix, which differs from the
			// no-provider case below.
			currentFix = PositionFix.failed(PositionFix.STATUS_RESTRICTED);
			failPending(PositionFix.STATUS_RESTRICTED);
			return;
		}
		String provider = chooseProvider();
		if (provider == null) {
			stopUpdates();
			if (!currentFix.isGood()) {
				currentFix = PositionFix.failed(PositionFix.STATUS_NO_PROVIDER);
			}
			failPending(PositionFix.STATUS_NO_PROVIDER);
			return;
		}
		long interval = onDemand ? ON_DEMAND_INTERVAL_MS : getTrackingIntervalSeconds() * 1000L;
		if (onDemand) {
			handler.removeCallbacks(timeout);
			handler.postDelayed(timeout, FIX_TIMEOUT_MS);
		}
		// Same provider and interval: the registration is kept, but the timeout above was still
		// restarted.
		if (provider.equals(activeProvider) && interval == activeInterval) {
			return;
		}
		stopUpdates();
		try {
			// A minimum distance of 0 means only the interval limits updates, and they are
			// delivered on the main looper.
			locationManager.requestLocationUpdates(provider, interval, 0f, this, Looper.getMainLooper());
			activeProvider = provider;
			activeInterval = interval;
			Logger.debug("PMS: updates from " + provider + " every " + interval + " ms");
		} catch (SecurityException e) {
			currentFix = PositionFix.failed(PositionFix.STATUS_RESTRICTED);
			failPending(PositionFix.STATUS_RESTRICTED);
		} catch (Exception e) {
			Logger.log("PMS: cannot request updates: " + e);
			failPending(PositionFix.STATUS_NO_PROVIDER);
		}
	}

	private void stopUpdates() {
		// A null activeProvider means nothing is registered, so removeUpdates is not called.
		if (activeProvider != null) {
			try {
				locationManager.removeUpdates(this);
			} catch (Exception e) {
				Logger.log("PMS: removeUpdates: " + e);
			}
			activeProvider = null;
			activeInterval = 0;
		}
	}

	/**
	 * Ends the pending requests: listeners that asked for a fresh fix hear a fix without position,
	 * the others keep waiting for the next request.
	 */
	private void failPending(int status) {
		handler.removeCallbacks(timeout);
		sendNextFix = false;
		if (listeners.isEmpty()) {
			return;
		}
		PositionFix failed = PositionFix.failed(status);
		Vector<PositionListener> waiting = new Vector<PositionListener>(listeners);
		Vector<Boolean> fresh = new Vector<Boolean>(freshOnly);
		listeners.removeAllElements();
		freshOnly.removeAllElements();
		for (int i = 0; i < waiting.size(); i++) {
			if (fresh.elementAt(i).booleanValue()) {
				waiting.elementAt(i).onPosition(failed, false);
			}
		}
	}

	/**
	 * High accuracy with GPS on picks GPS. Otherwise the network source is used when on, then GPS.
	 * For example, with high accuracy off and only GPS on, the result is GPS.
	 */
	private String chooseProvider() {
		boolean gps = isEnabled(LocationManager.GPS_PROVIDER);
		boolean network = isEnabled(LocationManager.NETWORK_PROVIDER);
		if (highAccuracy && gps) {
			return LocationManager.GPS_PROVIDER;
		}
		if (network) {
			return LocationManager.NETWORK_PROVIDER;
		}
		return gps ? LocationManager.GPS_PROVIDER : null;
	}

	private boolean isEnabled(String provider) {
		try {
			return locationManager.isProviderEnabled(provider);
		} catch (Exception e) {
			return false;
		}
	}

	private boolean hasLocationPermission() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	private void readSettings() {
		try {
			trackingEnabled = SetupSettings.getInstance().hasDevOptionFlag(16384);
		} catch (Exception e) {
			Logger.log("PMS: settings: " + e);
			trackingEnabled = false;
		}
	}

	private int getTrackingIntervalSeconds() {
		if (refreshInterval > 0) {
			return refreshInterval;
		}
		int seconds = SetupSettings.getInstance().getInt("gps_req_interval");
		// A setting of 0 or less falls back to 60 seconds.
		return seconds > 0 ? seconds : 60;
	}

	private int getSendThreshold() {
		int threshold = SetupSettings.getInstance().getInt("send_threshold");
		// A setting of 0 or less gives 1, so each tracked fix is posted on its own.
		return threshold > 0 ? threshold : 1;
	}

	/**
	 * True inside the tracking hours on a tracking day. Equal start and stop times mean all day;
	 * a start after the stop spans midnight.
	 */
	private boolean isTrackingTime() {
		SetupSettings settings = SetupSettings.getInstance();
		// The mask keeps seven day bits. Calendar.SUNDAY is 1, so Sunday gives bit 0 and Saturday
		// bit 6; a mask of 62 covers Monday to Friday.
		int days = settings.getInt("track_days_mask") & 0x7f;
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		if ((days & (1 << day)) == 0) {
			return false;
		}
		int start = settings.getInt("track_start_time");
		int stop = settings.getInt("track_stop_time");
		if (start == stop) {
			return true;
		}
		int now = Utils.getLocalTimestamp() % 86400;
		// With start 79200 and stop 21600, the window spans midnight: now = 3600 passes through
		// now <= stop.
		return start < stop ? now >= start && now <= stop : now >= start || now <= stop;
	}

	private void startInForeground() {
		Intent intent = new Intent(this, TrackingStatusActivity.class);
		// FLAG_IMMUTABLE exists only from API 23, so earlier versions pass 0.
		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
		PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, flags);
		Notification notification = NotificationHelper.createNotification(this, NOTIFICATION_ID,
				getString(R.string.position_service_title), getString(R.string.position_service_text), null,
				false, true, true, -1L, false, "cab_low_importance_channel", pendingIntent);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The foreground type argument exists only from API 29.
				startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
			} else {
				startForeground(NOTIFICATION_ID, notification);
			}
		} catch (Exception e) {
			// Android 14 refuses a location foreground service without the location permission.
			Logger.log("PMS: cannot run in the foreground: " + e);
			// If the foreground start is refused, the service stops itself instead of running in
			// the background.
			stopSelf();
		}
	}
}
