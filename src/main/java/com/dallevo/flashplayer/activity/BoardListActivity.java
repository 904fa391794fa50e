package com.dallevo.flashplayer.activity;

import android.content.Intent;
import android.os.Bundle;
import androidx.core.app.NavUtils;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dallevo.flashplayer.R;
import com.dallevo.flashplayer.fragment.BoardListFragment;
import com.fennenia.log.L;

/**
 * The board list of dallevo.net. It also takes texts, pictures and SWF files shared to it, which
 * fill the fragment's post form.
 */
public class BoardListActivity extends AppCompatActivity {
	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		L.v("onCreate()");
		super.onCreate(savedInstanceState);
		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		if (savedInstanceState == null) {
			BoardListFragment titles = BoardListFragment.newInstance(0);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, titles).commit();
		}

		setupActionbar();
	}

	private void setupActionbar() {
		try {
			ActionBar ab = getSupportActionBar();
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayUseLogoEnabled(false);
			ab.setDisplayShowHomeEnabled(true);
			ab.setDisplayShowTitleEnabled(false);

			ab.setDisplayShowCustomEnabled(true);
			ab.setCustomView(R.layout.actionbar_view);
			ab.setIcon(R.drawable.app_icon);
		} catch (Exception e) {
			L.e(e);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.board_list_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		L.v("onOptionsItemSelected()");
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			overridePendingTransition(R.anim.activity_slide_in_right_with_scale_up, R.anim.activity_slide_out_right);
			break;
		case R.id.menu_setting:
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			startActivity(settingsIntent);
			break;
		default:
			// menu_refresh goes on to the list fragment.
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
