/*
 * Stand-in for the Adobe AIR runtime's player activity base (the runtime is not served). It sets a
 * plain content view, keeps the view the subclass hands it as the stage's target and logs the
 * screen size the subclass reports for that stage; the control hooks are the subclass's.
 */
package com.dallevo.flashplayer.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import log.Logger;

public abstract class AirPlayerBaseActivity extends Activity {
	private View targetView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new FrameLayout(this));
	}

	public void setTargetView(View view) {
		targetView = view;
		Logger.log("stage " + getScreenWidth() + "x" + getScreenHeight() + " on " + view);
	}

	public View getTargetView() {
		return targetView;
	}

	public abstract int getScreenWidth();

	public abstract int getScreenHeight();

	public abstract void onPlayerReset();

	public abstract void onClickPlay();

	public abstract void onClickStop();

	public abstract void onClickGoTo(int position);

	public abstract void onClickRewind();

	public abstract void onClickFastForward();

	public abstract void onClickZoomIn();

	public abstract void onClickZoomOut();
}
