/*
 * Wraps a File for a directory listing. setFile reads the file's name, time and length once and
 * classifies it as parent directory, directory or file. From these it derives a display name,
 * extension, MIME type and decoded URI string. The comparators sort on these stored fields, so
 * they reflect the file as it was at construction or at the last successful rename. Size and date
 * strings are formatted on demand through the loader's Context.
 */
package com.dallevo.flashplayer.entry;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import androidx.core.content.FileProvider;
import android.text.format.DateUtils;
import android.text.format.Formatter;

import com.dallevo.flashplayer.loader.FileListLoader;
import com.dallevo.flashplayer.util.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FileEntry {

	/**
	 * Codes rise in listing order, and the comparators put smaller codes first, so the parent
	 * entry comes first and files follow directories.
	 */
	public static final int TYPE_PARENT_DIR = 2;
	public static final int TYPE_DIR = 4;
	public static final int TYPE_FILE = 8;
	public static final int TYPE_UNKNOWN = 16;

	private final FileListLoader mLoader;

	private String mFullName;
	private String mName;
	private String mExt;
	private String mMime;
	private long mLastModified;
	private long mLength;
	/**
	 * Stays TYPE_UNKNOWN, with a null name and extension, when setFile finds the path is neither a
	 * directory nor a file.
	 */
	private int mType = TYPE_UNKNOWN;

	private String mSize;
	private String mDate;

	private File mFile;
	private boolean mParent;

	private String mUriString;

	public FileEntry(FileListLoader loader, File file, boolean parent) {
		super();
		mLoader = loader;
		mFile = file;
		mParent = parent;
		setFile(file, parent);
	}

	public void loadFullName() {
		mFullName = mFile.getName();
	}

	public void loadLastModified() {
		mLastModified = mFile.lastModified();
	}

	public void loadSize() {
		mLength = mFile.length();
	}

	public String getFullName() {
		return mFullName;
	}

	public long getLastModified() {
		return mLastModified;
	}

	public long getLength() {
		return mLength;
	}

	public int getType() {
		return mType;
	}

	/**
	 * Only the file branch reuses a stored string; the other types reassign a fixed label on every
	 * call.
	 */
	public String getSizeString() {
		if (mType == TYPE_FILE) {
			if (mSize == null) {
				mSize = Formatter.formatShortFileSize(mLoader.getContext(),
						getLength());
			}
			return mSize;
		} else if (mType == TYPE_DIR) {
			mSize = "<DIR>";
			return mSize;
		} else if (mType == TYPE_PARENT_DIR) {
			mSize = "<DIR>";
			return mSize;
		}
		mSize = "UNKNOWN";
		return mSize;
	}

	/**
	 * On success the entry is re-read from dest and marked as not a parent; on failure it still
	 * describes the old file.
	 */
	public boolean renameTo(File dest) {
		boolean res = getFile().renameTo(dest);
		if (res) {
			setFile(dest, false);
		}
		return res;
	}

	public String getDateString() {
		if (mDate == null) {
			mDate = DateUtils.formatDateTime(mLoader.getContext(), getFile()
					.lastModified(), DateUtils.FORMAT_SHOW_YEAR)
					+ " "
					+ DateUtils.formatDateTime(mLoader.getContext(),
							getFile().lastModified(), DateUtils.FORMAT_SHOW_TIME);
		}
		return mDate;
	}

	public String getExt() {
		return mExt;
	}

	public String getName() {
		return mName;
	}

	public String getMIME() {
		return mMime;
	}

	public Drawable getIcon() {
		return mLoader.getContext().getResources()
				.getDrawable(android.R.drawable.sym_def_app_icon);
	}

	public File getFile() {
		return mFile;
	}

	public Uri getUri() {
		return Uri.fromFile(getFile());
	}

	/**
	 * The authority is the package name plus .fileprovider, and FileProvider throws unless a
	 * provider with that authority covers the file.
	 */
	public Uri getUriFromProvider(Context context) {
		return FileProvider.getUriForFile(context, context
				.getApplicationContext().getPackageName()
				+ ".fileprovider", getFile());
	}

	public String getUriString() {
		return mUriString;
	}

	private void setFile(File file, boolean parent) {
		mFile = file;

		// The full name is loaded first because the branches below derive the display name and
		// extension from it.
		loadFullName();
		loadLastModified();
		loadSize();

		if (file.isDirectory()) {
			if (parent) {
				mType = TYPE_PARENT_DIR;
				mName = "..";
			} else {
				mType = TYPE_DIR;
				mName = getFullName();
			}
			// Directories get a placeholder extension instead of null, so ExtensionComparator
			// compares this string.
			mExt = "<DIR>";
		} else if (file.isFile()) {
			mType = TYPE_FILE;
			mExt = Utils.getFileExt(getFullName());
			mName = Utils.getFileName(getFullName());

			// The extension can be null, and then the MIME type is null.
			mMime = null;
			if (getExt() != null) {
				mMime = Utils.getMimeType(getExt().toLowerCase());
			}
		}

		try {
			// Uri.fromFile percent-encodes the path, and decoding turns %20 back into a space; if
			// decoding fails, the previous string is kept.
			mUriString = URLDecoder.decode(getUri().toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// ignore
		}
	}

	@Override
	public String toString() {
		return "mName=" + mName + " mFile=" + mFile.getAbsolutePath()
				+ " mParent="
				 + mParent + " mType=" + mType + " mExt=" + mExt;
	}
}
