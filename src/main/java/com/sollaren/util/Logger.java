/*
 * Writes each message to logcat and appends it, with a time stamp and a one-letter level, to the
 * current one of two log files. The static helpers only choose the level and tag; all of them pass
 * through the synchronized write. The current file name is picked lazily from the files'
 * modification times and switched when the file grows past the limit. getDebugInfo and
 * ErrorReporter read the files back through readFile.
 */
package com.sollaren.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.sollaren.mcomet.MainApp;
import com.sollaren.ui.activity.DebugActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The debug log. Every line goes to android.util.Log and to one of two files in the external
 * files directory, mcometdebuglogA.txt and mcometdebuglogB.txt. When the current file passes
 * MAX_FILE_SIZE the other one is emptied and written next, so the two together always hold the
 * latest lines. DebugActivity shows getDebugInfo and zips and mails both files.
 */
public class Logger
{
	private static final String TAG = "mComet";
	private static final String FILE_A = "mcometdebuglogA.txt";
	private static final String FILE_B = "mcometdebuglogB.txt";
	/**
	 * 256 * 1024 = 262144 bytes; a file is switched only once it is already larger, so each file
	 * ends up to one line past this.
	 */
	private static final long MAX_FILE_SIZE = 256 * 1024;

	private static final Logger instance = new Logger();

	/**
	 * SimpleDateFormat is not thread-safe; it is used only inside the synchronized write.
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	/** The file being written: FILE_A or FILE_B; chosen on the first write. */
	private String currentFile = null;

	private Logger() {
	}

	public static Logger getInstance() {
		return instance;
	}

	public static void log(String msg) {
		instance.write(Log.INFO, TAG, msg, null);
	}

	public static void log(String tag, String msg) {
		instance.write(Log.INFO, tag, msg, null);
	}

	public static void debug(String msg) {
		instance.write(Log.DEBUG, TAG, msg, null);
	}

	public static void info(String msg) {
		instance.write(Log.INFO, TAG, msg, null);
	}

	public static void info(String tag, String msg) {
		instance.write(Log.INFO, tag, msg, null);
	}

	public static void error(String msg) {
		instance.write(Log.ERROR, TAG, msg, null);
	}

	/**
	 * tag may be null; the stack trace of t is logged with the message.
	 */
	public static void error(String tag, String msg, Throwable t) {
		instance.write(Log.ERROR, tag == null ? TAG : tag, msg, t);
	}

	public static void trace(String tag, String msg) {
		instance.write(Log.VERBOSE, tag, msg, null);
	}

	public static void logLifecycle(String tag, String event) {
		instance.write(Log.INFO, tag, "Lifecycle: " + event, null);
	}

	/**
	 * Records a change of the setup id ("old->new"), which resets the local data.
	 */
	public static void logSetupChange(String change) {
		instance.write(Log.WARN, TAG, "Setup changed: " + change, null);
	}

	/**
	 * The text DebugActivity shows: app and device data, then the log, oldest line first. With
	 * includeOlder false only the file being written is read, else the other file comes first.
	 */
	public synchronized String getDebugInfo(boolean includeOlder) {
		StringBuffer sb = new StringBuffer();
		sb.append("Version: ").append(Utils.getAppVersion()).append('\n');
		sb.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
				.append(", Android ").append(Build.VERSION.RELEASE).append('\n');
		sb.append('\n');
		File dir = getLogDirectory();
		if (dir == null) {
			sb.append("No log files available");
			return sb.toString();
		}
		String current = getCurrentFile(dir);
		if (includeOlder) {
			// The other file is the older one, so it goes first: with B current, A is read and
			// then B.
			readFile(new File(dir, FILE_A.equals(current) ? FILE_B : FILE_A), sb);
		}
		readFile(new File(dir, current), sb);
		return sb.toString();
	}

	/**
	 * The hidden gesture (fling right, fling left, double tap) opens the debug screen.
	 */
	public void handleSecretGesture(Activity activity) {
		openDebugScreen(activity);
	}

	public void openDebugScreen(Activity activity) {
		activity.startActivity(new Intent(activity, DebugActivity.class));
	}

	private synchronized void write(int level, String tag, String msg, Throwable t) {
		if (tag == null) {
			tag = TAG;
		}
		if (msg == null) {
			msg = "null";
		}
		if (t != null) {
			msg = msg + '\n' + Log.getStackTraceString(t);
		}
		// logcat gets the line before any file work, so it still appears when there is no log
		// directory or the file write fails.
		Log.println(level, tag, msg);

		File dir = getLogDirectory();
		if (dir == null) {
			return;
		}
		FileWriter writer = null;
		try {
			File file = new File(dir, getCurrentFile(dir));
			// Example: with A current at 262200 bytes, currentFile becomes B, B is deleted, and
			// this line starts the new B; A keeps its lines until the next switch back empties it.
			if (file.length() > MAX_FILE_SIZE) {
				currentFile = FILE_A.equals(currentFile) ? FILE_B : FILE_A;
				file = new File(dir, currentFile);
				file.delete();
			}
			// Append mode; a new FileWriter per line, closed in finally, means each line is
			// flushed before write returns.
			writer = new FileWriter(file, true);
			writer.write(timeFormat.format(new Date()) + " " + levelName(level) + " " + tag + ": " + msg + "\n");
		} catch (Exception e) {
			Log.w(TAG, "Logger: cannot write the log file: " + e);
		} finally {
			try {
				if (writer != null) writer.close();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * The external files directory, or null while there is no application context or no
	 * external storage.
	 */
	private static File getLogDirectory() {
		try {
			Context ctx = MainApp.getAppContext();
			// A null external files directory means no usable external storage; logging then goes
			// to logcat only, and any exception here is treated the same way.
			if (ctx == null || ctx.getExternalFilesDir(null) == null) {
				return null;
			}
			return Utils.getExternalFilesDirectory();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * After a restart the more recently written file is continued.
	 */
	private String getCurrentFile(File dir) {
		if (currentFile == null) {
			File a = new File(dir, FILE_A);
			File b = new File(dir, FILE_B);
			// A missing file's lastModified is 0, so with neither file or only A present the
			// choice is A; B is chosen only when it exists and is newer.
			currentFile = b.exists() && b.lastModified() > a.lastModified() ? FILE_B : FILE_A;
		}
		return currentFile;
	}

	/**
	 * Package-private so that ErrorReporter can read its report with it; a read error is appended
	 * to the text rather than thrown, and a missing file adds nothing.
	 */
	static void readFile(File file, StringBuffer sb) {
		if (!file.exists()) {
			return;
		}
		Reader reader = null;
		try {
			reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
			char[] buf = new char[4096];
			int n;
			while ((n = reader.read(buf)) != -1) {
				sb.append(buf, 0, n);
			}
		} catch (Exception e) {
			sb.append("Cannot read ").append(file.getName()).append(": ").append(e).append('\n');
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (Exception ignore) {
			}
		}
	}

	private static String levelName(int level) {
		switch (level) {
			case Log.VERBOSE: return "T";
			case Log.DEBUG: return "D";
			case Log.WARN: return "W";
			case Log.ERROR: return "E";
			// INFO and any unknown level both print as I.
			default: return "I";
		}
	}
}
