/*
 * Detects a su binary and runs lists of commands through a su or sh process, reporting progress to
 * an optional Handler. doExec writes each command to the shell's input and posts a message after
 * each one. It then sends exit, drains the merged output and waits for the process before posting
 * a final message.
 */
package com.dallevo.flashplayer.util;

import android.os.Handler;
import android.os.Message;

import com.fennenia.log.L;

import java.io.DataInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to detect root access and to run commands in a shell.
 */
public class ShellInterface {

	public static boolean isRoot() {
		// Two fixed paths are checked first, and su is actually started only if both are absent.
		if (new File("/system/bin/su").exists()) {
			L.v("/system/bin/su - exist (rooted)");
			return true;
		}
		if (new File("/system/xbin/su").exists()) {
			L.v("/system/xbin/su - exist (rooted)");
			return true;
		}
		// A successful exec("su") means su is there; if it throws, su is absent.
		try {
			Runtime.getRuntime().exec("su").destroy();
			L.v("su rooted");
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	public static void doExec(String[] cmds, boolean isSuNeeded, Handler h) {
		Process process = null;
		DataInputStream osRes = null;
		List<String> res = new ArrayList<String>();
		PrintWriter pw = null;
		int progress = 0;
		try {
			if (isSuNeeded) {
				L.i("Starting exec of su");
				// redirectErrorStream merges stderr into stdout, so draining the single input
				// stream below covers both.
				process = new ProcessBuilder("su").redirectErrorStream(true).start();
			} else {
				L.i("Starting exec of sh");
				process = new ProcessBuilder("sh").redirectErrorStream(true).start();
			}
			progress = 1;
			pw = new PrintWriter(process.getOutputStream());

			L.i("Starting command loop");
			for (String single : cmds) {
				L.i("Executing [" + single + "]");

				pw.println(single + "\n");
				pw.flush();

				Message msg = null;
				if (h != null) {
					msg = Message.obtain();
					msg.arg1 = progress;
					progress++;
					// Progress messages carry a running count in arg1, starting at 1, with arg2
					// set to -1; for example, three commands send arg1 values of 1, 2 and 3.
					msg.arg2 = -1;
					h.sendMessage(msg);
				}
				// Each command adds this pause, so ten commands take at least two seconds.
				Thread.sleep(200);
			}

			pw.println("exit\n");
			pw.flush();
			// The output is read to its end, so the shell never blocks on a full pipe.
			osRes = new DataInputStream(process.getInputStream());
			while (osRes.read(new byte[4096]) != -1) {
			}
			process.waitFor();
			Message msg = null;
			if (h != null) {
				msg = Message.obtain();
				// Completion is signalled with arg2 = 0 and arg1 = 0 for success, while the error
				// path below sends arg1 = 1.
				msg.arg1 = 0;
				msg.arg2 = 0;
				h.sendMessage(msg);
			}
		} catch (Exception e) {
			L.d("Unexpected error - Here is what I know: " + e.getMessage(), e);
			e.printStackTrace();
			Message msg = null;
			if (h != null) {
				msg = Message.obtain();
				msg.arg1 = 1;
				msg.arg2 = 0;
				h.sendMessage(msg);
			}
			res.add(e.getMessage());
		} finally {
			try {
				if (pw != null)
					pw.close();
				if (osRes != null)
					osRes.close();
				process.destroy();
			} catch (Exception e) {
			}
		}
	}
}
