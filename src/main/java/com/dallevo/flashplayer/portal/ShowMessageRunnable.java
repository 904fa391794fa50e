package com.dallevo.flashplayer.portal;

import android.app.Activity;

/** Shows the message of a login check or an upload reply as a toast. */
public class ShowMessageRunnable extends ShowToastRunnable {

	public ShowMessageRunnable(Activity activity, String message) {
		super(activity, message);
	}
}
