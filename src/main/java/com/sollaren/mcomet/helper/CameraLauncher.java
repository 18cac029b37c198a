/*
 * Wraps the intents that start other apps. The result-returning calls take an Activity and a
 * requestCode, so the photo, picked image or scanned code comes back to that activity's result
 * handling. The other calls start the app through a helper that adds a new-task flag for contexts
 * that are not activities.
 */
package com.sollaren.mcomet.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * Starts other apps: camera, gallery, barcode scanner, maps, browser and e-mail.
 */
public class CameraLauncher {

	/** Intent of the ZXing Barcode Scanner app, which returns the code in the SCAN_RESULT extra. */
	public static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";

	/**
	 * Opens the maps app on its directions screen.
	 */
	public static void openDirections(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1"));
		activity.startActivity(intent);
	}

	/**
	 * Shows the point lat,lon in the maps app, labelled with label when it is not empty.
	 */
	public static void openMap(Context context, String label, String lat, String lon) {
		String point = lat + "," + lon;
		String query = point;
		if (label != null && label.length() > 0) {
			// The label goes in parentheses after the point, URL-encoded: the label Depot 1 at
			// 1.5, 2.5 gives geo:1.5,2.5?q=1.5,2.5(Depot%201).
			query = point + "(" + Uri.encode(label) + ")";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + query));
		startActivity(context, intent);
	}

	public static void openUrl(Context context, String url) {
		startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Lets the user pick a mail app to send the files; chooserTitle titles the app chooser.
	 */
	public static void sendEmailWithAttachments(Context context, String chooserTitle, String[] to, String subject, String body, ArrayList<Uri> files) {
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		// The message/rfc822 type narrows the chooser to mail apps, and the read grant lets the
		// chosen app open the attached content URIs.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(context, Intent.createChooser(intent, chooserTitle));
	}

	/**
	 * The camera app writes the picture to output; the result comes back as requestCode.
	 */
	public static void captureImage(Activity activity, Uri output, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		// The camera app needs write access to fill output; the picture ends up at output.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * The picked picture comes back as the result's data URI.
	 */
	public static void pickImage(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// CATEGORY_OPENABLE limits the choice to content that can be opened as a stream.
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void scanBarcode(Activity activity, int requestCode) {
		Intent intent = new Intent(SCAN_ACTION);
		// Asks the scanner for 1D barcodes and QR codes only.
		intent.putExtra("SCAN_MODE", "ONE_D_MODE,QR_CODE_MODE");
		activity.startActivityForResult(intent, requestCode);
	}

	public static boolean isScannerAvailable(Context context) {
		// Check this before calling scanBarcode, because startActivityForResult throws
		// ActivityNotFoundException when no app handles SCAN_ACTION.
		return !context.getPackageManager().queryIntentActivities(new Intent(SCAN_ACTION), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	private static void startActivity(Context context, Intent intent) {
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK, or the system throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
