// Stand-in for the legacy AdMob SDK's banner view (the SDK is not served): an empty view that
// takes no room, loads nothing and shows no ad.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		setVisibility(View.GONE);
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
