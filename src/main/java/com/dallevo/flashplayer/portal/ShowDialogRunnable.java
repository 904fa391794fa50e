package com.dallevo.flashplayer.portal;

import android.app.Activity;

/** Shows one of the screen's numbered dialogs; posted to the UI thread from the network threads. */
public class ShowDialogRunnable implements Runnable {
	private final Activity activity;
	private final int id;

	public ShowDialogRunnable(Activity activity, int id) {
		this.activity = activity;
		this.id = id;
	}

	public void run() {
		if (!activity.isFinishing()) {
			activity.showDialog(id);
		}
	}
}
