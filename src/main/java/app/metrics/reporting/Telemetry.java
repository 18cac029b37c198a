package app.metrics.reporting;

import android.app.Application;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.AppCenterService;

/**
 * Analytics and crash reporting through App Center.
 */
public class Telemetry {

	public static void start(Application application, String key, Class<? extends AppCenterService>... services) {
		AppCenter.start(application, key, services);
	}

	public static void setUserId(String userId) {
		AppCenter.setUserId(userId);
	}

	public static void setCustomProperties(TelemetryProperties properties) {
		AppCenter.setCustomProperties(properties);
	}
}
