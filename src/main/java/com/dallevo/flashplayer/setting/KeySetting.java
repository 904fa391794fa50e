/*
 * Builds a key-settings preference screen entirely in code. Nineteen list preferences, held in
 * listPreferences, let the user bind each game key slot to a name from AppUtils.keyNames. Slot i
 * takes its icon from keyIcons[i], its title from the button_name array, its stored key from
 * "keycode"+i and its default from AppUtils.gameKeyCodes[i]. More list preferences hold on-screen
 * button position, size, margin and alpha. A reset entry asks for confirmation before restoring
 * defaults, and that handler indexes all 19 slots, so buildPreferenceScreen must create every one
 * first.
 */
package com.dallevo.flashplayer.setting;

import app.util.AppUtils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.dallevo.flashplayer.R;
import com.dallevo.flashplayer.activity.AppCompatPreferenceActivity;

import log.Logger;
import pref.PreferenceStore;

public class KeySetting extends AppCompatPreferenceActivity {
    /**
     * Dialog icons per slot, indexed like listPreferences: four arrows, four colored main buttons,
     * four blue extras, then seven white entries for the trackball and volume slots. Its length
     * must stay 19 to match the slot loops.
     */
    private int[] keyIcons = {R.drawable.up, R.drawable.down, R.drawable.left, R.drawable.right, R.drawable.button_yellow, R.drawable.button_red, R.drawable.button_green, R.drawable.button_orange, R.drawable.button_blue, R.drawable.button_blue, R.drawable.button_blue, R.drawable.button_blue, R.drawable.button_white, R.drawable.button_white, R.drawable.button_white, R.drawable.button_white, R.drawable.button_white, R.drawable.button_white, R.drawable.button_white};
    /**
     * Filled by setupKeyPreference; the reset handler walks all 19 entries, so each index must be
     * set up before it runs.
     */
    private ListPreference[] listPreferences = new ListPreference[19];

    /**
     * Creates slot index as a ListPreference whose entries and stored values are both key names,
     * so the persisted string is a name, not a key code. The summary is read from PreferenceStore
     * under the same "keycode"+index key and falls back to the default name; slot 0, for example,
     * shows the name of gameKeyCodes[0] until it is changed. Adding it to preferenceGroup is the
     * last step.
     */
    private void setupKeyPreference(PreferenceCategory preferenceGroup, final int index) {
        this.listPreferences[index] = new ListPreference(this);
        this.listPreferences[index].setEntries(AppUtils.keyNames);
        this.listPreferences[index].setEntryValues(AppUtils.keyNames);
        this.listPreferences[index].setDialogIcon(this.keyIcons[index]);
        // button_name is indexed by slot, so it needs an item for each of the 19 slots.
        this.listPreferences[index].setDialogTitle(getResources().getStringArray(R.array.button_name)[index]);
        this.listPreferences[index].setDefaultValue(AppUtils.keyCodeToName(AppUtils.gameKeyCodes[index]));
        this.listPreferences[index].setKey("keycode" + index);
        this.listPreferences[index].setSummary(PreferenceStore.getString(this, "keycode" + index, AppUtils.keyCodeToName(AppUtils.gameKeyCodes[index])));
        Logger.log("listPreferences[i].getValue()" + this.listPreferences[index].getValue());
        this.listPreferences[index].setTitle(getResources().getStringArray(R.array.button_name)[index]);
        this.listPreferences[index].setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The value is stored here, so the default handling is skipped
                KeySetting.this.listPreferences[index].setValue((String) newValue);
                // The summary is set here by hand so the row shows the newly chosen name at once.
                KeySetting.this.listPreferences[index].setSummary((String) newValue);
                return false;
            }
        });
        preferenceGroup.addPreference(this.listPreferences[index]);
    }

    /**
     * Slots are grouped by index range: 0-3 arrows, 4-7 main keys, 8-11 additional keys, 12-16
     * trackball and 17-18 volume keys, which together cover all 19 array entries. After them come
     * the four position lists, the size, margin and alpha lists, and the reset entry.
     */
    private PreferenceScreen buildPreferenceScreen() {
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        PreferenceCategory arrowGroup = new PreferenceCategory(this);
        arrowGroup.setTitle(R.string.arrow_key_settings);
        root.addPreference(arrowGroup);
        for (int i = 0; i < 4; i++) {
            setupKeyPreference(arrowGroup, i);
        }

        PreferenceCategory buttonGroup = new PreferenceCategory(this);
        buttonGroup.setTitle(R.string.key_settings);
        root.addPreference(buttonGroup);
        for (int i = 4; i < 8; i++) {
            setupKeyPreference(buttonGroup, i);
        }

        PreferenceCategory additionalKeyGroup = new PreferenceCategory(this);
        additionalKeyGroup.setTitle(R.string.addtional_key_settings);
        root.addPreference(additionalKeyGroup);
        for (int i = 8; i < 12; i++) {
            setupKeyPreference(additionalKeyGroup, i);
        }

        PreferenceCategory trackballGroup = new PreferenceCategory(this);
        trackballGroup.setTitle(R.string.track_ball);
        root.addPreference(trackballGroup);
        // The upper bound is exclusive, so this covers five slots, 12 through 16.
        for (int i = 12; i < 17; i++) {
            setupKeyPreference(trackballGroup, i);
        }

        PreferenceCategory volumeKeyGroup = new PreferenceCategory(this);
        volumeKeyGroup.setTitle(R.string.volume_key_control);
        root.addPreference(volumeKeyGroup);
        // The last two slots, 17 and 18, are added one at a time rather than in a loop.
        setupKeyPreference(volumeKeyGroup, 17);
        setupKeyPreference(volumeKeyGroup, 18);

        PreferenceCategory positionGroup = new PreferenceCategory(this);
        positionGroup.setTitle(R.string.key_position);
        root.addPreference(positionGroup);
        // The four position lists share the same entry and value arrays, and each defaults to item
        // 0 of button_position_value; only their keys and titles differ.
        final ListPreference arrowKeyIndexX = new ListPreference(this);
        arrowKeyIndexX.setEntries(R.array.button_position);
        arrowKeyIndexX.setEntryValues(R.array.button_position_value);
        arrowKeyIndexX.setDialogTitle(getString(R.string.arrow_button) + " X " + getString(R.string.position));
        arrowKeyIndexX.setDefaultValue(getResources().getStringArray(R.array.button_position_value)[0]);
        arrowKeyIndexX.setKey("arrow_position_x_value");
        arrowKeyIndexX.setTitle(getString(R.string.arrow_button) + " X " + getString(R.string.key_position));
        positionGroup.addPreference(arrowKeyIndexX);
        final ListPreference arrowKeyIndexY = new ListPreference(this);
        arrowKeyIndexY.setEntries(R.array.button_position);
        arrowKeyIndexY.setEntryValues(R.array.button_position_value);
        arrowKeyIndexY.setDialogTitle(getString(R.string.arrow_button) + " Y " + getString(R.string.position));
        arrowKeyIndexY.setDefaultValue(getResources().getStringArray(R.array.button_position_value)[0]);
        arrowKeyIndexY.setKey("arrow_position_y_value");
        arrowKeyIndexY.setTitle(getString(R.string.arrow_button) + " Y " + getString(R.string.key_position));
        positionGroup.addPreference(arrowKeyIndexY);
        final ListPreference buttonKeyIndexX = new ListPreference(this);
        buttonKeyIndexX.setEntries(R.array.button_position);
        buttonKeyIndexX.setEntryValues(R.array.button_position_value);
        buttonKeyIndexX.setDialogTitle(getString(R.string.button) + " X " + getString(R.string.position));
        buttonKeyIndexX.setDefaultValue(getResources().getStringArray(R.array.button_position_value)[0]);
        buttonKeyIndexX.setKey("button_position_x_value");
        buttonKeyIndexX.setTitle(getString(R.string.button) + " X " + getString(R.string.position));
        positionGroup.addPreference(buttonKeyIndexX);
        final ListPreference buttonKeyIndexY = new ListPreference(this);
        buttonKeyIndexY.setEntries(R.array.button_position);
        buttonKeyIndexY.setEntryValues(R.array.button_position_value);
        buttonKeyIndexY.setDialogTitle(getString(R.string.button) + " Y " + getString(R.string.position));
        buttonKeyIndexY.setDefaultValue(getResources().getStringArray(R.array.button_position_value)[0]);
        buttonKeyIndexY.setKey("button_position_y_value");
        buttonKeyIndexY.setTitle(getString(R.string.button) + " Y " + getString(R.string.position));
        positionGroup.addPreference(buttonKeyIndexY);
        PreferenceCategory sizeGroup = new PreferenceCategory(this);
        sizeGroup.setTitle(R.string.button_size);
        root.addPreference(sizeGroup);
        final ListPreference buttonSizePreference = new ListPreference(this);
        buttonSizePreference.setEntries(R.array.button_size);
        buttonSizePreference.setEntryValues(R.array.button_size_value);
        buttonSizePreference.setDialogTitle(getString(R.string.button_size));
        // Size and margin both default to item 1 of their value arrays, the same values the reset
        // handler writes.
        buttonSizePreference.setDefaultValue(getResources().getStringArray(R.array.button_size_value)[1]);
        buttonSizePreference.setKey("button_size_value");
        buttonSizePreference.setTitle(getString(R.string.button_size));
        sizeGroup.addPreference(buttonSizePreference);

        PreferenceCategory marginGroup = new PreferenceCategory(this);
        marginGroup.setTitle(R.string.button_margin);
        root.addPreference(marginGroup);
        final ListPreference buttonMarginPreference = new ListPreference(this);
        buttonMarginPreference.setEntries(R.array.button_margin);
        buttonMarginPreference.setEntryValues(R.array.button_margin_value);
        buttonMarginPreference.setDialogTitle(getString(R.string.button_margin));
        buttonMarginPreference.setDefaultValue(getResources().getStringArray(R.array.button_margin_value)[1]);
        buttonMarginPreference.setKey("button_margin_value");
        buttonMarginPreference.setTitle(getString(R.string.button_margin));
        marginGroup.addPreference(buttonMarginPreference);

        PreferenceCategory osdAlphaGroup = new PreferenceCategory(this);
        osdAlphaGroup.setTitle(R.string.key_alpha);
        root.addPreference(osdAlphaGroup);
        final ListPreference osdAlphaPreference = new ListPreference(this);
        osdAlphaPreference.setEntries(R.array.osd_alpha);
        osdAlphaPreference.setEntryValues(R.array.osd_alpha_value );
        osdAlphaPreference.setDialogTitle(R.string.key_alpha);
        // Alpha defaults to item 7 of osd_alpha_value, so that array needs at least eight items.
        osdAlphaPreference.setDefaultValue(getResources().getStringArray(R.array.osd_alpha_value)[7]);
        osdAlphaPreference.setKey("osd_alpha_value");
        osdAlphaPreference.setTitle(R.string.key_alpha);
        osdAlphaGroup.addPreference(osdAlphaPreference);

        PreferenceCategory miscCategory = new PreferenceCategory(this);
        miscCategory.setTitle(R.string.key_reset);
        root.addPreference(miscCategory);
        // A PreferenceScreen with no children, used only as a clickable row whose listener does
        // the work.
        PreferenceScreen initCategoryScreen = getPreferenceManager().createPreferenceScreen(this);
        initCategoryScreen.setKey("init_preference");
        initCategoryScreen.setTitle(R.string.key_reset);
        initCategoryScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Only the positive button resets anything; the negative button has no listener
                // and just closes the dialog.
                new AlertDialog.Builder(KeySetting.this).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each slot gets its default key name back through setValue, which stores
                        // it, and the summary is updated to match.
                        for (int i = 0; i < 19; i++) {
                            KeySetting.this.listPreferences[i].setValue(AppUtils.keyCodeToName(AppUtils.gameKeyCodes[i]));
                            KeySetting.this.listPreferences[i].setSummary(AppUtils.keyCodeToName(AppUtils.gameKeyCodes[i]));
                        }
                        // The other settings are written straight into PreferenceStore with the
                        // same defaults buildPreferenceScreen uses: item 0 for the four positions
                        // and item 1 for size and margin. The alpha key is not among them.
                        PreferenceStore.putString(KeySetting.this, "arrow_position_x_value", KeySetting.this.getResources().getStringArray(R.array.button_position_value)[0]);
                        PreferenceStore.putString(KeySetting.this, "arrow_position_y_value", KeySetting.this.getResources().getStringArray(R.array.button_position_value)[0]);
                        PreferenceStore.putString(KeySetting.this, "button_position_x_value", KeySetting.this.getResources().getStringArray(R.array.button_position_value)[0]);
                        PreferenceStore.putString(KeySetting.this, "button_position_y_value", KeySetting.this.getResources().getStringArray(R.array.button_position_value)[0]);
                        PreferenceStore.putString(KeySetting.this, "button_size_value", KeySetting.this.getResources().getStringArray(R.array.button_size_value)[1]);
                        PreferenceStore.putString(KeySetting.this, "button_margin_value", KeySetting.this.getResources().getStringArray(R.array.button_margin_value)[1]);
                    }
                }).setNegativeButton(android.R.string.no, null).setTitle(R.string.key_reset).setMessage(String.format(KeySetting.this.getString(R.string.is_key_reset))).show();
                // Returning false marks the click as unhandled, so default handling still runs
                // after the dialog is shown.
                return false;
            }
        });
        miscCategory.addPreference(initCategoryScreen);
        return root;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the whole screen and installs it once super.onCreate has run.
        setPreferenceScreen(buildPreferenceScreen());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.log("onOptionsItemSelected()");
        // The home (up) button finishes the activity; any other item is passed to the superclass.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }
}
