/*
 * Closes streams while ignoring errors, drains streams, and copies one stream to another in chunks
 * of bufferSize bytes. After each chunk it asks an optional ProgressListener whether to go on.
 * shouldStopLoading turns a refusal into a stop only before 75% of the estimated total has been
 * copied.
 */
package imageutil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides I/O operations
 */
public abstract class IoUtils {

	public interface ProgressListener {
		boolean shouldContinue(int loaded, int total);
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				/* do nothing */
			}
		}
	}

	/**
	 * Copies stream, fires progress events by listener, can be interrupted by listener.
	 * 
	 * @param is
	 *            Input stream
	 * @param os
	 *            Output stream
	 * @param listener
	 *            null-ok; Listener of copying progress and controller of copying interrupting
	 * @param bufferSize
	 *            Buffer size of copying, also represents a step size of fires progress
	 *            events.
	 * @return <b>true</b> - if stream copied successfully; <b>false</b> - if copying was
	 *         interrupted by listener
	 * @throws IOException
	 */
	public static boolean copyStream(InputStream is, OutputStream os, ProgressListener listener, int bufferSize) throws IOException {
		int defaultSize = 512000;
		// available() is only an estimate; when it reports 0 or less, 512000 is used as the total
		// given to the listener, which also keeps the percentage in shouldStopLoading from
		// dividing by zero.
		int available = is.available();
		if (available <= 0) available = defaultSize;
		
		byte[] bytes = new byte[bufferSize];
		int count;
		// The listener is asked once at 0 bytes, so it can cancel before anything is written.
		if (shouldStopLoading(listener, 0, available)) return false;
		int total = 0;
		while ((count = is.read(bytes, 0, bufferSize)) != -1) {
			os.write(bytes, 0, count);
			total += count;
			if (shouldStopLoading(listener, total, available)) return false;
		}
		os.flush();
		return true;
	}

	/**
	 * Reads the stream to its end and closes it.
	 *
	 * @param stream
	 *            Input stream
	 */
	public static void consumeAndClose(InputStream stream) {
		byte[] buffer = new byte[32 * 1024]; // 32 Kb
		try {
			while (stream.read(buffer, 0, buffer.length) != -1);
		} catch (IOException e) {
			// A read failure ends the drain early, and the finally block still closes the stream.
			return;
		} finally {
			closeQuietly(stream);
		}
	}

	// A listener may only stop the copy while less than 75% has been copied
	private static boolean shouldStopLoading(ProgressListener l, int current, int total) {
		if (l != null) {
			// The percentage uses integer division: with a total of 512000, a refusal at 400000
			// bytes (78%) is ignored and copying goes on.
			if (!l.shouldContinue(current, total) && (long) current * 100 / total < 75 ) return true;
		}
		return false;
	}
}
