/*
 * Main screen that inflates the main list layout, shows the app name and installed version in the
 * action bar, and opens settings from the menu. Settings is started for a result with request code
 * 100. When it returns, onActivityResult notifies the registered ResultListener, so other code can
 * react once settings closes. onCreateDialog builds an unlicensed-state dialog whose buttons call
 * retry, open the store page, or close the activity.
 */
package com.dallevo.flashplayer.activity;

import app.util.AppUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dallevo.flashplayer.R;

import log.Logger;

public class MainListActivity extends AppCompatActivity {

    // Placeholder salt.
    private static final byte[] salt = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private ResultListener resultListener;

    private void retry() {
    }

    /**
     * Reads the version name of this package. If the lookup fails, it logs the error and returns
     * an empty string, so the subtitle is blank rather than the screen failing.
     */
    private String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(e);
            return "";
        }
    }

    /**
     * Runs before setContentView. Any exception, such as a null action bar, is logged and stops
     * the remaining configuration.
     */
    private void setupActionbar() {
        Logger.log("setupActionbar()");
        try {
            ActionBar supportActionBar = getSupportActionBar();
            supportActionBar.setDisplayHomeAsUpEnabled(false);
            supportActionBar.setDisplayUseLogoEnabled(false);
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(false);
            supportActionBar.setDisplayShowCustomEnabled(true);
            supportActionBar.setCustomView(R.layout.actionbar_view);
            supportActionBar.setIcon(R.drawable.app_icon);
            ((TextView) supportActionBar.getCustomView().findViewById(R.id.actionbar_title)).setText(R.string.swf_player);
            ((TextView) supportActionBar.getCustomView().findViewById(R.id.actionbar_subtitle)).setText(getVersionName());
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Callback run when the settings screen started from the menu returns to this activity.
     */
    public interface ResultListener {
        void onResult();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Logger.log("onActivityResult() requestCode=" + requestCode + " resultCode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, intent);
        // Fires for any result code, but only for request 100 and only when a listener has been
        // set.
        if (requestCode == 100 && this.resultListener != null) {
            this.resultListener.onResult();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        Logger.log("onCreate()");
        super.onCreate(bundle);
        setupActionbar();
        setContentView(R.layout.activity_fragment_layout_main);
        if (AppUtils.isEnabled()) {
        }
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        // Dialog id 1 selects the retry variant, with the retry body and a Retry button. Any other
        // id shows the default body with a Buy button.
        boolean z = i == 1;
        // The dialog is not cancelable, so Back or a touch outside cannot dismiss it; the user
        // must press one of the two buttons.
        AlertDialog.Builder cancelable = new AlertDialog.Builder(this).setTitle(R.string.unlicensed_dialog_title).setMessage(z ? R.string.unlicensed_dialog_retry_body : R.string.unlicensed_dialog_body).setCancelable(false);
        int i2 = z ? R.string.retry_button : R.string.buy_button;
        final boolean z2 = z;
        AlertDialog.Builder positiveButton = cancelable.setPositiveButton(i2, new DialogInterface.OnClickListener() {
            boolean retry;

            {
                this.retry = z2;
            }

            @Override
            public void onClick(DialogInterface dialogInterface, int i3) {
                if (this.retry) {
                    MainListActivity.this.retry();
                } else {
                    // Buy path: opens the store page for this package, then closes the activity.
                    AppUtils.openMarketPage(MainListActivity.this, MainListActivity.this.getPackageName());
                    MainListActivity.this.finish();
                }
            }
        });
        return positiveButton.setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i3) {
                MainListActivity.this.finish();
            }
        }).create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_list_menu, menu);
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
            case R.id.menu_setting:
                // Request code 100 is the value onActivityResult checks before notifying the
                // listener.
                startActivityForResult(new Intent(this, SettingsActivity.class), 100);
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

    /**
     * Holds a single listener. A new call replaces the previous one, and passing null stops
     * notifications.
     */
    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }
}
