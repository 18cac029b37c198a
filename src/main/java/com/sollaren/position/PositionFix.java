/*
 * Holds a position in the form it is stored and posted in, or the reason there is none. The
 * Location constructor fills every field from a platform fix and marks it good. failed() builds
 * one that has only a time and a status. isGood and getSummary read fixType first, and status
 * matters only when there is no fix.
 */
package com.sollaren.position;

import android.location.Location;
import android.location.LocationManager;

import com.sollaren.util.Utils;

import java.util.Locale;

/**
 * One position as the app keeps and sends it. fixType 'G' marks a good fix; any other value
 * means there is none, and status tells why.
 */
public class PositionFix
{
	public static final char FIX_GOOD = 'G';
	public static final char FIX_NONE = 'N';

	/** status: a fix is held */
	public static final int STATUS_OK = 0;
	/** status: no fix has come yet */
	public static final int STATUS_WAITING = 1;
	/** status: no location source is switched on */
	public static final int STATUS_NO_PROVIDER = 2;
	/** status: no fix came in time */
	public static final int STATUS_TIMEOUT = 3;
	/** status: the location permission is not granted */
	public static final int STATUS_RESTRICTED = 5;

	/** mode: the source of the fix */
	public static final int MODE_GPS = 1;
	/**
	 * The modes are exclusive: the Location constructor sets exactly one of them.
	 */
	public static final int MODE_NETWORK = 2;
	public static final int MODE_OTHER = 4;

	/** flags: what the fix carries besides the position */
	public static final int FLAG_ACCURACY = 1;
	/**
	 * These are OR-ed together; for example, a fix with accuracy and speed has flags 1 | 4 = 5.
	 */
	public static final int FLAG_ALTITUDE = 2;
	public static final int FLAG_SPEED = 4;
	public static final int FLAG_BEARING = 8;

	/** Unix seconds of the fix. */
	public int timestamp;
	/** Decimal degrees, written with a '.' whatever the locale. */
	public String latitude;
	public String longitude;
	public int flags;
	/**
	 * The defaults, WAITING with FIX_NONE, make a PositionFix built with no arguments read as
	 * still waiting, with null coordinates.
	 */
	public int status = STATUS_WAITING;
	/** Horizontal accuracy in metres, 0 when unknown. */
	public int fixQuality;
	public int mode;
	public char fixType = FIX_NONE;

	public PositionFix() {
	}

	public PositionFix(Location location) {
		long time = location.getTime();
		// Converts milliseconds to seconds, so 123456789 ms becomes 123456 s. A time of 0 or less
		// falls back to the current time.
		timestamp = time > 0 ? (int) (time / 1000L) : Utils.getCurrentSeconds();
		// Six decimals in Locale.US, so 51.5 is written as "51.500000" even where the locale uses
		// a decimal comma.
		latitude = String.format(Locale.US, "%.6f", location.getLatitude());
		longitude = String.format(Locale.US, "%.6f", location.getLongitude());
		if (location.hasAccuracy()) {
			flags |= FLAG_ACCURACY;
			// Rounds to the nearest metre, so an accuracy of 12.5 m is stored as 13.
			fixQuality = Math.round(location.getAccuracy());
		}
		if (location.hasAltitude()) flags |= FLAG_ALTITUDE;
		if (location.hasSpeed()) flags |= FLAG_SPEED;
		if (location.hasBearing()) flags |= FLAG_BEARING;
		// Any provider other than gps or network, such as fused, is stored as MODE_OTHER.
		if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
			mode = MODE_GPS;
		} else if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
			mode = MODE_NETWORK;
		} else {
			mode = MODE_OTHER;
		}
		status = STATUS_OK;
		fixType = FIX_GOOD;
	}

	/**
	 * A fix without a position that tells why there is none.
	 */
	public static PositionFix failed(int status) {
		PositionFix fix = new PositionFix();
		// latitude and longitude stay null, so this fix must not be sent; sendPosition checks
		// isGood for that reason.
		fix.timestamp = Utils.getCurrentSeconds();
		fix.status = status;
		return fix;
	}

	public boolean isGood() {
		return fixType == FIX_GOOD;
	}

	/**
	 * The text of the tracking status screen.
	 */
	public String getSummary() {
		// A fix that is not good but has STATUS_OK or STATUS_WAITING falls through to the default
		// waiting text.
		if (fixType != FIX_GOOD) {
			switch (status) {
				case STATUS_RESTRICTED:
					return "No position: location permission is not granted.";
				case STATUS_NO_PROVIDER:
					return "No position: location is switched off on this device.";
				case STATUS_TIMEOUT:
					return "No position: no fix could be obtained.";
				default:
					return "Waiting for a position...";
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("Latitude: ").append(latitude).append('\n');
		sb.append("Longitude: ").append(longitude).append('\n');
		if ((flags & FLAG_ACCURACY) != 0) {
			sb.append("Accuracy: ").append(fixQuality).append(" m\n");
		}
		sb.append("Source: ").append(mode == MODE_GPS ? "GPS" : mode == MODE_NETWORK ? "Network" : "Other").append('\n');
		sb.append("Time: ").append(Utils.formatDateTimeLocal(timestamp));
		return sb.toString();
	}
}
