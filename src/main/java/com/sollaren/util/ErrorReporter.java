/*
 * Saves the last crash and offers to mail it later. init, called once the Application exists,
 * records the app context and puts this singleton in front of the previous default handler. On a
 * crash, uncaughtException writes the report file, logs the error, then passes the crash on. On a
 * later start, reportLastError reads that file through Logger.readFile, opens a mail chooser and
 * deletes the file once the chooser is up.
 */
package com.sollaren.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.sollaren.mcomet2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

/**
 * Keeps a report of the last crash: init installs an uncaught-exception handler that writes the
 * stack trace with app and device data to a file before the previous handler ends the process.
 * reportLastError hands that report to a mail app and deletes it.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler
{
	private static final String REPORT_FILE = "last_error_report.txt";

	private static final ErrorReporter instance = new ErrorReporter();

	private Context context;
	private Thread.UncaughtExceptionHandler previousHandler;

	private ErrorReporter() {
	}

	public static ErrorReporter getInstance() {
		return instance;
	}

	public synchronized void init(Application application) {
		context = application.getApplicationContext();
		// previousHandler is kept only the first time, and nothing changes when this is already
		// the default, so a second init cannot chain the handler to itself, which would make it
		// call itself on every crash.
		if (previousHandler == null && Thread.getDefaultUncaughtExceptionHandler() != this) {
			previousHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Any failure while saving or logging is swallowed, so the previous handler is always
		// reached.
		try {
			saveReport(thread, ex);
			Logger.error(null, "Uncaught exception in thread " + thread.getName(), ex);
		} catch (Throwable ignore) {
		}
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * Sends the saved crash report by e-mail, through the app the user picks. With confirm set
	 * the user is asked first. to is the recipient address, or null to leave it to the user.
	 * Returns false when there is no report.
	 */
	public boolean reportLastError(final Activity activity, boolean confirm, final String to) {
		final File file = getReportFile();
		// Before init there is no context, so there is no file and the result is false; an empty
		// file, as left by a save that failed after opening it, also counts as no report.
		if (file == null || !file.exists() || file.length() == 0) {
			return false;
		}
		if (confirm) {
			new AlertDialog.Builder(activity)
					.setMessage(R.string.error_report_confirm)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							sendReport(activity, file, to);
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
		} else {
			sendReport(activity, file, to);
		}
		return true;
	}

	private void sendReport(Activity activity, File file, String to) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		if (to != null) {
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.error_report_subject, activity.getString(R.string.app_name)));
		StringBuffer report = new StringBuffer();
		Logger.readFile(file, report);
		intent.putExtra(Intent.EXTRA_TEXT, report.toString());
		try {
			activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.error_report_chooser)));
			// The file is deleted only once the chooser has started; when no app can take the
			// intent, it stays for the next try.
			file.delete();
		} catch (ActivityNotFoundException e) {
			Logger.log("ErrorReporter: no app to send the report: " + e);
		}
	}

	private File getReportFile() {
		return context == null ? null : new File(context.getFilesDir(), REPORT_FILE);
	}

	private void saveReport(Thread thread, Throwable ex) throws Exception {
		File file = getReportFile();
		if (file == null) {
			return;
		}
		// With append set to false the file is overwritten, so only the most recent crash is kept.
		Writer writer = new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8");
		try {
			writer.write("Time: " + new Date() + "\n");
			writer.write("Version: " + Utils.getAppVersion() + "\n");
			writer.write("Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + "\n");
			writer.write("Thread: " + thread.getName() + "\n\n");
			writer.write(Log.getStackTraceString(ex));
		} finally {
			writer.close();
		}
	}
}
