package com.dallevo.flashplayer.portal;

import android.app.Activity;
import android.widget.Toast;

/** Shows a server's message as a toast; posted to the UI thread from the network threads. */
public class ShowToastRunnable implements Runnable {
	private final Activity activity;
	private final String message;

	public ShowToastRunnable(Activity activity, String message) {
		this.activity = activity;
		this.message = message;
	}

	public void run() {
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}
}
