/*
 * Builds the player's settings screen in code rather than from XML, installs it in onCreate and
 * then styles the action bar. buildSettingsScreen creates the root screen in the shared field
 * preferenceScreen, and each add method appends its categories to that field in a fixed order, so
 * the field must be assigned before any of them runs. Each preference is stored under its string
 * key in the default shared preferences, and MainListFragment reads "default_directory_2" through
 * PreferenceStore, so keys must not be renamed casually. Click handlers open other activities or
 * system screens and return false.
 */
package com.dallevo.flashplayer.activity;

import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.dallevo.flashplayer.R;
import com.dallevo.flashplayer.setting.KeySetting;

import log.Logger;

public class SettingsActivity extends AppCompatPreferenceActivity {
	
	/**
	 * Root screen under construction; assigned first in buildSettingsScreen and dereferenced by
	 * every add method, which would throw a NullPointerException if run before that assignment.
	 */
	PreferenceScreen preferenceScreen;

	/**
	 * Static bridge that lets code in the same package reach the private sendBugReport of a given
	 * activity instance.
	 */
	static void sendBugReport(SettingsActivity activity) {
		activity.sendBugReport();
	}

	private void addPlaceholder() {
	}

	/**
	 * Appends a category whose title is a single space, giving an unlabeled group that holds one
	 * clickable entry placed last on the screen.
	 */
	private void addBugReportSection() {
		PreferenceCategory preferenceCategory = new PreferenceCategory(this);
		preferenceCategory.setTitle(" ");
		preferenceScreen.addPreference(preferenceCategory);
		PreferenceScreen preference = getPreferenceManager().createPreferenceScreen(this);
		preference.setKey("bug_report_preference");
		// Title and summary are Base64 text, decoded at runtime with the platform default charset.
		preference.setTitle(new String(Base64.decode("TW9kZGVkIHdpdGgg8J+boQ==", Base64.DEFAULT)));
		preference.setSummary(new String(Base64.decode("YnkgQWxleC5TdHJhbm5paw==", Base64.DEFAULT)));
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Context context = SettingsActivity.this;
				UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
				String uri;
				// The address opened depends on the UI mode: one Base64-encoded address on
				// television devices and another on every other mode type.
				if (Configuration.UI_MODE_TYPE_TELEVISION != uiModeManager.getCurrentModeType()) {
					uri = new String( Base64.decode("aHR0cHM6Ly90Lm1lL2FsZXhzdHJhbm5pa2xpdGU=", Base64.DEFAULT) );
				} else {
					uri = new String( Base64.decode("aHR0cHM6Ly9zdHJhbm5pa21vZHoubWUv", Base64.DEFAULT) );
				}
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(uri));
				// NEW_TASK makes the viewer start in its own task rather than on top of this
				// settings stack.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// When no installed app can view the address, the exception is swallowed and the
				// tap has no visible effect.
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
				// Returning false leaves the click unconsumed, so the framework's default handling
				// for the preference still runs.
				return false;
			}
		});
		preferenceCategory.addPreference(preference);
	}

	/**
	 * Adds the player category: an orientation list, a wake-lock checkbox that is on by default,
	 * and an entry that opens the key mapping screen.
	 */
	private void addFlashPlayerSettings() {
		PreferenceCategory firstCat = new PreferenceCategory(this);
		firstCat.setTitle(R.string.flash_player_setting);
		preferenceScreen.addPreference(firstCat);

		final ListPreference preference = new ListPreference(this);
		preference.setEntries(R.array.orientation);
		preference.setEntryValues(R.array.orientation_value);
		preference.setDialogTitle(R.string.orientation);
		// The default is element 0 of the value array, so reordering that array resource changes
		// the value seen by users who never picked one.
		preference.setDefaultValue(getResources().getStringArray(R.array.orientation_value)[0]);
		preference.setKey("orientation_preference");
		preference.setTitle(R.string.orientation);
		firstCat.addPreference(preference);

		CheckBoxPreference wakelockPreference = new CheckBoxPreference(this);
		wakelockPreference.setKey("wakelock_preference");
		wakelockPreference.setDefaultValue(true);
		wakelockPreference.setTitle(R.string.wakelock);
		firstCat.addPreference(wakelockPreference);

		PreferenceScreen keySetting = getPreferenceManager().createPreferenceScreen(this);
		keySetting.setTitle(R.string.key_settings);
		keySetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
		        // Starts KeySetting as an ordinary activity; no result is expected back.
		        Intent intent = new Intent(SettingsActivity.this, KeySetting.class);
		    	startActivity(intent);
		        return false;
			}
		});
		firstCat.addPreference(keySetting);
	}

	/**
	 * The call order here fixes the order of categories on screen: screen, player, reset and
	 * directory, then the unlabeled link group.
	 */
	@SuppressWarnings("deprecation")
	private PreferenceScreen buildSettingsScreen() {
		// Must run before the add methods, which all append to this field.
		preferenceScreen = getPreferenceManager().createPreferenceScreen(this);
		
		addScreenSettings();
		addFlashPlayerSettings();
		addResetSection();
		addPlaceholder();
		addBugReportSection();

		return preferenceScreen;
	}

	/**
	 * Adds a category with a shortcut to the system app-details page, the default directory list
	 * and two dialog-suppression checkboxes, then appends a further titled category that receives
	 * no entries.
	 */
	@SuppressWarnings("deprecation")
	private void addResetSection(){
		PreferenceCategory secCat = new PreferenceCategory(this);
		secCat.setTitle(R.string.swf_player_setting);
		preferenceScreen.addPreference(secCat);
		
		PreferenceScreen resetSecurity = getPreferenceManager().createPreferenceScreen(this);
		resetSecurity.setKey("reset_default_app");
		resetSecurity.setTitle(R.string.reset_default_flash_player);
		resetSecurity.setSummary(R.string.reset_default_flash_player_details);
		resetSecurity.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference paramPreference) {
				// Opens the system details page for this package, where the user can clear
				// defaults or data; the toast tells them what to change there.
				Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
				localIntent.setData(Uri.parse("package:" + getPackageName()));
				startActivity(localIntent);
				Toast.makeText(SettingsActivity.this,
						"change the app default settings or clear data", Toast.LENGTH_SHORT)
						.show();
				return false;
			}
		});
		secCat.addPreference(resetSecurity);
		
		final ListPreference directoryPreference = new ListPreference(this);
		directoryPreference.setEntries(R.array.default_directory);
		// Entries and entry values come from the same array, so the stored value is the label
		// itself; MainListFragment treats a stored "default" as the external storage root.
		directoryPreference.setEntryValues(R.array.default_directory);
		directoryPreference.setDialogTitle(R.string.default_directory);
		directoryPreference.setDefaultValue(getResources().getStringArray(R.array.default_directory)[0]);
		directoryPreference.setKey("default_directory_2");
		directoryPreference.setTitle(R.string.default_directory);
		secCat.addPreference(directoryPreference);
		
		CheckBoxPreference doNotOpenExitDialog = new CheckBoxPreference(this);
		doNotOpenExitDialog.setKey("do_not_open_exit_dialog");
		// Both dialog-suppression checkboxes start unchecked, so the dialogs show until the user
		// opts out.
		doNotOpenExitDialog.setDefaultValue(false);
		doNotOpenExitDialog.setTitle(R.string.do_not_open_exit_dialog);
		secCat.addPreference(doNotOpenExitDialog);

		CheckBoxPreference doNotOpenOptionDialog = new CheckBoxPreference(this);
		doNotOpenOptionDialog.setKey("do_not_open_option_dialog");
		doNotOpenOptionDialog.setDefaultValue(false);
		doNotOpenOptionDialog.setTitle(R.string.do_not_open_option_dialog);
		secCat.addPreference(doNotOpenOptionDialog);
		
		PreferenceCategory dallevoCat = new PreferenceCategory(this);
		dallevoCat.setTitle(R.string.dallevo_net);
		preferenceScreen.addPreference(dallevoCat);
	}

	@SuppressWarnings("deprecation")
	private void addScreenSettings(){
		PreferenceCategory screenCat = new PreferenceCategory(this);
		screenCat.setTitle(R.string.screen_setting);
		preferenceScreen.addPreference(screenCat);
		
		final ListPreference backgroundColorPreference = new ListPreference(this);
		backgroundColorPreference.setEntries(R.array.background_color);
		backgroundColorPreference.setEntryValues(R.array.background_color_value);
		backgroundColorPreference.setDialogTitle(R.string.choose_background_color);
		backgroundColorPreference.setDefaultValue(getResources().getStringArray(R.array.background_color_value)[0]);
		backgroundColorPreference.setKey("backgroundcolor_preference");
		backgroundColorPreference.setTitle(R.string.background_color);
		screenCat.addPreference(backgroundColorPreference);
		
		final ListPreference borderColorPreference = new ListPreference(this);
		borderColorPreference.setEntries(R.array.border_color);
		borderColorPreference.setEntryValues(R.array.border_color_value);
		borderColorPreference.setDialogTitle(R.string.choose_border_color);
		borderColorPreference.setDefaultValue(getResources().getStringArray(R.array.border_color_value)[0]);
		borderColorPreference.setKey("bordercolor_preference");
		borderColorPreference.setTitle(R.string.border_color);
		screenCat.addPreference(borderColorPreference);
		
		final ListPreference qualityPreference = new ListPreference(this);
		qualityPreference.setEntries(R.array.quality);
		qualityPreference.setEntryValues(R.array.quality_value);
		qualityPreference.setDialogTitle(R.string.quality);
		qualityPreference.setDefaultValue(getResources().getStringArray(R.array.quality_value)[0]);
		qualityPreference.setKey("quality_preference");
		qualityPreference.setTitle(R.string.quality);
		screenCat.addPreference(qualityPreference);

		ListPreference wmodePreference = new ListPreference(this);
		wmodePreference.setEntries(R.array.wmode);
		wmodePreference.setEntryValues(R.array.wmode_value);
		wmodePreference.setDialogTitle(R.string.wmode);
		wmodePreference.setDefaultValue(getResources().getStringArray(R.array.wmode_value)[0]);
		wmodePreference.setKey("wmode_preference");
		wmodePreference.setTitle(R.string.wmode);
		// The wmode list is the only one in this group given a summary line.
		wmodePreference.setSummary(R.string.wmode_summary);
		screenCat.addPreference(wmodePreference);
		
		ListPreference scalePreference = new ListPreference(this);
		scalePreference.setEntries(R.array.scale);
		scalePreference.setEntryValues(R.array.scale_value);
		scalePreference.setDialogTitle(R.string.scale);
		scalePreference.setDefaultValue(getResources().getStringArray(R.array.scale_value)[0]);
		scalePreference.setKey("scale2_preference");
		scalePreference.setTitle(R.string.scale);
		screenCat.addPreference(scalePreference);
		
		ListPreference densityPreference = new ListPreference(this);
		densityPreference.setEntries(R.array.density);
		densityPreference.setEntryValues(R.array.density_value);
		densityPreference.setDialogTitle(R.string.density);
		densityPreference.setDefaultValue(getResources().getStringArray(R.array.density_value)[0]);
		densityPreference.setKey("density_preference");
		densityPreference.setTitle(R.string.density);
		screenCat.addPreference(densityPreference);
	}

	/**
	 * Builds a plain-text ACTION_SEND intent with a fixed recipient, a subject of "SWF Player"
	 * plus the installed version name, and a body that leaves space for the user's text above a
	 * device information block.
	 */
	private void sendBugReport() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "reports@mail.example" });
		String subject = "SWF Player";
		try {
			// The version name comes from this package's PackageInfo; if the package cannot be
			// found, the subject ends with " unknown version" instead.
			subject += " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			subject += " unknown version";
		}

		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		String bodyText = "";
		// Three leading newlines leave room at the top for the user's own description before the
		// device block.
		bodyText += "\n\n\n";
		bodyText += "-----------------------";
		bodyText += "\n";
		bodyText += "device infomation";
		bodyText += "\n";
		bodyText += "-----------------------";
		bodyText += "\n";
		bodyText += "model : " + Build.MODEL;
		bodyText += "\n";
		bodyText += "model : " + Build.MODEL;
		bodyText += "\n";
		bodyText += "fingerprint : " + Build.FINGERPRINT;
		bodyText += "\n";
		bodyText += "-----------------------";
		bodyText += "\n";
		sendIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
		// If no app handles ACTION_SEND, a long toast shows the address to write to by hand.
		try {
			startActivity(sendIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Can not send report! please send to email reports@mail.example",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are only logged; this screen acts on none of them.
		super.onActivityResult(requestCode, resultCode, data);
		Logger.logInfo("result="+resultCode + " request=" + requestCode + " data="+data);
	}
	
	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen is built and installed before the action bar is styled.
		setPreferenceScreen(buildSettingsScreen());
		setupActionBar();
	}

	/**
	 * Sets up the action bar with the custom title view.
	 */
	private void setupActionBar() {
		// Any failure here, such as getSupportActionBar returning null under a theme without an
		// action bar or a missing view id, is logged and the screen stays usable with the default
		// bar.
		try {
			
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowHomeEnabled(true);
			// The built-in title is hidden so that the custom view's title and subtitle take its
			// place.
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
	
			actionBar.setCustomView(R.layout.actionbar_view);
	
			actionBar.setIcon(R.drawable.app_icon);
	
			View view = actionBar.getCustomView();
			TextView title = (TextView) view.findViewById(R.id.actionbar_title);
	
			title.setText(R.string.settings);
	
			TextView subtitle = (TextView) view.findViewById(R.id.actionbar_subtitle);
			subtitle.setText(R.string.setting_description);
		} catch (Exception e) {
			Logger.logError(e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logInfo("onOptionsItemSelected()");
		
		// The Up/Home button closes this activity rather than navigating to a declared parent.
		switch (item.getItemId()) {
		case android.R.id.home:
			// Respond to the action bar's Up/Home button
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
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
	protected void onSaveInstanceState(Bundle outState) {
	    // A fixed entry is written before the superclass saves, so the saved bundle always has at
	    // least one key.
	    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	    super.onSaveInstanceState(outState);
	}
}
