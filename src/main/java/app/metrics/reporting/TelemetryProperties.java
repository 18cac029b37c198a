package app.metrics.reporting;

import com.microsoft.appcenter.CustomProperties;

/**
 * Custom properties sent with analytics and crash reports (App Center).
 */
public class TelemetryProperties extends CustomProperties {
}
