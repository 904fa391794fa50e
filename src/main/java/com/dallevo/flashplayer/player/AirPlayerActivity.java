/*
 * Supplies the player base activity with the current display width and height and picks the view
 * it targets. Playback and zoom callbacks only log, and player reset does nothing.
 */
package com.dallevo.flashplayer.player;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import log.Logger;

public class AirPlayerActivity extends AirPlayerBaseActivity {

	@Override
	public int getScreenWidth() {
		// Display metrics reflect the current orientation, so width and height swap on rotation.
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	@Override
	public int getScreenHeight() {
		return getResources().getDisplayMetrics().heightPixels;
	}
	
	@Override
	public void onPlayerReset() {
	}
	@Override
	public void onClickPlay() {
		Logger.log("onClickPlay()");
	}
	@Override
	public void onClickStop() {
		Logger.log("onClickStop()");
	}
	@Override
	public void onClickGoTo(int position) {
		Logger.log("onClickGoTo() frame="+position);
	}
	@Override
	public void onClickRewind() {
		Logger.log("onClickRewind()");
	}
	@Override
	public void onClickFastForward() {
		Logger.log("onClickFasfForward()");
	}
	@Override
	public void onClickZoomIn() {
		Logger.log("onClickZoomIn()");
	}
	@Override
	public void onClickZoomOut() {
		Logger.log("onClickZoomOut()");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.log("onCreate");
		super.onCreate(savedInstanceState);

        // Takes the first child of the content frame, which is the layout's root view, so
        // super.onCreate must set the content view first.
        View root = ((FrameLayout)(findViewById(android.R.id.content))).getChildAt(0);
        setTargetView(root);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

}
