/*
 * Builds the app's settings screen in code rather than from XML, grouping list and check-box
 * preferences into five titled categories whose choices are saved under fixed string keys.
 * onCreate creates one root PreferenceScreen, adds each category to it and then fills that
 * category, and only at the end installs the root with setPreferenceScreen. Rows that save nothing
 * are childless PreferenceScreens whose clicks go to the four static listener classes below. Each
 * listener keeps the Activity it was given and uses it to start another activity, open the store
 * page or show a dialog.
 */
package com.dallevo.flashplayer.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.dallevo.flashplayer.R;

import app.util.AppUtils;

public class Setting extends PreferenceActivity{
	/**
	 * Root of the hierarchy; created first in onCreate and handed to the activity only after every
	 * category and row has been added to it.
	 */
	PreferenceScreen preferenceScreen;
	
	/**
	 * The programmatic PreferenceActivity calls used here are deprecated, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The root comes from the activity's preference manager, so rows placed under it read and
		// write their values through that manager's shared preferences.
		preferenceScreen = getPreferenceManager().createPreferenceScreen(this);
		
		PreferenceCategory displayCategory = new PreferenceCategory(Setting.this);
		displayCategory.setTitle(R.string.screen_setting);
		// Each category is added to the root before any row is added to it, because adding a row
		// attaches it to its parent's preference manager, which a new category only has once it
		// sits in the root; every category below keeps this order.
		preferenceScreen.addPreference(displayCategory);
		
		ListPreference backgroundColorPreference = new ListPreference(Setting.this);
		backgroundColorPreference.setEntries(R.array.background_color);
		backgroundColorPreference.setEntryValues(R.array.background_color_value);
		backgroundColorPreference.setDialogTitle(R.string.choose_background_color);
		// The default is the first element of the value array and applies while nothing is stored
		// under the key; an empty value array would make this index throw when the screen opens.
		backgroundColorPreference.setDefaultValue(getResources().getStringArray(R.array.background_color_value)[0]);
		// The rest of the app reads these settings by key, so renaming a key leaves any value
		// saved under the old one unreachable.
		backgroundColorPreference.setKey("backgroundcolor_preference");
		backgroundColorPreference.setTitle(R.string.background_color);
		displayCategory.addPreference(backgroundColorPreference);
		
		ListPreference borderColorPreference = new ListPreference(Setting.this);
		borderColorPreference.setEntries(R.array.border_color);
		borderColorPreference.setEntryValues(R.array.border_color_value);
		borderColorPreference.setDialogTitle(R.string.choose_border_color);
		borderColorPreference.setDefaultValue(getResources().getStringArray(R.array.border_color_value)[0]);
		borderColorPreference.setKey("bordercolor_preference");
		borderColorPreference.setTitle(R.string.border_color);
		displayCategory.addPreference(borderColorPreference);
		
		ListPreference qualityPreference = new ListPreference(Setting.this);
		qualityPreference.setEntries(R.array.quality);
		qualityPreference.setEntryValues(R.array.quality_value);
		qualityPreference.setDialogTitle(R.string.quality);
		qualityPreference.setDefaultValue(getResources().getStringArray(R.array.quality_value)[0]);
		qualityPreference.setKey("quality_preference");
		qualityPreference.setTitle(R.string.quality);
		displayCategory.addPreference(qualityPreference);
		
		ListPreference wmodePreference = new ListPreference(Setting.this);
		wmodePreference.setEntries(R.array.wmode);
		wmodePreference.setEntryValues(R.array.wmode_value);
		wmodePreference.setDialogTitle(R.string.wmode);
		wmodePreference.setDefaultValue(getResources().getStringArray(R.array.wmode_value)[0]);
		wmodePreference.setKey("wmode_preference");
		wmodePreference.setTitle(R.string.wmode);
		// This is the only list row given a fixed summary; the others show just their title.
		wmodePreference.setSummary(R.string.wmode_summary);
		displayCategory.addPreference(wmodePreference);
		
		ListPreference scalePreference2 = new ListPreference(Setting.this);
		scalePreference2.setEntries(R.array.scale);
		scalePreference2.setEntryValues(R.array.scale_value);
		scalePreference2.setDialogTitle(R.string.scale);
		scalePreference2.setDefaultValue(getResources().getStringArray(R.array.scale_value)[0]);
		scalePreference2.setKey("scale2_preference");
		scalePreference2.setTitle(R.string.scale);
		displayCategory.addPreference(scalePreference2);
		
		ListPreference densityPreference = new ListPreference(Setting.this);
		densityPreference.setEntries(R.array.density);
		densityPreference.setEntryValues(R.array.density_value);
		densityPreference.setDialogTitle(R.string.density);
		densityPreference.setDefaultValue(getResources().getStringArray(R.array.density_value)[0]);
		densityPreference.setKey("density_preference");
		densityPreference.setTitle(R.string.density);
		displayCategory.addPreference(densityPreference);
		
		PreferenceCategory flashPlayerCategory = new PreferenceCategory(Setting.this);
		flashPlayerCategory.setTitle(R.string.flash_player_setting);
		preferenceScreen.addPreference(flashPlayerCategory);
		
		ListPreference orientationPreference = new ListPreference(Setting.this);
		orientationPreference.setEntries(R.array.orientation);
		orientationPreference.setEntryValues(R.array.orientation_value);
		orientationPreference.setDialogTitle(R.string.orientation);
		orientationPreference.setDefaultValue(getResources().getStringArray(R.array.orientation_value)[0]);
		orientationPreference.setKey("orientation_preference");
		orientationPreference.setTitle(R.string.orientation);
		flashPlayerCategory.addPreference(orientationPreference);
		
		CheckBoxPreference wakelockPreference = new CheckBoxPreference(Setting.this);
		wakelockPreference.setKey("wakelock_preference");
		// A check box stores a boolean; this one starts checked until the user changes it.
		wakelockPreference.setDefaultValue(true);
		wakelockPreference.setTitle(R.string.wakelock);
		flashPlayerCategory.addPreference(wakelockPreference);
		
		// A childless PreferenceScreen acts as a plain clickable row: it holds no value, and its
		// action comes only from the click listener.
		PreferenceScreen keySettingPreference = getPreferenceManager().createPreferenceScreen(this);
		keySettingPreference.setTitle(R.string.key_settings);
		// The listener gets this activity so it can start the next screen from it.
		keySettingPreference.setOnPreferenceClickListener(new KeySettingsClickListener(Setting.this));
		flashPlayerCategory.addPreference(keySettingPreference);
		
		PreferenceCategory swfPlayerCategory = new PreferenceCategory(Setting.this);
		swfPlayerCategory.setTitle(R.string.swf_player_setting);
		preferenceScreen.addPreference(swfPlayerCategory);
		
		CheckBoxPreference copySamplePreference = new CheckBoxPreference(Setting.this);
		copySamplePreference.setKey("copy_sample_preference");
		copySamplePreference.setDefaultValue(true);
		copySamplePreference.setTitle(R.string.allow_sample_install);
		swfPlayerCategory.addPreference(copySamplePreference);
		
		CheckBoxPreference useRecentFilePreference = new CheckBoxPreference(Setting.this);
		useRecentFilePreference.setKey("use_recent_files_preference");
		// Unlike the check boxes above, this one and the two dialog switches further down start
		// unchecked.
		useRecentFilePreference.setDefaultValue(false);
		useRecentFilePreference.setTitle(R.string.use_recent_file_list);
		swfPlayerCategory.addPreference(useRecentFilePreference);
		
		ListPreference defaultDirectoryPreference = new ListPreference(Setting.this);
		defaultDirectoryPreference.setEntries(R.array.default_directory);
		// Entries and entry values come from the same array, so the value stored is the very text
		// the user picked, not a separate code.
		defaultDirectoryPreference.setEntryValues(R.array.default_directory);
		defaultDirectoryPreference.setDialogTitle(R.string.default_directory);
		// As with the other lists, the first array element is the default, so a fresh install
		// reads that first directory text.
		defaultDirectoryPreference.setDefaultValue(
				getResources().getStringArray(R.array.default_directory)[0]);
		defaultDirectoryPreference.setKey("default_directory");
		defaultDirectoryPreference.setTitle(R.string.default_directory);
		swfPlayerCategory.addPreference(defaultDirectoryPreference);
		
		CheckBoxPreference doNotOpenExitDialog = new CheckBoxPreference(Setting.this);
		doNotOpenExitDialog.setKey("do_not_open_exit_dialog");
		doNotOpenExitDialog.setDefaultValue(false);
		doNotOpenExitDialog.setTitle(R.string.do_not_open_exit_dialog);
		swfPlayerCategory.addPreference(doNotOpenExitDialog);
		
		CheckBoxPreference doNotOpenOptionDialog = new CheckBoxPreference(Setting.this);
		doNotOpenOptionDialog.setKey("do_not_open_option_dialog");
		doNotOpenOptionDialog.setDefaultValue(false);
		doNotOpenOptionDialog.setTitle(R.string.do_not_open_option_dialog);
		swfPlayerCategory.addPreference(doNotOpenOptionDialog);
		
		PreferenceCategory dallevoCategory = new PreferenceCategory(Setting.this);
		dallevoCategory.setTitle(R.string.dallevo_net);
		preferenceScreen.addPreference(dallevoCategory);
		
		CheckBoxPreference vibratePreference = new CheckBoxPreference(Setting.this);
		vibratePreference.setKey("vibrate");
		vibratePreference.setDefaultValue(true);
		vibratePreference.setTitle(R.string.vibrate);
		dallevoCategory.addPreference(vibratePreference);
		
		CheckBoxPreference notificationPreference = new CheckBoxPreference(Setting.this);
		notificationPreference.setKey("show_notification");
		notificationPreference.setDefaultValue(true);
		notificationPreference.setTitle(R.string.show_notification);
		dallevoCategory.addPreference(notificationPreference);
		
		PreferenceCategory aboutCategory = new PreferenceCategory(Setting.this);
		aboutCategory.setTitle(R.string.about);
		preferenceScreen.addPreference(aboutCategory);
		
		// A key is set even though this row stores nothing.
		PreferenceScreen reviewPreference = getPreferenceManager().createPreferenceScreen(this);
		reviewPreference.setKey("need_to_review_preference");
		reviewPreference.setTitle(R.string.rate_review);
		reviewPreference.setSummary(R.string.we_need_your_rate_review);
		reviewPreference.setOnPreferenceClickListener(new RateReviewClickListener(this));
		aboutCategory.addPreference(reviewPreference);
		
		PreferenceScreen versionPreference = getPreferenceManager().createPreferenceScreen(this);
		versionPreference.setKey("about_preference");
		versionPreference.setTitle(R.string.about_swfplayer);
		versionPreference.setOnPreferenceClickListener(new AboutClickListener(Setting.this));
		aboutCategory.addPreference(versionPreference);
		
		PreferenceScreen updatePreference = getPreferenceManager().createPreferenceScreen(this);
		updatePreference.setKey("changenote_preference");
		updatePreference.setTitle(R.string.update_history);
		updatePreference.setOnPreferenceClickListener(new ChangeNoteClickListener(Setting.this));
		aboutCategory.addPreference(updatePreference);
		
		// Installing the root last means the activity shows the finished hierarchy; each row
		// already bound its stored or default value when it was added.
		setPreferenceScreen(preferenceScreen);
	}

	/** Opens the key settings screen. */
	static class KeySettingsClickListener implements Preference.OnPreferenceClickListener {
		/**
		 * The class is static, so this field is its only link to an activity; clicks use it to
		 * start the next screen.
		 */
		private final Activity activity;

		KeySettingsClickListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Starts KeySetting explicitly by class, inside the app.
			activity.startActivity(new Intent(activity, KeySetting.class));
			// Returning false reports the click as not handled, which leaves the row's default
			// click handling in place.
			return false;
		}
	}

	/** Opens the app's store page. */
	static class RateReviewClickListener implements Preference.OnPreferenceClickListener {
		/**
		 * Supplies both the context for opening the store page and the package name to look up.
		 */
		private final Activity activity;

		RateReviewClickListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The page is chosen by this app's own package name, so the row always targets the
			// installed app.
			AppUtils.openMarketPage(activity, activity.getPackageName());
			return false;
		}
	}

	/** Shows the app's name and version. */
	static class AboutClickListener implements Preference.OnPreferenceClickListener {
		/**
		 * Used to look up the app's own package info and as the dialog's context.
		 */
		private final Activity activity;

		AboutClickListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			String version;
			try {
				// Flags of 0 ask for the basic package info, which already includes versionName.
				version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// If the app's own package is not found, the dialog still opens with an empty
				// version, so the message is the app name followed by one space.
				version = "";
			}
			// The OK button has no listener; pressing it only dismisses the dialog.
			new AlertDialog.Builder(activity).setTitle(R.string.about_swfplayer)
					.setMessage(activity.getString(R.string.app_name) + " " + version)
					.setPositiveButton(android.R.string.ok, null).show();
			return false;
		}
	}

	/** Shows the update history. */
	static class ChangeNoteClickListener implements Preference.OnPreferenceClickListener {
		/**
		 * Only serves as the context for building the dialog.
		 */
		private final Activity activity;

		ChangeNoteClickListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The text comes entirely from the update_history_text string resource; nothing is
			// computed here.
			new AlertDialog.Builder(activity).setTitle(R.string.update_history)
					.setMessage(R.string.update_history_text)
					.setPositiveButton(android.R.string.ok, null).show();
			return false;
		}
	}
}
