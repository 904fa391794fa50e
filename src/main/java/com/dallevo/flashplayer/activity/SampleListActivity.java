/*
 * Portrait-only screen hosting a SampleListFragment, which receives the launching intent's extras
 * as arguments. The action bar shows the Up arrow and a custom title view. The menu offers Up
 * navigation back to the parent with a slide animation, plus a settings entry that opens
 * SettingsActivity without requesting a result.
 */
package com.dallevo.flashplayer.activity;

import app.util.AppUtils;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;

import com.dallevo.flashplayer.R;
import com.dallevo.flashplayer.fragment.SampleListFragment;

import log.Logger;

public class SampleListActivity extends AppCompatActivity {
    /**
     * Unlike the file list, Up is enabled unconditionally. Any exception, such as a null action
     * bar, is logged and skips the rest.
     */
    private void setupActionbar() {
        try {
            ActionBar supportActionBar = getSupportActionBar();
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayUseLogoEnabled(false);
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(false);
            supportActionBar.setDisplayShowCustomEnabled(true);
            supportActionBar.setCustomView(R.layout.actionbar_view);
            supportActionBar.setIcon(R.drawable.app_icon);
            ((TextView) supportActionBar.getCustomView().findViewById(R.id.actionbar_title)).setText("Name");
            ((TextView) supportActionBar.getCustomView().findViewById(R.id.actionbar_subtitle)).setText("From");
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Landscape launches finish immediately and return before a layout is inflated or a
        // fragment added.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            finish();
            return;
        }
        setContentView(R.layout.activity_fragment_layout_samples);
        // Added only on first creation, because the fragment manager restores the fragment after
        // recreation; adding it again would duplicate it.
        if (bundle == null) {
            Fragment sampleListFragment = new SampleListFragment();
            sampleListFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.titles, sampleListFragment).commit();
        }
        setupActionbar();
        AppUtils.isEnabled();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sample_list_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Logger.log("onOptionsItemSelected()");
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Navigates to the declared parent and replaces the default transition with a
                // slide to the right.
                NavUtils.navigateUpFromSameTask(this);
                overridePendingTransition(R.anim.activity_slide_in_right_with_scale_up, R.anim.activity_slide_out_right);
                return true;
            case R.id.menu_setting:
                // Plain startActivity: unlike the main list, no result is requested, so no
                // listener is notified when settings returns.
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Adds a constant marker entry to the saved state before the superclass writes its own
        // entries.
        bundle.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(bundle);
    }
}
