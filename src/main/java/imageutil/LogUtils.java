/*
 * Sends messages to Android's Log at a chosen priority. Arguments are formatted with
 * String.format, and a stack trace is appended when a Throwable is given. The volatile flags let
 * any thread switch verbose output and have the change seen by all threads.
 */
package imageutil;

import android.util.Log;

/**
 * Utility class for logging
 */
public abstract class LogUtils {
	private static volatile boolean verbose = false;
	private static volatile boolean enabled = true;

	public static void logVerbose(String message, Object... args) {
		if (verbose) {
			log(Log.DEBUG, null, message, args);
		}
	}

	public static void logError(String message, Object... args) {
		log(Log.ERROR, null, message, args);
	}

	public static void logThrowable(Throwable throwable) {
		log(Log.ERROR, throwable, null);
	}

	public static void logInfo(String message, Object... args) {
		log(Log.INFO, null, message, args);
	}

	private static void log(int priority, Throwable exsistingThrowable, String message, Object... args) {
		if (!enabled) return;

		// Formatting happens only when arguments are given, so a message with literal % signs and
		// no arguments is logged unchanged.
		if (args.length > 0) {
			message = String.format(message, args);
		}

		String log = message;

		if (exsistingThrowable != null) {
			// logThrowable passes no message, so the throwable's own message heads the output,
			// above its stack trace.
			if (message == null) message = exsistingThrowable.getMessage();
			log = String.format("%1$s\n%2$s", message, Log.getStackTraceString(exsistingThrowable));
		}

		Log.println(priority, com.nostra13.universalimageloader.core.ImageLoader.TAG, log);
	}

	public static void logWarning(String mes, Object... args) {
		log(Log.WARN, null, mes, args);
	}

	public static void setVerbose(boolean v) {
		verbose = v;
	}
}
