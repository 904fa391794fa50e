/*
 * Hosts a FileListFragment in portrait orientation and passes it the launching intent's extras as
 * arguments. One check, whether the intent is a file-choose request, decides two things: whether
 * the action bar shows an Up arrow, and which menu is inflated. Up navigation returns to the
 * parent screen with a slide animation, and the settings item opens SettingsActivity.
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

import app.filebrowser.FileListFragment;

import com.dallevo.flashplayer.R;

import log.Logger;

public class FileListActivity extends AppCompatActivity {
    public final int value = 0;

    /**
     * Any failure here, including a null action bar when the theme provides none, is logged and
     * leaves the remaining action bar settings unapplied.
     */
    private void setupActionbar() {
        try {
            ActionBar supportActionBar = getSupportActionBar();
            // A file-choose request gets no Up arrow; other launches can navigate up to the parent
            // screen.
            if (!AppUtils.isFileChooseIntent(getIntent())) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }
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
        // In landscape the activity closes at once and returns before any layout or fragment is
        // created.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            finish();
            return;
        }
        setContentView(R.layout.activity_fragment_layout_file);
        // Runs only on first creation. After recreation the fragment manager restores the fragment
        // itself, so adding it again would stack a duplicate.
        if (bundle == null) {
            Fragment fileListFragment = new FileListFragment();
            fileListFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.titles, fileListFragment).commit();
        }
        setupActionbar();
        AppUtils.isEnabled();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the same file-choose check as the action bar, so the menu variant matches whether
        // the Up arrow is shown.
        if (!AppUtils.isFileChooseIntent(getIntent())) {
            getMenuInflater().inflate(R.menu.file_list_menu, menu);
        } else {
            getMenuInflater().inflate(R.menu.file_get_content_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        AppUtils.isEnabled();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Logger.log("onOptionsItemSelected()");
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Returns to the parent declared for this activity, then replaces the default
                // transition with a slide out to the right.
                NavUtils.navigateUpFromSameTask(this);
                overridePendingTransition(R.anim.activity_slide_in_right_with_scale_up, R.anim.activity_slide_out_right);
                return true;
            case R.id.menu_setting:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPause() {
        AppUtils.isEnabled();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Puts a constant marker entry into the state bundle before the superclass saves its own
        // entries, so the bundle is never empty.
        bundle.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(bundle);
    }
}
