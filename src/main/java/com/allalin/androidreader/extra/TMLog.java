package com.allalin.androidreader.extra;

import android.content.Context;
import android.util.Log;

import com.allalin.androidreader.ReaderApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The reader's log: every entry goes to logcat, and all but the method traces (ed) are kept and
 * written by flush() to "twixl-publisher.log" in the app's external files folder, the file that
 * ErrorActivity attaches to a problem report.
 */
public class TMLog {
	public static final String LOG_FILE = "twixl-publisher.log";
	/**
	 * Entries waiting for flush(). All access is synchronized on this builder.
	 */
	private static final StringBuilder pending = new StringBuilder();

	public static void d(Class<?> c, String message) {
		Log.d(tag(c), message);
		keep("D", c, message);
	}

	public static void i(Class<?> c, String message) {
		Log.i(tag(c), message);
		keep("I", c, message);
	}

	public static void w(Class<?> c, String message) {
		Log.w(tag(c), message);
		keep("W", c, message);
	}

	public static void e(Class<?> c, String message) {
		// String.valueOf logs a null message as "null".
		Log.e(tag(c), String.valueOf(message));
		keep("E", c, message);
	}

	public static void e(Class<?> c, Throwable t) {
		// The throwable's toString is used as the message.
		e(c, String.valueOf(t), t);
	}

	public static void e(Class<?> c, String message, Throwable t) {
		Log.e(tag(c), String.valueOf(message), t);
		StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		keep("E", c, message + "\n" + trace);
	}

	/**
	 * Traces a method entry (logcat only).
	 */
	public static void ed(Class<?> c, String method) {
		Log.v(tag(c), method);
	}

	/**
	 * Appends the kept entries to the log file.
	 */
	public static void flush() {
		Context context = ReaderApplication.getAppContext();
		// Before the Application has set its context, or without external storage, nothing is
		// written and the entries stay pending.
		File dir = (context == null) ? null : context.getExternalFilesDir(null);
		synchronized (pending) {
			if (dir == null || pending.length() == 0)
				return;
			dir.mkdirs();
			// Opened in append mode, so the file keeps entries from earlier runs.
			try (FileWriter writer = new FileWriter(new File(dir, LOG_FILE), true)) {
				writer.write(pending.toString());
				// The buffer is cleared only after a successful write. On an IOException the
				// entries are kept for the next flush.
				pending.setLength(0);
			} catch (IOException e) {
				Log.e(tag(TMLog.class), "Unable to write the log file", e);
			}
		}
	}

	private static void keep(String level, Class<?> c, String message) {
		// A new SimpleDateFormat per call, because instances are not thread-safe. Formatting
		// happens outside the lock.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		synchronized (pending) {
			pending.append(time).append(' ').append(level).append('/').append(tag(c)).append(": ").append(message).append('\n');
		}
	}

	private static String tag(Class<?> c) {
		// A null class logs under the tag "TMLog".
		return (c == null) ? "TMLog" : c.getSimpleName();
	}
}
