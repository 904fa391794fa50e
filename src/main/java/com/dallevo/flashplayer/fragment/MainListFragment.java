/*
 * Shows the main menu list and routes each tap either into a details pane beside it or to a
 * separate activity. onActivityCreated adds a header and footer, fills the adapter through
 * refreshMainItems, detects dual-pane mode from a visible R.id.details frame, and restores the
 * last entry id and path. Entries carry integer ids (1 web page, 3 samples, 4 downloads, 5 local
 * files) that onItemClick and showChildList switch on. The list is rebuilt when the host
 * activity's result listener fires and when a package broadcast arrives between onStart and
 * onStop, and onResume runs a once-per-day version check.
 */
package com.dallevo.flashplayer.fragment;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fennenia.fragment.MeenuuListFragment;
import app.filebrowser.FileListFragment;
import log.Logger;
import filelist.ListItem;
import pref.PreferenceStore;
import app.util.AppUtils;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.dallevo.flashplayer.R;
import com.dallevo.flashplayer.activity.FileListActivity;
import com.dallevo.flashplayer.activity.MainListActivity;
import com.dallevo.flashplayer.activity.SampleListActivity;

import ui.adapter.MixedListAdapter;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class MainListFragment extends MeenuuListFragment implements AdapterView.OnItemClickListener {

	/**
	 * Created and started at most once per fragment instance by checkDailyVersion; null means it
	 * has not been started.
	 */
	private Thread updateCheckThread;
	private MixedListAdapter adapter;
	/**
	 * Set only in dual-pane mode, true when this fragment is the one held in R.id.titles.
	 */
	private boolean isTitlesFragment;
	private int listIndex = 0;
	/**
	 * Id of the last tapped entry, saved and restored across recreation; the initial 1 means no
	 * details child is reopened on startup.
	 */
	private int currentId = 1;
	/**
	 * Folder path of the last opened file entry, saved with currentId.
	 */
	private String currentPath;
	private boolean mDualPane;
	/**
	 * Request code for the document picker; onActivityResult logs only results carrying this code.
	 */
	private int openFileRequestCode = 1;

	/**
	 * Records the highest installed versionCode, then starts the update thread once per calendar
	 * day. Only the day of the month is compared, so a last check on the 5th followed by an open
	 * on the 5th of a later month counts as the same day and skips the check.
	 */
	private void checkDailyVersion() {
		PackageManager packageManager = getActivity().getPackageManager();
		
		try {
			PackageInfo info = packageManager.getPackageInfo(getActivity().getPackageName(), 0);

			int version = info.versionCode;
			
			int savedVersion = PreferenceStore.getInt(getActivity(), "version", 0);

			// The stored version only ever rises; an older installed version leaves the higher
			// stored value in place.
			if (savedVersion < version) {
				PreferenceStore.putInt(getActivity(), "version", version);
			}
		} catch (Exception e) {
			Logger.logError(e);
		}

		Calendar calendar = Calendar.getInstance();
		int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
		int lastCheckDay = PreferenceStore.getInt(getActivity(), "dailyVersionCheck", 0);
		boolean needUpdate = PreferenceStore.getBoolean(getActivity(), "needUpdate", false);
		Logger.logInfo("checkDailyVersion() currentDay:" + currentDay + " lastCheckDay:" + lastCheckDay);

		if (lastCheckDay != currentDay) {
			// The day is saved before the thread starts, so later resumes on the same day take the
			// else branch.
			PreferenceStore.putInt(getActivity(), "dailyVersionCheck", currentDay);
			Logger.logInfo("updateCheck start()");
			// The thread is created only once per fragment instance, so a day change while the
			// fragment lives does not start another one.
			if (null == updateCheckThread) {
				updateCheckThread = new UpdateCheckThread();
				updateCheckThread.start();
			}
		} else {
			if (false && !getActivity().getPackageName()
					.equals(PreferenceStore.getString(getActivity(), "remotePackageName", ""))) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (MainListFragment.this.isAdded()) {
							refreshMainItems();
						}
					}
				});
			}
		}
	}
	
  /**
   * Target of the host activity's result listener installed in onActivityCreated.
   */
  private void refreshItems() {
    refreshMainItems();
  }

	/**
	 * Rebuilds the adapter from scratch, so it is safe to call repeatedly; the file entries use
	 * the stored default directory, and the downloads entry uses the Downloads folder under
	 * external storage.
	 */
	final void refreshMainItems() {
		Logger.logInfo("refreshMainItems()");

		String defaultDirectory = PreferenceStore.getString(getActivity(), "default_directory_2",
				Environment.getExternalStorageDirectory().getAbsolutePath());

		// The preference stores its label, and "default" maps to the storage root; an unset key
		// falls back to that root as well.
		if (defaultDirectory.equals("default")) {
			defaultDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		String downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
				.getAbsolutePath();

		boolean needUpdate = PreferenceStore.getBoolean(getActivity(), "needUpdate", false);
		// Clearing first keeps repeated refreshes from adding duplicate rows.
		adapter.clear();
		TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		String countryCode = telephonyManager.getNetworkCountryIso();
		Logger.logInfo("countryCodeValue=" + countryCode);

		// getNetworkCountryIso returns a lowercase ISO country code, and only the "kr" network
		// country gets the web entry with id 1.
		if ("kr".equals(countryCode)) {
			adapter.add(new ListItem(getString(R.string.dallevo_net), null, true,
					1, 0));
		}
		
		adapter.add(new ListItem(getString(R.string.samples), null, true, 3, 0));
		// For the file entries the second argument is the folder path, which onItemClick later
		// reads back through getDescription.
		adapter.add(new ListItem(getString(R.string.downloads), downloads, true, 4, 0));
		adapter.add(new ListItem(getString(R.string.local_files), defaultDirectory, true, 5, 0));

    adapter.notifyDataSetChanged();
  }

	@SuppressWarnings("deprecation")
	void showChildList(int id, String path) {
		Logger.logInfo("showChildList() id:" + id + " path:" + path + " mDualPane:" + mDualPane);

		// The web entry (id 1) has no details pane: it opens its page in both layouts.
		if (mDualPane && id != 1) {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (((ListItem) adapter.getItem(i)).getId() == id) {
					// ListView positions count the header row, so adapter index i maps to list
					// position i plus the header count.
					getListView().setItemChecked(i + getListView().getHeaderViewsCount(), true);
				}
			}

			Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.details);
			// The details fragment is replaced only when none exists or it shows another entry, so
			// tapping the same entry twice does not rebuild it.
			if (fragment == null || fragment.getArguments().getInt("main_id", -1) != id) {
				MeenuuListFragment details = null;

				switch (id) {
				case 4:
				case 5:
					details = FileListFragment.newInstance(id, path);
					break;
				case 3:
					details = SampleListFragment.newInstance(id);
					break;
				default:
					Logger.logWarning("unknown id! id:" + id);
					// Unknown ids return before a transaction is begun, leaving the current
					// details fragment in place.
					return;
				}

  			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.details, details);

				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				// commitAllowingStateLoss lets the replace go through even after state has been
				// saved, at the cost of the change possibly not surviving a restore.
				ft.commitAllowingStateLoss();
			}
		} else {
			switch (id) {
			case 4:
			case 5:
				// Both file entries open the same list activity; main_id tells it which one, and
				// path gives the folder.
				Intent intent = new Intent();
				intent.setClass(getActivity(), FileListActivity.class);
				intent.putExtra("main_id", id);
				intent.putExtra("path", path);
				startActivity(intent);
				break;
			case 3:
				Intent sampleListIntent = new Intent();
				sampleListIntent.setClass(getActivity(), SampleListActivity.class);
				sampleListIntent.putExtra("main_id", id);
				startActivity(sampleListIntent);
				break;
			case 1:
				Intent webIntent = new Intent(Intent.ACTION_VIEW);
				webIntent.setData(Uri.parse("https://www.player-home.example"));
				startActivity(webIntent);
				break;
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.logInfo("onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
		
		((MainListActivity) getActivity()).setResultListener(() -> refreshItems());

		View header = LayoutInflater.from(getActivity()).inflate(R.layout.list_main_header, null);
		View footer = LayoutInflater.from(getActivity()).inflate(R.layout.list_main_footer, null);

		ListView listView = getListView();
		// Header and footer are not selectable, and the header takes list position 0, which is why
		// onItemClick subtracts one.
		listView.addHeaderView(header, null, false);
		listView.addFooterView(footer, null, false);

		adapter = new MixedListAdapter(getActivity());
		setListAdapter(adapter);

		refreshMainItems();
		setListShown(true);
		setHasOptionsMenu(true);

		getListView().setOnItemClickListener(this);
		registerForContextMenu(getListView());

		// Check to see if we have a frame in which to embed the details
		// fragment directly in the containing UI.
		View detailsFrame = getActivity().findViewById(R.id.details);
		// Dual pane means the layout has a details frame and that frame is currently visible.
		mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

		// Only on recreation are id and path restored; a missing path falls back to the stored
		// directory in the same way refreshMainItems does.
		if (savedInstanceState != null) {
			// Restore last state for checked position.
			currentId = savedInstanceState.getInt("current_id", 1);
			currentPath = savedInstanceState.getString("current_path");
			if (currentPath == null) {
				currentPath = PreferenceStore.getString(getActivity(), "default_directory_2",
						Environment.getExternalStorageDirectory().getAbsolutePath());

				if (currentPath.equals("default")) {
					currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				}
			}
		}

		if (mDualPane) {
			isTitlesFragment = (getActivity().getSupportFragmentManager().findFragmentById(R.id.titles) == this);
		}

		if (mDualPane) {
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Id 1 has no details pane, so only the other restored ids reopen their child list.
			if (currentId != 1) {
				showChildList(currentId, currentPath);
			}
		}

    PermissionListener permissionlistener = new PermissionListener() {
      @Override
      public void onPermissionGranted() {
        Logger.logInfo("onPermissionGranted");
      }

      @Override
      public void onPermissionDenied(List<String> deniedPermissions) {
        Logger.logInfo("onPermissionDenied");
      }
    };
    TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
    String countryCode = telephonyManager.getNetworkCountryIso();
    Logger.logInfo("countryCodeValue=" + countryCode);
    
    // The runtime storage permission request runs only for the "kr" network country below API 30,
    // and both outcomes are only logged.
    if ("kr".equals(countryCode) && Build.VERSION.SDK_INT < 30) {
			TedPermission.create()
					.setPermissionListener(permissionlistener)
					.setRationaleMessage(R.string.permission_rationale_message)
					.setDeniedMessage(R.string.permission_denied_message)
					.setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)
					.check();
    }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (openFileRequestCode == requestCode) {
			// data can be null, for example when the picker is cancelled, so the Uri is read only
			// when data is present.
			Uri uri = data != null ? data.getData() : null;
			String message = "Uri=" + uri;
			message += " result=" + resultCode;
			Logger.logInfo(message);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Logger.logInfo("onContextItemSelected()");

		super.onContextItemSelected(item);
		// The position is only logged; returning false leaves the context menu event unhandled by
		// this fragment.
		int nPosition = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		Logger.logInfo("nPosition:" + nPosition);

		switch (item.getItemId()) {
		default:
		}

		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Logger.logInfo("onCreateContextMenu()");

		if (v == getListView()) {
			int nPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			Logger.logInfo("nPosition:" + nPosition);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Logger.logInfo("onItemClick() position:" + position + " id:" + id);
		// Subtracting one undoes the header row, so tapping the first item, which has position 1,
		// reads adapter item 0.
		ListItem mainEntry = (ListItem) adapter.getItem(position - 1);
		Logger.logInfo("onItemClick() mainEntry:[" + mainEntry + "]");

		int entryId = mainEntry.getId();
		// currentId is updated before dispatch, so saved state keeps the tapped id even for
		// entries that open external screens.
		currentId = entryId;

		switch (entryId) {
		case 6:
            // Id 6 opens the system document picker filtered to Flash files, and the result
            // returns to onActivityResult under openFileRequestCode.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/x-shockwave-flash");

			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOWNLOADS);
			startActivityForResult(intent, openFileRequestCode);
			break;
		case 4:
		case 5:
			// On API 30 and later without all-files access, the user is sent to grant it and the
			// entry is not opened; a second tap is needed afterwards.
			if ((Build.VERSION.SDK_INT >= 30) && !Environment.isExternalStorageManager()) {
				String packageName = "com.dallevo.flashplayer";
				Logger.logInfo("package:"+packageName);
				try {
				    Intent appFilesAccessIntent = new Intent();
				    appFilesAccessIntent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
				    Uri uri = Uri.fromParts("package", packageName, null);
				    appFilesAccessIntent.setData(uri);
				    startActivity(appFilesAccessIntent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
					try {
						// This is a fallback to the general all-files-access screen when the
						// per-package one is unavailable; each failure shows the exception
						// message.
						Intent allFilesIntent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
					    startActivity(allFilesIntent);
					} catch (ActivityNotFoundException e2) {
						Toast.makeText(getActivity(), e2.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}

				
			} else {
				// The path is stored so onSaveInstanceState can restore the open folder.
				currentPath = mainEntry.getDescription();
				showChildList(entryId, mainEntry.getDescription());
			}
			break;
		case 32:
			AppUtils.openMarketPage(getActivity(), "com.dallevo.flashplayerpro");
			break;
		case 48:
			// The package name comes from preferences and may be the empty default when nothing
			// has been stored.
			String remotePackageName = PreferenceStore.getString(getActivity(), "remotePackageName", "");
			AppUtils.openMarketPage(getActivity(), remotePackageName);
			break;
		case 1:
			showChildList(entryId, mainEntry.getDescription());
			break;
		case 16:
			AppUtils.openMarketPage(getActivity(), "com.adobe.flashplayer");
			break;
		case 3:
			showChildList(entryId, mainEntry.getDescription());
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The daily version check runs on every resume, but its day guard limits the thread start
		// to once a day.
		checkDailyVersion();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.logInfo("onSaveInstanceState()");
		super.onSaveInstanceState(outState);
		// These keys are the ones onActivityCreated reads back.
		outState.putInt("current_id", currentId);
		outState.putString("current_path", currentPath);
	}

	/** PACKAGE RECEIVER */
	BroadcastReceiver packageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Uri uri = intent.getData();
			// For package broadcasts, the package name is the scheme-specific part of the package:
			// URI; here it is only logged.
			String packageName = uri.getSchemeSpecificPart();

			Logger.logDebug("action:" + intent.getAction() + " packageName:" + packageName);

			// Broadcasts can arrive after the fragment has detached, and refreshing then would
			// need an activity that is gone.
			if (MainListFragment.this.isAdded()) {
				refreshMainItems();
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filer = new IntentFilter();
		filer.addAction(Intent.ACTION_PACKAGE_ADDED);
		filer.addAction(Intent.ACTION_PACKAGE_INSTALL);
		filer.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filer.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry package: URIs, so without this data scheme the filter would
		// match none of them.
		filer.addDataScheme("package");
		getActivity().registerReceiver(packageReceiver, filer);
	}

	@Override
	public void onStop() {
		super.onStop();
		// This pairs with the registration in onStart; unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		getActivity().unregisterReceiver(packageReceiver);
	}

	/**
	 * Thread started by checkDailyVersion; its fragment field lets RefreshRunnable reach the
	 * enclosing fragment.
	 */
	class UpdateCheckThread extends Thread {
		// Enclosing fragment, used by the refresh runnables.
		final MainListFragment fragment = MainListFragment.this;

		@Override
		public void run() {
			// The update check does no work.
		}
	}
}
