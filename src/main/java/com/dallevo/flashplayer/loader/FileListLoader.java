package com.dallevo.flashplayer.loader;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import androidx.loader.content.AsyncTaskLoader;

import sorting.NameAscComparator;
import sorting.SortByExtensionComparator;
import sorting.SortByDateComparator;
import sorting.SortBySizeComparator;
import filelist.FileEntry;
import app.util.AppUtils;
import com.fennenia.log.L;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A custom Loader that loads the entries of a directory.
 */
public class FileListLoader extends AsyncTaskLoader<List<FileEntry>> {

	private List<FileEntry> mFiles;
	private File mCurrentDir;
	private boolean mShowDirOnly;
	private boolean mShowHiddenFile;
	private String mFilterType;
	private int mSortOrder;
	private final InterestingConfigChanges mLastConfig = new InterestingConfigChanges();

	public FileListLoader(Context context, File dir, boolean showHiddenFile, boolean showDirOnly, String filterType, int sortOrder) {
		super(context);
		mCurrentDir = dir;
		mShowHiddenFile = showHiddenFile;
		mShowDirOnly = showDirOnly;
		mFilterType = filterType;
		mSortOrder = sortOrder;
	}

	@Override
	public List<FileEntry> loadInBackground() {
		List<FileEntry> retValue = null;
		long start = System.currentTimeMillis();
		if (mCurrentDir != null) {
			// listFiles() returns null when the directory cannot be read, which falls through to
			// an empty list plus the parent entry.
			File list[] = mCurrentDir.listFiles();
			List<File> lst = null;

			if (null != list) {
				lst = new ArrayList<File>(Arrays.asList(list));

				// remove files whose mime type doesn't match the filter.
				if (null != mFilterType) {
					for (Iterator<File> it = lst.iterator(); it.hasNext();) {
						File f = it.next();
						String mimeType = AppUtils.getMimeType(f);
						// Directories are always kept so the user can still browse into them; only
						// plain files are tested against the mime filter.
						if (f.isFile() && !AppUtils.matchMime(mimeType, mFilterType)) {
							it.remove();
						}
					}
				}
			} else {
				L.e("list files is null");
			}

			// Build the entries, skipping hidden files and files when only
			// directories are wanted.
			if (null == lst) {
				lst = new ArrayList<File>();
			}
			retValue = new ArrayList<FileEntry>(lst.size());
			for (int i = 0; i < lst.size(); i++) {
				// A name starting with "." counts as hidden; when mShowDirOnly is set, every plain
				// file is dropped whatever its name.
				if ((mShowHiddenFile || (lst.get(i).getName().indexOf(".") != 0)) && (mShowDirOnly == false || (mShowDirOnly == true && lst.get(i).isDirectory()))) {
					FileEntry entry = new FileEntry(this, lst.get(i), false);
					retValue.add(entry);
				}
			}

			// The parent entry is added after filtering, so it shows even with hidden files off or
			// only directories wanted, and the sort below decides where it lands.
			if (mCurrentDir.getParent() != null) {
				FileEntry entry = new FileEntry(this, mCurrentDir.getParentFile(), true);
				retValue.add(entry);
			}

			// Any sort order other than 0 to 3 leaves entries in listFiles() order, which has no
			// guaranteed order.
			switch (mSortOrder) {
			case 0:
				Collections.sort(retValue, new NameAscComparator());
				break;
			case 1:
				Collections.sort(retValue, new SortByExtensionComparator());
				break;
			case 2:
				Collections.sort(retValue, new SortBySizeComparator());
				break;
			case 3:
				Collections.sort(retValue, new SortByDateComparator());
				break;
			}

			// take at least 200ms in total
			long diff = System.currentTimeMillis() - start;
			// Pads a fast load to at least 200 ms in total, e.g. a 50 ms listing sleeps 150 ms; an
			// interrupt just ends the wait early.
			if (diff < 200) {
				try {
					Thread.sleep(200 - diff);
				} catch (Exception e) {
				}
			}

		} else {
			L.e("mCrrentDir is null");
		}
		// Null only when no directory was given; an unreadable directory still yields a list.
		return retValue;
	}

	/**
	 * Called when there is new data to deliver to the client. The super class
	 * will take care of delivering it; the implementation here just adds a
	 * little more logic.
	 */
	@Override
	public void deliverResult(List<FileEntry> files) {
		L.v("deliverResult() size=" + (files != null ? files.size() : 0) + " isReset()=" + isReset());
		if (isReset()) {
			// An async query came in while the loader is stopped. We
			// don't need the result.
			if (files != null) {
				onReleaseResources(files);
			}
		}
		// The previous result is released only after the new one is stored and delivered, so the
		// client never holds a released list.
		List<FileEntry> oldFiles = mFiles;
		mFiles = files;

		if (isStarted()) {
			// If the Loader is currently started, we can immediately
			// deliver its results.
			super.deliverResult(files);
		}

		// At this point we can release the resources associated with
		// 'oldFiles' if needed; now that the new result is delivered we
		// know that it is no longer in use.
		if (oldFiles != null) {
			onReleaseResources(oldFiles);
		}
	}

	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {
		L.v("onStartLoading() " + (mFiles != null));
		if (mFiles != null) {
			// If we currently have a result available, deliver it
			// immediately.
			deliverResult(mFiles);
		}

		// Called on every start so the stored configuration keeps up with the current resources
		// even when a load is already due.
		boolean configChange = mLastConfig.applyNewConfig(getContext().getResources());

		// A reload is needed after content changes, on first start, or when locale, UI mode,
		// screen layout or density changed, since entries may depend on resources.
		if (takeContentChanged() || mFiles == null || configChange) {
			// If the data has changed since the last time it was loaded
			// or is not currently available, start a load.
			forceLoad();
		}
	}

	/**
	 * Handles a request to stop the Loader.
	 */
	@Override
	protected void onStopLoading() {
		L.v("onStopLoading()");
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	/**
	 * Handles a request to cancel a load.
	 */
	@Override
	public void onCanceled(List<FileEntry> files) {
		L.v("onCanceled()");
		super.onCanceled(files);

		// At this point we can release the resources associated with 'files'
		// if needed.
		onReleaseResources(files);
	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		L.v("onReset()");
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		// At this point we can release the resources associated with 'mFiles'
		// if needed.
		if (mFiles != null) {
			onReleaseResources(mFiles);
			mFiles = null;
		}

	}

	/**
	 * Helper function to take care of releasing resources associated with an
	 * actively loaded data set.
	 */
	protected void onReleaseResources(List<FileEntry> apps) {
		L.v("onReleaseResources()");
		// For a simple List<> there is nothing to do. For something
		// like a Cursor, we would close it here.
	}

	/**
	 * Tracks the last seen configuration and density so a restart only reloads for changes that
	 * matter to the list.
	 */
	public static class InterestingConfigChanges {
		final Configuration mLastConfiguration = new Configuration();
		int mLastDensity;

		boolean applyNewConfig(Resources res) {
			int configChanges = mLastConfiguration.updateFrom(res.getConfiguration());
			// mLastDensity starts at 0, so the first call reports a change and forces a load.
			boolean densityChanged = mLastDensity != res.getDisplayMetrics().densityDpi ? true : false;
			if (densityChanged
					|| (configChanges & (ActivityInfo.CONFIG_LOCALE | ActivityInfo.CONFIG_UI_MODE | ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0) {
				mLastDensity = res.getDisplayMetrics().densityDpi;
				return true;
			}
			return false;
		}
	}
}
