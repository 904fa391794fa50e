/*
 * Loads an SWF from the launching intent into the app's cache and then hosts an overlay window of
 * on-screen controls over a player view that a subclass supplies through setTargetView.
 * loadSwfFromIntent runs from onCreate and onNewIntent and sets the URL, file, SwfData,
 * orientation and display settings that the getters expose. showOSD and removeOSD build and tear
 * down the overlay, and back presses toggle between them. Touches on the overlay are routed either
 * to the twelve virtual key buttons or, shifted into the player view's coordinates, to the player
 * view. Hardware and virtual keys are translated through mKeyCodes, which onResume reloads from
 * preferences, while playback, stage size and progress are left to the subclass's abstract
 * methods.
 */
package com.dallevo.flashplayer.player;

import app.util.AppUtils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.dallevo.flashplayer.R;
import com.dallevo.flashplayer.setting.KeySetting;

import log.Logger;
import pref.PreferenceStore;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;

import swf.SwfData;

public abstract class BaseActivity extends Activity {
    /**
     * Obtained in onCreate, so initOsd and removeOSD must not run before it; the overlay is added
     * to and removed from this manager as its own panel window.
     */
    private WindowManager mWindowManager;

    /**
     * Root of the overlay, or null while no overlay is attached; initOsd inflates it only when
     * null and removeOSD clears it, so every showOSD after a removal builds a fresh layout.
     */
    private FrameLayout mOSDLayout;

    private WindowManager.LayoutParams mOSDLayoutParams;

    /**
     * While true, drags on the overlay are passed to the player but do not move it; the overlay
     * starts locked.
     */
    private boolean mLock = true;

    /**
     * True sizes the player view to the display and false sizes it to the subclass's stage size,
     * in both cases scaled by mZoom.
     */
    private boolean mFullScreen = true;

    /**
     * This flag and the keyboard and mouse flags below outlive removeOSD, and showOSD replays all
     * three onto each newly built layout.
     */
    private boolean mControl = false;

    private boolean mKeyboard = false;

    private boolean mMouse = false;

    /**
     * Scale applied by applyScreenSize; each zoom-in tap multiplies it by 1.1 and each zoom-out
     * tap by 0.9, so two zoom-in taps give 1.21, and setFullScreen resets it to 1.0.
     */
    private float mZoom = 1.0f;

    /**
     * Nineteen key codes reloaded in onResume: 0 to 11 belong to the on-screen buttons in
     * mKeyButtons order, 12 to D-pad centre, 13 to 16 to D-pad up, down, left and right, and 17
     * and 18 to volume up and down.
     */
    private int[] mKeyCodes = new int[19];

    /**
     * Filled by initOsd in the same order as mKeyCodes 0 to 11, which the button labels and
     * sendKey also follow.
     */
    private View mKeyButtons[] = new View[12];

    /**
     * Indexed by pointer id; each slot holds the key button that pointer is pressing, and any
     * non-null slot stops multiTouchListener from passing the event to the player view.
     */
    private View mTouchedView[] = new View[12];

    /**
     * One Rect per view, created on first request by getCachedHitRect and refreshed in place, so
     * every caller holding it sees later refreshes.
     */
    private HashMap<View, Rect> mHitRect = new HashMap<>();

    private PowerManager mPowerManager;

    /**
     * Created in onCreate and held only between onResume and onPause when the wakelock preference
     * is on, which is the default.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Set by the subclass; while it is null the key and touch handlers consume their events and do
     * nothing else.
     */
    private View mTargetView;

    /**
     * The display settings below come from intent extras first and saved preferences second, and
     * the subclass reads them through the getters.
     */
    private String mBackgroundColor;

    private String mBorderColor;

    private String mSwfUrl;

    /**
     * Built from mSwfUrl in loadSwfFromIntent and wrapped by mSwfData right after.
     */
    private File mSwfFile;
    private SwfData mSwfData;

    private String mWmode;

    /**
     * With cached true the rect is measured once, on first use, and then reused unchanged; with
     * cached false it is re-measured on every call. The move tracking in multiTouchListener uses the
     * cached form, while down and up events use the fresh one.
     */
    private Rect getCachedHitRect(View view, boolean cached) {
        // On a first call with cached false the new Rect is left empty here and measured just
        // below, so both modes return a measured rect on first use.
        if (mHitRect.get(view) == null) {
            mHitRect.put(view, new Rect());
            if (cached) {
                view.getHitRect(mHitRect.get(view));
            }
        }
        if (!cached) {
            view.getHitRect(mHitRect.get(view));
        }
        return mHitRect.get(view);
    }

    /**
     * Reads the "uniqueappversionid" string from this activity's manifest meta-data; returns null
     * when the activity has no meta-data, the key is absent or the component cannot be found, the
     * last case being swallowed.
     */
    private String getUniqueAppVersionId() {
        String id = null;
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                id = info.metaData.getString("uniqueappversionid");
            }
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return id;
    }

    /**
     * With a data URI, copies the bundled application.xml into the cache tree, deletes then
     * rewrites two copies of the SWF, picks the URL, falls back to the last saved one, and builds
     * the file, SwfData, orientation and display settings. Without a URI it finishes at once.
     */
    private void loadSwfFromIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            // Path segments are joined with File.separator; StringBuilder.append writes a null
            // version id as the text "null", so the directory is still created under that name.
            File dirToCreate = new File(getCacheDir(), new StringBuilder().append("app").append(File.separator).append(getUniqueAppVersionId()).append(File.separator).append("assets").append(File.separator).append("META-INF").append(File.separator).append("AIR").toString());
            dirToCreate.mkdirs();

            File appxml = new File(dirToCreate, "application.xml");
            AppUtils.copyAssetToFile(this, "META-INF/AIR/application.xml", appxml.getAbsolutePath());

            dirToCreate = new File(getCacheDir(), "assetLoader");
            dirToCreate.mkdirs();
            File loaderCopy = new File(dirToCreate, "cached.swf");
            File appCopy = new File(new File(getCacheDir(), new StringBuilder().append("app").append(File.separator).append(getUniqueAppVersionId()).append(File.separator).append("assets").toString()), "cached.swf");

            // delete returns false when the file does not exist, as on the first run, so this
            // warning does not stop the load.
            if (!loaderCopy.delete()) {
                Logger.warning(loaderCopy + " delete failed!");
            }
            if (!appCopy.delete()) {
                Logger.warning(appCopy + " delete failed!");
            }
            mSwfUrl = null;
            try {
                if (intent.getDataString().startsWith("file://")) {
                    AppUtils.copyStreamToFile(new FileInputStream(new File(intent.getData().getPath())), loaderCopy);
                    AppUtils.copyStreamToFile(new FileInputStream(new File(intent.getData().getPath())), appCopy);
                    mSwfUrl = intent.getDataString();
                } else {
                    AppUtils.copyStreamToFile(getContentResolver().openInputStream(uri), loaderCopy);
                    AppUtils.copyStreamToFile(getContentResolver().openInputStream(uri), appCopy);
                    mSwfUrl = Uri.fromFile(appCopy).toString();
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
            // Falls back to the last URL that loaded; only when none was ever stored does the
            // activity show an error, return RESULT_CANCELED and stop here.
            if (mSwfUrl == null) {
                mSwfUrl = PreferenceStore.getString(this, "last_swf", null);
                if (mSwfUrl == null) {
                    AppUtils.showToast(this, R.string.error);
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
            } else {
                // Only a freshly obtained URL is saved; a fallback URL is already the stored one.
                PreferenceStore.putString(this, "last_swf", mSwfUrl);
            }
            Logger.debug(mSwfUrl);
            try {
                mSwfFile = new File(URI.create(mSwfUrl.replace(" ", "%20")));
            } catch (Exception e) {
                // As with no readable file, the URL is cleared so no page is written for it.
                AppUtils.showMessage(this, getString(R.string.error) + "=" + e.getMessage());
                mSwfUrl = null;
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            mSwfData = new SwfData(mSwfFile);
            Logger.debug("MDATA : " + mSwfUrl);

            // The intent extra overrides the saved preference; matching ignores case, and an
            // unrecognised value such as "reverse" falls through to landscape, while "auto"
            // follows the sensor.
            String orientation = intent.getStringExtra("orientation");
            if (orientation == null) {
                orientation = PreferenceStore.getString(this, "orientation_preference", "auto");
            }
            if ("portrait".equalsIgnoreCase(orientation)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if ("landscape".equalsIgnoreCase(orientation)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if ("auto".equalsIgnoreCase(orientation)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            // Missing extras fall back to the saved screen settings, else to "auto" for wmode and
            // background colour, and to black for the border.
            mWmode = intent.getStringExtra("wmode");
            if (mWmode == null) {
                mWmode = PreferenceStore.getString(this, "wmode_preference", "auto");
            }

            mBackgroundColor = intent.getStringExtra("background_color");
            if (mBackgroundColor == null) {
                mBackgroundColor = PreferenceStore.getString(this, "backgroundcolor_preference", "auto");
            }

            mBorderColor = intent.getStringExtra("border_color");
            if (mBorderColor == null) {
                mBorderColor = PreferenceStore.getString(this, "bordercolor_preference", "#000000");
            }
        } else {
            // Without a data URI the activity ends with RESULT_CANCELED and
            // overridePendingTransition(0, 0) suppresses the closing animation.
            AppUtils.showToast(this, R.string.file_not_support);
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Builds and attaches the overlay only when none exists. The opacity preference is parsed from
     * a string; a value of 1.0 or more selects an opaque TRANSPARENT format and anything lower
     * TRANSLUCENT, so the default "0.8" gives a translucent panel at 80% opacity.
     */
    private void initOsd() {
        Logger.verbose("initOSD()");
        if (mOSDLayout == null) {
            float alpha = Float.parseFloat(PreferenceStore.getString(this, "osd_alpha_value", "0.8"));
            int formatValue;
            if (alpha >= 1.0) {
                formatValue = PixelFormat.TRANSPARENT;
            } else {
                formatValue = PixelFormat.TRANSLUCENT;
            }
            mOSDLayoutParams = new WindowManager.LayoutParams();
            mOSDLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            mOSDLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            // A panel window sits over this activity's own window; FLAG_NOT_FOCUSABLE keeps key
            // focus with the activity so dispatchKeyEvent still sees hardware keys, and
            // FLAG_NOT_TOUCH_MODAL lets touches outside the panel reach windows behind it.
            mOSDLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
            mOSDLayoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            mOSDLayoutParams.format = formatValue;
            mOSDLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            mOSDLayoutParams.alpha = alpha;

            // Inflated with no parent, so its size and position come from mOSDLayoutParams when
            // added to the window manager.
            mOSDLayout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.flashplayer_layer_osd, null);
            // Both full-screen layers share multiTouchListener, which decides per event between
            // the key buttons and the player view.
            mOSDLayout.findViewById(R.id.osd_layer).setOnTouchListener(multiTouchListener);
            mOSDLayout.findViewById(R.id.multitouch_layer).setOnTouchListener(multiTouchListener);
            mOSDLayout.findViewById(R.id.osd_screen_size_button).setOnClickListener(clickListener);
            mOSDLayout.findViewById(R.id.osd_zoom_in_button).setOnClickListener(clickListener);
            mOSDLayout.findViewById(R.id.osd_zoom_out_button).setOnClickListener(clickListener);
            // A long press calls the subclass's zoomIn or zoomOut, while a short click only scales
            // mZoom here.
            mOSDLayout.findViewById(R.id.osd_zoom_in_button).setOnLongClickListener(longClickListener);
            mOSDLayout.findViewById(R.id.osd_zoom_out_button).setOnLongClickListener(longClickListener);
            mOSDLayout.findViewById(R.id.osd_control_panel).setOnClickListener(clickListener);
            mOSDLayout.findViewById(R.id.osd_exit).setOnClickListener(clickListener);
            mOSDLayout.findViewById(R.id.osd_lock_button).setOnClickListener(clickListener);
            mOSDLayout.findViewById(R.id.osd_keyboard_button).setOnClickListener(clickListener);
            mOSDLayout.findViewById(R.id.osd_keyboard_settings_button).setOnClickListener(clickListener);
            mOSDLayout.findViewById(R.id.osd_mouse_button).setOnClickListener(clickListener);

            mOSDLayout.findViewById(R.id.osd_control_play).setOnClickListener(clickListener);
            mOSDLayout.findViewById(R.id.osd_control_stop).setOnClickListener(clickListener);
            mOSDLayout.findViewById(R.id.osd_control_rewind).setOnClickListener(clickListener);
            mOSDLayout.findViewById(R.id.osd_control_fastforward).setOnClickListener(clickListener);
            mOSDLayout.findViewById(R.id.mouse_move_button).setOnTouchListener(virtualMouseTouchListener);
            mOSDLayout.findViewById(R.id.mouse_left_button).setOnTouchListener(virtualMouseTouchListener);
            mOSDLayout.findViewById(R.id.mouse_right_button).setOnTouchListener(virtualMouseTouchListener);
            ((Button) mOSDLayout.findViewById(R.id.button_up)).setText(AppUtils.keyCodeToName(mKeyCodes[0]));
            ((Button) mOSDLayout.findViewById(R.id.button_down)).setText(AppUtils.keyCodeToName(mKeyCodes[1]));
            ((Button) mOSDLayout.findViewById(R.id.button_left)).setText(AppUtils.keyCodeToName(mKeyCodes[2]));
            ((Button) mOSDLayout.findViewById(R.id.button_right)).setText(AppUtils.keyCodeToName(mKeyCodes[3]));
            ((Button) mOSDLayout.findViewById(R.id.button_a)).setText(AppUtils.keyCodeToName(mKeyCodes[4]));
            ((Button) mOSDLayout.findViewById(R.id.button_b)).setText(AppUtils.keyCodeToName(mKeyCodes[5]));
            ((Button) mOSDLayout.findViewById(R.id.button_c)).setText(AppUtils.keyCodeToName(mKeyCodes[6]));
            ((Button) mOSDLayout.findViewById(R.id.button_d)).setText(AppUtils.keyCodeToName(mKeyCodes[7]));
            ((Button) mOSDLayout.findViewById(R.id.button_7)).setText(AppUtils.keyCodeToName(mKeyCodes[8]));
            ((Button) mOSDLayout.findViewById(R.id.button_9)).setText(AppUtils.keyCodeToName(mKeyCodes[9]));
            ((Button) mOSDLayout.findViewById(R.id.button_1)).setText(AppUtils.keyCodeToName(mKeyCodes[10]));
            ((Button) mOSDLayout.findViewById(R.id.button_3)).setText(AppUtils.keyCodeToName(mKeyCodes[11]));

            // keyListener only logs and returns false, so these buttons keep their default key
            // handling.
            mOSDLayout.findViewById(R.id.osd_screen_size_button).setOnKeyListener(keyListener);
            mOSDLayout.findViewById(R.id.osd_zoom_in_button).setOnKeyListener(keyListener);
            mOSDLayout.findViewById(R.id.osd_zoom_out_button).setOnKeyListener(keyListener);
            mOSDLayout.findViewById(R.id.osd_control_panel).setOnKeyListener(keyListener);
            mOSDLayout.findViewById(R.id.osd_exit).setOnKeyListener(keyListener);
            mOSDLayout.findViewById(R.id.osd_lock_button).setOnKeyListener(keyListener);
            mOSDLayout.findViewById(R.id.osd_keyboard_button).setOnKeyListener(keyListener);
            mOSDLayout.findViewById(R.id.osd_keyboard_settings_button).setOnKeyListener(keyListener);
            mOSDLayout.findViewById(R.id.osd_mouse_button).setOnKeyListener(keyListener);

            // The order here must match mKeyCodes 0 to 11, because sendKey and the labels set
            // above use the same indices.
            mKeyButtons[0] = mOSDLayout.findViewById(R.id.button_up);
            mKeyButtons[1] = mOSDLayout.findViewById(R.id.button_down);
            mKeyButtons[2] = mOSDLayout.findViewById(R.id.button_left);
            mKeyButtons[3] = mOSDLayout.findViewById(R.id.button_right);
            mKeyButtons[4] = mOSDLayout.findViewById(R.id.button_a);
            mKeyButtons[5] = mOSDLayout.findViewById(R.id.button_b);
            mKeyButtons[6] = mOSDLayout.findViewById(R.id.button_c);
            mKeyButtons[7] = mOSDLayout.findViewById(R.id.button_d);
            mKeyButtons[8] = mOSDLayout.findViewById(R.id.button_7);
            mKeyButtons[9] = mOSDLayout.findViewById(R.id.button_9);
            mKeyButtons[10] = mOSDLayout.findViewById(R.id.button_1);
            mKeyButtons[11] = mOSDLayout.findViewById(R.id.button_3);

            ((ImageButton) mOSDLayout.findViewById(R.id.osd_lock_button)).setImageResource(mLock ? R.drawable.lock : R.drawable.lock_open);
            ((ImageButton) mOSDLayout.findViewById(R.id.osd_screen_size_button)).setImageResource(mFullScreen ? R.drawable.arrow_in : R.drawable.arrow_out);
            // If the window manager refuses the panel, the layout is dropped so mOSDLayout stays
            // null and showOSD skips its remaining steps.
            try {
                mWindowManager.addView(mOSDLayout, mOSDLayoutParams);
            } catch (WindowManager.BadTokenException e) {
                Logger.logException(e);
                mOSDLayout = null;
            }
        }
    }

    /**
     * Places the four arrow buttons on a 3 by 3 grid anchored by left and bottom margins. Size,
     * margin and position are stored as strings and parsed; width and height read the same key, so
     * buttons are square. With size 60, margin 10 and base 0, button_up gets leftMargin 70 and
     * bottomMargin 140, and button_down gets 70 and 0.
     */
    private void layoutLeftButtons() {
        int w = Integer.parseInt(PreferenceStore.getString(this, "button_size_value", this.getResources().getStringArray(R.array.button_size_value)[1]));
        int h = Integer.parseInt(PreferenceStore.getString(this, "button_size_value", this.getResources().getStringArray(R.array.button_size_value)[1]));
        int base_x = Integer.parseInt(PreferenceStore.getString(this, "arrow_position_x_value", this.getResources().getStringArray(R.array.button_position_value)[0]));
        int base_y = Integer.parseInt(PreferenceStore.getString(this, "arrow_position_y_value", this.getResources().getStringArray(R.array.button_position_value)[0]));
        int padding = Integer.parseInt(PreferenceStore.getString(this, "button_margin_value", this.getResources().getStringArray(R.array.button_margin_value)[1]));

        // The table is indexed [row][column]. View.NO_ID marks an empty cell with no button.
        int[][] ButtonIds = {
                {
                        View.NO_ID, R.id.button_up, View.NO_ID
                }, {
                        R.id.button_left, View.NO_ID, R.id.button_right
                }, {
                        View.NO_ID, R.id.button_down, View.NO_ID
                }
        };
        // The outer loop walks columns and the inner rows, so the table is read as [y][x];
        // bottomMargin uses 2 minus the row, which puts row 0 at the top.
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
                if (ButtonIds[y][x] == View.NO_ID) {
                    continue;
                }
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mOSDLayout.findViewById(ButtonIds[y][x]).getLayoutParams();
                lp.leftMargin = x * (padding + w) + base_x;
                lp.bottomMargin = 2 * (padding + h) - y * (padding + h) + base_y;
                lp.width = w;
                lp.height = h;
                mOSDLayout.findViewById(ButtonIds[y][x]).setLayoutParams(lp);
            }
        }
    }

    /**
     * Mirrors the left cluster against the right edge with its own position keys: rightMargin is
     * (2 - column) * (size + margin) + base. With size 60, margin 10 and base 0, button_9 gets
     * rightMargin 0 and bottomMargin 140, and button_7 gets rightMargin 140.
     */
    private void layoutRightButtons() {
        int w = Integer.parseInt(PreferenceStore.getString(this, "button_size_value", this.getResources().getStringArray(R.array.button_size_value)[1]));
        int h = Integer.parseInt(PreferenceStore.getString(this, "button_size_value", this.getResources().getStringArray(R.array.button_size_value)[1]));
        int base_x = Integer.parseInt(PreferenceStore.getString(this, "button_position_x_value", this.getResources().getStringArray(R.array.button_position_value)[0]));
        int base_y = Integer.parseInt(PreferenceStore.getString(this, "button_position_y_value", this.getResources().getStringArray(R.array.button_position_value)[0]));
        int padding = Integer.parseInt(PreferenceStore.getString(this, "button_margin_value", this.getResources().getStringArray(R.array.button_margin_value)[1]));
        int[][] ButtonIds = {
                {
                        R.id.button_7, R.id.button_a, R.id.button_9
                }, {
                        R.id.button_c, View.NO_ID, R.id.button_b
                }, {
                        R.id.button_1, R.id.button_d, R.id.button_3
                }
        };
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
                if (ButtonIds[y][x] == View.NO_ID) {
                    continue;
                }
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mOSDLayout.findViewById(ButtonIds[y][x]).getLayoutParams();
                lp.rightMargin = 2 * (padding + w) - x * (padding + w) + base_x;
                lp.bottomMargin = 2 * (padding + h) - y * (padding + h) + base_y;
                lp.width = w;
                lp.height = h;
                mOSDLayout.findViewById(ButtonIds[y][x]).setLayoutParams(lp);
            }
        }
    }

    /**
     * Needs an attached overlay. Showing the panel starts the progress tick by sending message 5
     * and reveals the bottom bar and seek listener; hiding removes pending message 5, which ends
     * the once-a-second updateProgress loop.
     */
    private void setControlPanel(boolean value) {
        Logger.verbose("setControl() value=" + value);
        ImageView controlButton = mOSDLayout.findViewById(R.id.osd_control_panel);
        mControl = value;
        controlButton.setImageResource(value ? R.drawable.control_panel_delete : R.drawable.control_panel_add);
        if (value) {
            handler.sendEmptyMessage(5);
            mOSDLayout.findViewById(R.id.osd_bottom_control).setVisibility(View.VISIBLE);
            mOSDLayout.findViewById(R.id.osd_control_rewind).setVisibility(View.VISIBLE);
            mOSDLayout.findViewById(R.id.osd_control_fastforward).setVisibility(View.VISIBLE);
            ((SeekBar) mOSDLayout.findViewById(R.id.seekbar)).setOnSeekBarChangeListener(seekBarListener);
        } else {
            handler.removeMessages(5);
            mOSDLayout.findViewById(R.id.osd_bottom_control).setVisibility(View.GONE);
        }
    }

    /**
     * Changing the mode resets zoom to 1.0 before resizing, so a zoom level never carries over
     * between full screen and stage size.
     */
    private void setFullScreen(boolean value) {
        Logger.verbose("setFullScreen() value=" + value);
        mFullScreen = value;
        ((ImageButton) mOSDLayout.findViewById(R.id.osd_screen_size_button)).setImageResource(mFullScreen ? R.drawable.arrow_in : R.drawable.arrow_out);

        mZoom = 1.0f;
        applyScreenSize();
    }

    /**
     * Shows or hides the twelve buttons and their container and attaches or detaches
     * virtualKeyTouchListener; both clusters are laid out in either case, so current size and
     * position preferences always apply.
     */
    private void setKeyboard(boolean value) {
        Logger.verbose("setKeyboard() value=" + value);
        ImageView control = mOSDLayout.findViewById(R.id.osd_keyboard_button);
        mKeyboard = value;
        control.setImageResource(value ? R.drawable.keyboard_delete : R.drawable.keyboard_add);
        if (value) {
            for (View b : mKeyButtons) {
                b.setVisibility(View.VISIBLE);
            }
            mOSDLayout.findViewById(R.id.layout_keyboard).setVisibility(View.VISIBLE);
            mOSDLayout.findViewById(R.id.button_up).setOnTouchListener(virtualKeyTouchListener);
            mOSDLayout.findViewById(R.id.button_down).setOnTouchListener(virtualKeyTouchListener);
            mOSDLayout.findViewById(R.id.button_left).setOnTouchListener(virtualKeyTouchListener);
            mOSDLayout.findViewById(R.id.button_right).setOnTouchListener(virtualKeyTouchListener);
            mOSDLayout.findViewById(R.id.button_a).setOnTouchListener(virtualKeyTouchListener);
            mOSDLayout.findViewById(R.id.button_b).setOnTouchListener(virtualKeyTouchListener);
            mOSDLayout.findViewById(R.id.button_c).setOnTouchListener(virtualKeyTouchListener);
            mOSDLayout.findViewById(R.id.button_d).setOnTouchListener(virtualKeyTouchListener);
            mOSDLayout.findViewById(R.id.button_7).setOnTouchListener(virtualKeyTouchListener);
            mOSDLayout.findViewById(R.id.button_9).setOnTouchListener(virtualKeyTouchListener);
            mOSDLayout.findViewById(R.id.button_1).setOnTouchListener(virtualKeyTouchListener);
            mOSDLayout.findViewById(R.id.button_3).setOnTouchListener(virtualKeyTouchListener);

            layoutLeftButtons();
            layoutRightButtons();
        } else {
            for (View b : mKeyButtons) {
                b.setVisibility(View.GONE);
            }
            mOSDLayout.findViewById(R.id.layout_keyboard).setVisibility(View.GONE);
            mOSDLayout.findViewById(R.id.button_up).setOnTouchListener(null);
            mOSDLayout.findViewById(R.id.button_down).setOnTouchListener(null);
            mOSDLayout.findViewById(R.id.button_left).setOnTouchListener(null);
            mOSDLayout.findViewById(R.id.button_right).setOnTouchListener(null);
            mOSDLayout.findViewById(R.id.button_a).setOnTouchListener(null);
            mOSDLayout.findViewById(R.id.button_b).setOnTouchListener(null);
            mOSDLayout.findViewById(R.id.button_c).setOnTouchListener(null);
            mOSDLayout.findViewById(R.id.button_d).setOnTouchListener(null);
            mOSDLayout.findViewById(R.id.button_7).setOnTouchListener(null);
            mOSDLayout.findViewById(R.id.button_9).setOnTouchListener(null);
            mOSDLayout.findViewById(R.id.button_1).setOnTouchListener(null);
            mOSDLayout.findViewById(R.id.button_3).setOnTouchListener(null);

            layoutLeftButtons();
            layoutRightButtons();
        }
    }

    /**
     * Showing the mouse pads its layout to half the display size, e.g. 960 by 540 on a 1920 by
     * 1080 display, placing its content at screen centre; later mouse drags replace this padding.
     */
    private void setMouse(boolean value) {
        Logger.verbose("setMouse() value=" + value);
        ImageView control = mOSDLayout.findViewById(R.id.osd_mouse_button);
        mMouse = value;
        control.setImageResource(value ? R.drawable.mouse_delete : R.drawable.mouse_add);
        if (value) {
            mOSDLayout.findViewById(R.id.layout_mouse).setVisibility(View.VISIBLE);
            mOSDLayout.findViewById(R.id.layout_mouse).setPadding(getWindowManager().getDefaultDisplay().getWidth() / 2, getWindowManager().getDefaultDisplay().getHeight() / 2, 0, 0);
        } else {
            mOSDLayout.findViewById(R.id.layout_mouse).setVisibility(View.GONE);
        }
    }

    /**
     * Re-applying the screen size resets the player's width and height but keeps its drag margins,
     * so a locked player stays where it was moved.
     */
    private void setOSDLock(boolean value) {
        Logger.verbose("setOSDLock() value=" + value);
        ImageView control = mOSDLayout.findViewById(R.id.osd_lock_button);
        mLock = value;
        control.setImageResource(value ? R.drawable.lock : R.drawable.lock_open);
        applyScreenSize();
    }

    /**
     * Zoom has no bounds and taps compound, e.g. three zoom-out taps give 0.9 cubed, about 0.729.
     */
    private void setZoom(float zoom) {
        mZoom = zoom;
        applyScreenSize();
    }

    /**
     * Does nothing until a player view is set. Full screen uses the display size and windowed mode
     * the subclass's stage size, each times mZoom and truncated by the int cast, e.g. 1280 by 720
     * at zoom 1.1 gives 1408 by 792. The player's layout params must be FrameLayout.LayoutParams.
     */
    private void applyScreenSize() {
        Logger.verbose("applyScreenSize() mFullScreen=" + mFullScreen);
        if (mTargetView != null) {
            if (mFullScreen) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getTargetView().getLayoutParams();
                lp.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * mZoom);
                lp.height = (int) (getWindowManager().getDefaultDisplay().getHeight() * mZoom);
                getTargetView().requestLayout();
                getTargetView().invalidate();
            } else {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getTargetView().getLayoutParams();
                lp.width = (int) (getStageWidth() * mZoom);
                lp.height = (int) (getStageHeight() * mZoom);
                getTargetView().requestLayout();
                getTargetView().invalidate();
            }
        }
    }

    /**
     * Message 5 is the progress tick: each one calls updateProgress and queues the next 1000 ms
     * later, so the loop runs until setControlPanel(false), removeOSD or onDestroy removes message
     * 5.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 5:
                updateProgress();
                sendEmptyMessageDelayed(5, 1000);
                break;
            }
        };
    };

    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            Logger.debug("onKey keyListner " + view + " " + keyCode + " " + event);
            return false;
        }
    };

    /**
     * Returning true consumes the long press, so no click follows it.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            switch (view.getId()) {
            case R.id.osd_zoom_in_button:
                zoomIn();
                break;
            case R.id.osd_zoom_out_button:
                zoomOut();
                break;
            }

            return true;
        }
    };

    /**
     * Clicks that arrive after the overlay was removed are ignored. The toggles flip their state
     * field and pass the new value to the matching setter.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.debug("onClickListener - onClick()" + v.getId() + "_" + v);
            if (mOSDLayout == null) {
                Logger.debug("mOSDLayout is null!");
                return;
            }
            switch (v.getId()) {
            case R.id.osd_control_play:
                play();
                break;
            case R.id.osd_control_stop:
                stop();
                break;
            case R.id.osd_control_rewind:
                rewind();
                break;
            case R.id.osd_control_fastforward:
                fastForward();
                break;
            case R.id.osd_control_panel:
                setControlPanel(!mControl);
                break;
            case R.id.osd_lock_button:
                setOSDLock(!mLock);
                break;
            case R.id.osd_zoom_in_button:
                setZoom(mZoom * 1.1f);
                break;
            case R.id.osd_zoom_out_button:
                setZoom(mZoom * 0.9f);
                break;
            case R.id.osd_keyboard_button:
                setKeyboard(!mKeyboard);
                break;
            case R.id.osd_keyboard_settings_button:
                // Opens the key settings screen; onResume reloads mKeyCodes from preferences when
                // this activity returns, and new button labels appear when initOsd next inflates
                // the overlay.
                Intent intent_setting = new Intent(BaseActivity.this, KeySetting.class);
                startActivityForResult(intent_setting, 0);
                break;
            case R.id.osd_mouse_button:
                setMouse(!mMouse);
                break;
            case R.id.osd_screen_size_button:
                setFullScreen(!mFullScreen);
                break;
            case R.id.osd_exit:
                handleExit();
                break;
            }
        }
    };

    /**
     * The overlay is removed first in both branches; once the user has opted out of the
     * confirmation, the activity finishes with RESULT_OK, and otherwise showDialog builds the
     * close dialog through onCreateDialog.
     */
    private void handleExit() {
        removeOSD();
        final boolean value = PreferenceStore.getBoolean(this, "do_not_open_exit_dialog", false);
        if (value) {
            setResult(RESULT_OK);
            finish();
        } else {
            showDialog(BaseActivity.DIALOG_CONFIRM_CLOSE);
        }
    }

    /**
     * Turns presses on the twelve on-screen buttons into key events on the player view using the
     * codes in mKeyCodes; returning false leaves the touch to the button's own handling, such as
     * its pressed state.
     */
    View.OnTouchListener virtualKeyTouchListener = new View.OnTouchListener() {
        // Down maps to key down and up or cancel to key up. The button-to-index mapping follows
        // mKeyButtons order, e.g. button_7 uses index 8, button_9 index 9, button_1 index 10 and
        // button_3 index 11.
        private boolean sendKey(View view, MotionEvent event) {
            int action = KeyEvent.ACTION_UP;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                action = KeyEvent.ACTION_DOWN;
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                action = KeyEvent.ACTION_UP;
            }
            switch (view.getId()) {
            case R.id.button_up:
                getTargetView().dispatchKeyEvent(new KeyEvent(action, mKeyCodes[0]));
                break;
            case R.id.button_right:
                getTargetView().dispatchKeyEvent(new KeyEvent(action, mKeyCodes[3]));
                break;
            case R.id.button_left:
                getTargetView().dispatchKeyEvent(new KeyEvent(action, mKeyCodes[2]));
                break;
            case R.id.button_down:
                getTargetView().dispatchKeyEvent(new KeyEvent(action, mKeyCodes[1]));
                break;
            case R.id.button_9:
                getTargetView().dispatchKeyEvent(new KeyEvent(action, mKeyCodes[9]));
                break;
            case R.id.button_7:
                getTargetView().dispatchKeyEvent(new KeyEvent(action, mKeyCodes[8]));
                break;
            case R.id.button_3:
                getTargetView().dispatchKeyEvent(new KeyEvent(action, mKeyCodes[11]));
                break;
            case R.id.button_1:
                getTargetView().dispatchKeyEvent(new KeyEvent(action, mKeyCodes[10]));
                break;
            case R.id.button_a:
                getTargetView().dispatchKeyEvent(new KeyEvent(action, mKeyCodes[4]));
                break;
            case R.id.button_b:
                getTargetView().dispatchKeyEvent(new KeyEvent(action, mKeyCodes[5]));
                break;
            case R.id.button_c:
                getTargetView().dispatchKeyEvent(new KeyEvent(action, mKeyCodes[6]));
                break;
            case R.id.button_d:
                getTargetView().dispatchKeyEvent(new KeyEvent(action, mKeyCodes[7]));
                break;
            }
            return false;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Without a player view the touch is consumed and no key is sent.
            if (getTargetView() == null) {
                Logger.warning("target view not found");
                return true;
            }
            AppUtils.logMotionEvent("onVirtualKeyTouchListener", event);
            Logger.debug("event=" + event);
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                sendKey(view, event);
            }
            return false;
        }
    };
    /**
     * Base class for the virtual mouse buttons. It tracks a pointer position built up from drags
     * and rewrites each event into the player view's coordinates before onMouseTouch sees it.
     */
    private abstract class OnMyMouseTouchListener implements View.OnTouchListener {
        /**
         * Where the last ACTION_DOWN landed, in the touched button's own coordinates.
         */
        protected int downX;

        protected int downY;

        /**
         * Pointer position built up over all drags; one listener instance serves all three mouse
         * buttons, so they share this position.
         */
        protected int lastX;

        protected int lastY;

        /**
         * Receives the event already moved into the player view's coordinates by onTouch.
         */
        public abstract boolean onMouseTouch(View view, MotionEvent event);

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (getTargetView() == null) {
                Logger.warning("target view not found");
                return true;
            }
            if (Logger.isDebugEnabled()) {
                AppUtils.logMotionEvent("onVirtualMouseTouchListener", event);
            }
            Logger.debug("event=" + event);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = (int) event.getX();
                downY = (int) event.getY();
            }
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getTargetView().getLayoutParams();

            final int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
            final int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

            // Each event adds its distance from the down point rather than from the previous
            // event, e.g. down at x 10 and moves at 15 then 20 add 5 and then 10.
            lastX = lastX + (int) event.getX() - downX;
            lastY = lastY + (int) event.getY() - downY;

            if (mOSDLayout != null && mOSDLayout.findViewById(R.id.layout_mouse) != null) {
                try {
                    mOSDLayout.findViewById(R.id.layout_mouse).setPadding(lastX, lastY, 0, 0);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
            // The player is taken as centred on screen and shifted by its drag margins; with a
            // 1920 wide screen, a 1280 wide player and leftMargin 0 its origin is 320, so a
            // pointer at 400 becomes x 80.
            event.setLocation(lastX - ((screenWidth - getTargetView().getWidth()) / 2 + lp.leftMargin), lastY - ((screenHeight - getTargetView().getHeight()) / 2 + lp.topMargin));
            return onMouseTouch(view, event);
        }
    };

    /**
     * The left button passes only down and up, giving a click; the right button passes every
     * event; the move button passes only moves, so dragging it hovers without pressing. Each
     * returns false.
     */
    View.OnTouchListener virtualMouseTouchListener = new OnMyMouseTouchListener() {
        private boolean forwardTouch(View view, MotionEvent event) {
            switch (view.getId()) {
            case R.id.mouse_left_button:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    getTargetView().dispatchTouchEvent(event);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    getTargetView().dispatchTouchEvent(event);
                }
                break;
            case R.id.mouse_right_button:
                getTargetView().dispatchTouchEvent(event);
                break;
            case R.id.mouse_move_button:
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    getTargetView().dispatchTouchEvent(event);
                }
                break;
            }
            return false;
        }

        @Override
        public boolean onMouseTouch(View view, MotionEvent event) {
            return forwardTouch(view, event);
        }
    };

    /**
     * Serves both overlay layers. It first matches pointers against the key buttons' hit rects and
     * records in mTouchedView which pointer holds which button, cancelling a button a finger
     * slides off and pressing one it slides onto. Only when no button is held does it pass the
     * event to the player view and, when unlocked, move the player by its drag. It always returns
     * true so the overlay keeps the whole gesture.
     */
    View.OnTouchListener multiTouchListener = new View.OnTouchListener() {
        private int lastX;

        private int lastY;

        @Override
        public synchronized boolean onTouch(View v, MotionEvent event) {
            if (getTargetView() == null) {
                Logger.warning("target view not found");
                return true;
            }
            Logger.debug("event=" + event);
            // Masking removes the pointer-index bits, so pointer down and up events compare equal
            // regardless of which finger caused them.
            final int action = event.getAction() & MotionEvent.ACTION_MASK;
            // This is the pointer index for POINTER_DOWN and POINTER_UP events. Like the other
            // branches, the POINTER branch uses that pointer's id as the slot in mTouchedView.
            final int pointerIndex = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
            // The first finger down or last finger up: coordinates are in the layer's space and
            // match against freshly measured hit rects in parent coordinates, and the copy is
            // shifted into the button's own space, e.g. a button at left 70 and top 500 touched at
            // (100, 520) receives (30, 20).
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                for (int i = 0, size = mKeyButtons.length; i < size; i++) {
                    if (getCachedHitRect(mKeyButtons[i], false).contains((int) event.getX(), (int) event.getY())) {
                        MotionEvent new_event = MotionEvent.obtain(event);
                        new_event.setLocation((int) event.getX() - mKeyButtons[i].getLeft(), (int) event.getY() - mKeyButtons[i].getTop());
                        mKeyButtons[i].dispatchTouchEvent(new_event);

                        // Hidden buttons still receive the event, but only a visible one is
                        // recorded as held.
                        if (action == MotionEvent.ACTION_DOWN) {
                            if (mKeyButtons[i].getVisibility() == View.VISIBLE) {
                                mTouchedView[event.getPointerId(0)] = mKeyButtons[i];
                            }
                        } else if (action == MotionEvent.ACTION_UP) {
                            mTouchedView[event.getPointerId(0)] = null;
                        }
                    }
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Moves check every pointer; the cached rects are current as of the last down or
                // up, because those calls refresh the same Rect objects in place.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    if (mTouchedView[event.getPointerId(i)] != null) {
                        // A finger that leaves its held button sends that button a cancel copy and
                        // frees its slot, so the key is released without an up event.
                        if (!getCachedHitRect(mTouchedView[event.getPointerId(i)], true).contains((int) event.getX(i), (int) event.getY(i))) {
                            MotionEvent new_event = MotionEvent.obtain(event);
                            new_event.setAction(MotionEvent.ACTION_CANCEL);
                            if (mTouchedView[event.getPointerId(i)].getVisibility() == View.VISIBLE) {
                                mTouchedView[event.getPointerId(i)].dispatchTouchEvent(new_event);
                                mTouchedView[event.getPointerId(i)] = null;
                            }
                        }
                    } else {
                        // A free finger sliding onto a visible button presses it with a synthetic
                        // ACTION_DOWN, so dragging from one key onto another presses the second.
                        for (int j = 0, size = mKeyButtons.length; j < size; j++) {
                            if (getCachedHitRect(mKeyButtons[j], true).contains((int) event.getX(i), (int) event.getY(i))) {
                                MotionEvent new_event = MotionEvent.obtain(event);
                                new_event.setAction(MotionEvent.ACTION_DOWN);
                                if (mKeyButtons[j].getVisibility() == View.VISIBLE) {
                                    mTouchedView[event.getPointerId(i)] = mKeyButtons[j];
                                    mTouchedView[event.getPointerId(i)].dispatchTouchEvent(new_event);
                                }
                            }
                        }

                    }
                }
            } else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
                // Extra fingers: the same hit test uses the changing pointer's coordinates, and
                // the action is rewritten to plain DOWN or UP because a button handles only a
                // single pointer; unlike the first-finger branch, the slot is set without checking
                // visibility.
                for (int i = 0, size = mKeyButtons.length; i < size; i++) {
                    if (getCachedHitRect(mKeyButtons[i], false).contains((int) event.getX(pointerIndex), (int) event.getY(pointerIndex))) {
                        MotionEvent new_event = MotionEvent.obtain(event);
                        new_event.setLocation((int) event.getX(pointerIndex) - mKeyButtons[i].getLeft(), (int) event.getY(pointerIndex) - mKeyButtons[i].getTop());
                        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
                            new_event.setAction(MotionEvent.ACTION_UP);
                        } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
                            new_event.setAction(MotionEvent.ACTION_DOWN);
                        }
                        mKeyButtons[i].dispatchTouchEvent(new_event);
                        if (action == MotionEvent.ACTION_POINTER_DOWN) {
                            mTouchedView[event.getPointerId(pointerIndex)] = mKeyButtons[i];
                        } else if (action == MotionEvent.ACTION_POINTER_UP) {
                            mTouchedView[event.getPointerId(pointerIndex)] = null;
                        }
                    }
                }
            }

            // Any held key blocks forwarding, so pressing a virtual key never also touches the
            // player.
            boolean touched = false;
            for (int i = 0; i < mTouchedView.length; i++) {
                if (mTouchedView[i] != null) {
                    touched = true;
                    break;
                }
            }
            if (!touched) {

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getTargetView().getLayoutParams();

                final int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
                final int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
                switch (v.getId()) {
                case R.id.multitouch_layer:
                case R.id.osd_layer:
                    // Same centring conversion as the virtual mouse: subtract the player's centred
                    // origin and its drag margins.
                    float x = event.getX() - ((screenWidth - getTargetView().getWidth()) / 2 + lp.leftMargin);
                    float y = event.getY() - ((screenHeight - getTargetView().getHeight()) / 2 + lp.topMargin);
                    final MotionEvent new_event = MotionEvent.obtain(event);
                    new_event.setLocation(x, y);
                    // Converted points below zero or beyond the screen size are not passed on,
                    // though the drag below still applies.
                    if (x < 0 || x > screenWidth || y < 0 || y > screenHeight) {
                    } else {
                        try {
                            getTargetView().dispatchTouchEvent(new_event);
                        } catch (NullPointerException e) {
                            Logger.logError("onTouch() NullPointerException", e);
                        }
                    }
                    // When unlocked, a move shifts the player by the distance since the previous
                    // event; margins are clamped to plus or minus the screen size, e.g. on a 1920
                    // wide screen a margin of 1900 dragged by 50 stops at 1920.
                    if (event.getAction() == MotionEvent.ACTION_MOVE && !mLock) {
                        lp.leftMargin += (int) (event.getX() - lastX);
                        lp.topMargin += (int) (event.getY() - lastY);

                        if (lp.leftMargin > screenWidth) {
                            lp.leftMargin = screenWidth;
                        } else if (lp.leftMargin < -screenWidth) {
                            lp.leftMargin = -screenWidth;
                        }
                        if (lp.topMargin > screenHeight) {
                            lp.topMargin = screenHeight;
                        } else if (lp.topMargin < -screenHeight) {
                            lp.topMargin = -screenHeight;
                        }
                        getTargetView().requestLayout();
                    }
                    // Updated on every passed event, including down, so the first move's distance
                    // is measured from the down point.
                    lastX = (int) event.getX();
                    lastY = (int) event.getY();
                    break;
                }
            }
            return true;
        }
    };

    /**
     * Only user drags seek; progress set from code through setOSDProgress arrives with fromUser
     * false and so does not seek back.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Logger.debug("onProgressChanged() progress" + progress + ",fromuser" + fromUser);
            if (fromUser) {
                seekTo(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Safe to call repeatedly, because the layout is removed at most once and then cleared to
     * null. The progress refresh stops with it; showOSD starts it again with the control panel.
     */
    public void removeOSD() {
        Logger.verbose("removeOSD()");
        handler.removeMessages(5);
        if (mOSDLayout != null) {
            mWindowManager.removeView(mOSDLayout);
            mOSDLayout = null;
        }
    }

    /**
     * Does nothing while no overlay is attached.
     */
    public void setOSDProgress(int progress) {
        if (mOSDLayout != null) {
            ((SeekBar) mOSDLayout.findViewById(R.id.seekbar)).setProgress(progress);
        }
    }

    public void setOSDMax(int max) {
        if (mOSDLayout != null) {
            ((SeekBar) mOSDLayout.findViewById(R.id.seekbar)).setMax(max);
        }
    }

    /**
     * Builds the overlay if needed, shows the two groups that isVisibleOSD checks, and replays the
     * saved keyboard, mouse and panel states onto the new layout, which also restarts the progress
     * tick when the panel was open.
     */
    public void showOSD() {
        Logger.verbose("showOSD()");
        initOsd();
        if (mOSDLayout != null) {
            mOSDLayout.findViewById(R.id.zoom_control).setVisibility(View.VISIBLE);
            mOSDLayout.findViewById(R.id.osd_control).setVisibility(View.VISIBLE);
            // The overlay plays the system fade_in animation whenever it is shown.
            mOSDLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            setKeyboard(mKeyboard);
            setMouse(mMouse);
            setControlPanel(mControl);
        }
    }

    /**
     * ORs the hide-navigation, fullscreen and sticky immersive flags into the current system UI
     * flags; both branches set the same flags, and the check only chooses the log message.
     */
    public void enableImmersiveMode() {
        int systemUiHideFlag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        int value = getWindow().getDecorView().getSystemUiVisibility();

        if ((value | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == value) {
            Logger.info("Turning immersive mode mode off. ");
        } else {
            Logger.info("Turning immersive mode mode on.");
        }

        int flags = value | systemUiHideFlag;
        getWindow().getDecorView().setSystemUiVisibility(flags);

    }
    /**
     * Ids for showDialog, built in onCreateDialog.
     */
    static final int DIALOG_LOAD_FAILED_MESSAGE = 0;

    static final int DIALOG_LOADING = 1;

    static final int DIALOG_CONFIRM_CLOSE = 2;

    /**
     * While no player view is set, every key is consumed. D-pad keys map to mKeyCodes 12 to 16 and
     * volume keys to 17 and 18, each sent to the player with the original action; a volume key
     * mapped to KEYCODE_UNKNOWN returns false so the system still changes the volume. Search is
     * swallowed, and other keys take the default path.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Logger.debug("dispatchKeyEvent() hash=" + event.hashCode() + " istrancking=" + event.isTracking() + " code=" + event.getKeyCode() + " action=" + event.getAction() + " isVisibleOSD()=" + isVisibleOSD());
        if (getTargetView() == null) {
            Logger.warning("target view not found");
            return true;
        }
        switch (event.getKeyCode()) {
        // Both down and up are consumed so the default back handling never runs; only the release
        // toggles the overlay.
        case KeyEvent.KEYCODE_BACK:
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onBackPressed();
            }
            return true;
        case KeyEvent.KEYCODE_DPAD_UP:
            getTargetView().dispatchKeyEvent(new KeyEvent(event.getAction(), mKeyCodes[13]));
            return true;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            getTargetView().dispatchKeyEvent(new KeyEvent(event.getAction(), mKeyCodes[14]));
            return true;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            getTargetView().dispatchKeyEvent(new KeyEvent(event.getAction(), mKeyCodes[15]));
            return true;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            getTargetView().dispatchKeyEvent(new KeyEvent(event.getAction(), mKeyCodes[16]));
            return true;
        case KeyEvent.KEYCODE_DPAD_CENTER:
            getTargetView().dispatchKeyEvent(new KeyEvent(event.getAction(), mKeyCodes[12]));
            return true;
        case KeyEvent.KEYCODE_VOLUME_UP:
            getTargetView().dispatchKeyEvent(new KeyEvent(event.getAction(), mKeyCodes[17]));
            if (mKeyCodes[17] == KeyEvent.KEYCODE_UNKNOWN) {
                return false;
            } else {
                return true;
            }
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            getTargetView().dispatchKeyEvent(new KeyEvent(event.getAction(), mKeyCodes[18]));
            if (mKeyCodes[18] == KeyEvent.KEYCODE_UNKNOWN) {
                return false;
            } else {
                return true;
            }
        case KeyEvent.KEYCODE_SEARCH:
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * True only while a layout exists and both its zoom group and control group are visible; after
     * removeOSD it is false.
     */
    public boolean isVisibleOSD() {
        if (mOSDLayout != null && mOSDLayout.findViewById(R.id.zoom_control).getVisibility() == View.VISIBLE && mOSDLayout.findViewById(R.id.osd_control).getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Back toggles the overlay rather than leaving; leaving goes through the exit button and
     * handleExit.
     */
    @Override
    public void onBackPressed() {
        Logger.debug("onBackPressed()");
        if (isVisibleOSD()) {
            removeOSD();
        } else {
            showOSD();
        }
    }

    /**
     * Gets the power and window services before anything can build the overlay and creates the
     * wake lock, which onResume acquires. The later steps still run when loadSwfFromIntent has
     * already called finish.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen bright while held, and ON_AFTER_RELEASE resets
        // the user activity timer on release so the screen stays on a little longer.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "FlashPlayer");

        loadSwfFromIntent(getIntent());

        // for immersive full screen
        enableImmersiveMode();

        // request dangerous permission
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Logger.debug("onPermissionGranted");
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                Logger.debug("onPermissionDenied");
            }

        };

        // Storage permissions are requested only below Android 11; the listener only logs the
        // result, so loading does not wait for it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {

            TedPermission.create().setPermissionListener(permissionlistener).setDeniedMessage(R.string.permission_denied_message).setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).check();
        }

    }

    /**
     * Removes the overlay before any dialog is built, so the overlay is not showing while a dialog
     * is up; ids not handled here go to the framework.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Logger.debug("onCreateDialog()");
        removeOSD();

        switch (id) {
        // The load-failure dialog ends the activity with RESULT_OK when dismissed with its button.
        case DIALOG_LOAD_FAILED_MESSAGE:
            return new AlertDialog.Builder(this)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int button) {
                            Logger.debug("onClick() DIALOG_LOAD_FAILED_MESSAGE");
                            setResult(RESULT_OK);
                            finish();
                        }
                    })
                    .setTitle(R.string.error)
                    .setMessage(R.string.load_failed_message)
                    .setIcon(getResources().getDrawable(R.drawable.app_icon))
                    .create();
        // An indeterminate, cancelable progress dialog.
        case DIALOG_LOADING:
            ProgressDialog pd = new ProgressDialog(this);
            pd.setTitle(getResources().getText(R.string.swf_player));
            pd.setIcon(getResources().getDrawable(R.drawable.app_icon));
            pd.setMessage(getResources().getText(R.string.loading));
            pd.setIndeterminate(true);
            pd.setCancelable(true);

            return pd;

        // The close dialog carries a checkbox for skipping it next time; OK finishes with
        // RESULT_OK, while Cancel or back restores the overlay.
        case DIALOG_CONFIRM_CLOSE:

            // If "Do not open this dialog again" is selected,
            // this dialog isn't shown again.
            final LayoutInflater factory = LayoutInflater.from(this);
            final View textEntryView = factory.inflate(R.layout.check_dialog, null);
            final CheckBox checkBox = textEntryView.findViewById(R.id.check_option);
            checkBox.setText(R.string.do_not_open_exit_dialog);

            return new AlertDialog.Builder(this)
                    .setView(textEntryView)
                    // Builder :: PositiveButton
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            Logger.debug("onClick() DIALOG_CONFIRM_CLOSE OK");
                            final boolean value = checkBox.isChecked();
                            // Only true is ever written, so once set the confirmation stays
                            // skipped; nothing here clears the flag.
                            if (value) {
                                PreferenceStore.putBoolean(BaseActivity.this, "do_not_open_exit_dialog", checkBox.isChecked());
                            }
                            setResult(RESULT_OK);
                            finish();
                        }
                    })
                    // Builder :: NegativeButton
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            Logger.debug("onClick() DIALOG_CONFIRM_CLOSE Cancel");
                            showOSD();
                        }
                    })
                    // Builder :: AlertDialogTitle
                    .setTitle(R.string.close)
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Back on release restores the overlay; returning false lets the
                            // dialog still handle back and close.
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    showOSD();
                                }
                            }
                            return false;
                        }
                    })
                    // Builder :: AlertDialogIcon
                    .setIcon(getResources().getDrawable(R.drawable.app_icon))
                    // Builder :: AlertDialogMessage
                    .setMessage(R.string.are_you_sure_to_close)
                    // Builder :: create
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Removes the progress tick so updateProgress is not called after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        handler.removeMessages(5);
        super.onDestroy();
    }

    /**
     * Only the fields set by loadSwfFromIntent change; the player view and the overlay state are
     * kept.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Logger.debug("onNewIntent()");
        loadSwfFromIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Releases the wake lock when the preference is on and removes the overlay, whose panel window
     * is tied to this activity's window.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (PreferenceStore.getBoolean(this, "wakelock_preference", Boolean.TRUE)) {
            if (mWakeLock != null && mWakeLock.isHeld()) {
                Logger.debug("wake lock release()");
                mWakeLock.release();
            }
        }
        removeOSD();
    }

    /**
     * Reacquires the wake lock when the preference is on, then reloads all nineteen key codes from
     * preferences "keycode0" to "keycode18", stored as names and defaulting to the names of
     * AppUtils.gameKeyCodes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (PreferenceStore.getBoolean(this, "wakelock_preference", Boolean.TRUE)) {
            if (mWakeLock != null && !mWakeLock.isHeld()) {
                Logger.debug("wake lock acquire()");
                mWakeLock.acquire();
            }
        }
        for (int c = 0; c < 19; c++) {
            mKeyCodes[c] = AppUtils.nameToKeyCode(PreferenceStore.getString(this, "keycode" + c, AppUtils.keyCodeToName(AppUtils.gameKeyCodes[c])));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Store a placeholder entry in the saved state.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    public File getSwfFile() {
        return mSwfFile;
    }

    /**
     * Null until the subclass calls setTargetView.
     */
    public View getTargetView() {
        return mTargetView;
    }

    /**
     * Setting the view does not resize it; applyScreenSize runs at the next zoom, lock or
     * screen-size change. Its layout params must be FrameLayout.LayoutParams for the sizing and
     * touch code.
     */
    public void setTargetView(View targetView) {
        mTargetView = targetView;
    }

    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    public String getBorderColor() {
        return mBorderColor;
    }

    public String getWmode() {
        return mWmode;
    }

    public String getSwfUrl() {
        return mSwfUrl;
    }

    /**
     * The stage size is used only outside full-screen mode, scaled by mZoom.
     */
    public abstract int getStageHeight();

    public abstract int getStageWidth();

    /**
     * Play, stop, rewind and fast forward are called from the overlay's control buttons.
     */
    public abstract void play();

    public abstract void stop();

    public abstract void rewind();

    /**
     * Called on a long press of the zoom buttons.
     */
    public abstract void zoomIn();

    public abstract void zoomOut();

    public abstract void fastForward();

    /**
     * Called once a second by the handler while the control panel is shown.
     */
    public abstract void updateProgress();

    /**
     * Receives the seek bar's progress after a user drag; its range is whatever setOSDMax last
     * set.
     */
    public abstract void seekTo(int position);

    /**
     * Null until loadSwfFromIntent has built a file from the URL.
     */
    public SwfData getSwfData() {
        return mSwfData;
    }
}
