/*
 * Hosts a BoardShowFragment that fills the content area and takes the launching intent's extras as
 * its arguments. It also sets up an action bar with a custom title view, up navigation and a
 * settings menu entry. The fragment is added only on first creation, and after recreation the
 * fragment manager restores it.
 */
package com.dallevo.flashplayer.activity;

import android.content.Intent;
import android.os.Bundle;
import androidx.core.app.NavUtils;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dallevo.flashplayer.R;
import com.dallevo.flashplayer.fragment.BoardShowFragment;
import com.fennenia.log.L;

public class BoardShowActivity extends AppCompatActivity {
	public final int REQUEST_WRITE_EXTERNAL_STORAGE = 0;
	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		L.v("onCreate()");
		super.onCreate(savedInstanceState);
		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// On recreation the framework brings back the existing fragment, so adding another here
		// would stack a duplicate on top of it.
		if (savedInstanceState == null) {
			BoardShowFragment details = new BoardShowFragment();
			details.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, details).commit();

		}

		setupActionbar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void setupActionbar() {
		try {
			ActionBar ab = getSupportActionBar();
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayUseLogoEnabled(false);
			ab.setDisplayShowHomeEnabled(true);
			ab.setDisplayShowTitleEnabled(false);

			ab.setDisplayShowCustomEnabled(true);
			// The custom view has to be set before getCustomView is called below, because until
			// then it returns null.
			ab.setCustomView(R.layout.actionbar_view);
			
			// The title and subtitle show these fixed strings, not data taken from the intent.
			String from = "From";
			String name = "Name";
			ab.setIcon(R.drawable.app_icon);

			TextView title = (TextView) ab.getCustomView().findViewById(R.id.actionbar_title);
			title.setText(name);
			TextView subTitle = (TextView) ab.getCustomView().findViewById(R.id.actionbar_subtitle);
			subTitle.setText(from);
		} catch (Exception e) {
			L.e(e);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.board_show_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		L.v("onOptionsItemSelected()");
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up returns to the parent activity declared for this one, then plays the
			// slide-out-right animation pair.
			NavUtils.navigateUpFromSameTask(this);
			overridePendingTransition(R.anim.activity_slide_in_right_with_scale_up, R.anim.activity_slide_out_right);
			break;
		case R.id.menu_setting:
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			startActivity(settingsIntent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			
		}
		return result;
	}
}
