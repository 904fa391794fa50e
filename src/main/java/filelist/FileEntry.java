/*
 * Wraps a File for a file list. load reads the file's name, modification time, length and kind,
 * then derives a display title, a type label (the extension, or "<DIR>"), a MIME type from
 * AppUtils and a URL-decoded path. The host FileListLoader supplies the Context for lazily built
 * date and size text and for the icon. renameTo and the refresh methods update the stored values
 * after the file on disk changes.
 */
package filelist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.DateUtils;
import android.text.format.Formatter;

import androidx.core.content.FileProvider;

import app.util.AppUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import com.dallevo.flashplayer.loader.FileListLoader;

public class FileEntry {
	// Entry kinds as returned by getType()
	public static final int TYPE_PARENT_DIR = 2;
	public static final int TYPE_DIR = 4;
	public static final int TYPE_FILE = 8;
	public static final int TYPE_UNKNOWN = 16;

	private final FileListLoader host;

	private boolean isParent;
	/**
	 * Stays TYPE_UNKNOWN when the path is neither a directory nor a file on first load; a later
	 * load keeps whatever kind, title and label were set before.
	 */
	private int type = TYPE_UNKNOWN;
	private String name;
	private long lastModified;
	private long length;
	private String mimeType;
	private String dateText;

	private File file;

	private String title;
	private String sizeText;

	private String typeLabel;
	private String decodedPath;

	public FileEntry(FileListLoader caller, File f, boolean isParent) {
		this.host = caller;
		file = f;
		this.isParent = isParent;

		load(f, isParent);
	}

	private void load(File f, boolean isParent) {
		file = f;

		refreshName();
		refreshLastModified();
		refreshLength();

		if (f.isDirectory()) {
			if (isParent) {
				type = TYPE_PARENT_DIR;
				title = "..";
			} else {
				type = TYPE_DIR;
				title = getName();
			}

			typeLabel = "<DIR>";
		} else if (f.isFile()) {
			type = TYPE_FILE;
			typeLabel = AppUtils.getFileExtension(getName());
			title = AppUtils.stripFileExtension(getName());

			// The MIME type is resolved from the lowercase label, not the raw extension; with no
			// label it is null.
			mimeType = null;
			if (getTypeLabel() != null) {
				mimeType = AppUtils.resolveMimeType(getTypeLabel().toLowerCase());
			}
		}
		
		// Every Java platform must support UTF-8, so the catch only satisfies the checked
		// exception; if it were reached, decodedPath would keep its previous value.
		try {
			decodedPath = URLDecoder.decode(getUri().toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {}
	}

	public String getDetail() {
		// Built once from the file's current modification time, date followed by time. Neither
		// load nor refreshLastModified clears it, so it keeps the first value built.
		if (dateText == null) {
			dateText = DateUtils.formatDateTime(this.host.getContext(), getFile().lastModified(), DateUtils.FORMAT_SHOW_YEAR)
					+ " "
					+ DateUtils.formatDateTime(this.host.getContext(), getFile().lastModified(), DateUtils.FORMAT_SHOW_TIME);
		}

		return dateText;
	}

	public String getTypeLabel() {
		return typeLabel;
	}

	public File getFile() {
		return file;
	}

	public String getName() {
		return name;
	}

	public Drawable getIcon() {
		return this.host.getContext().getResources().getDrawable(android.R.drawable.sym_def_app_icon);
	}

	public long getLastModified() {
		return lastModified;
	}

	public long getLength() {
		return length;
	}

	public String getMimeType() {
		return mimeType;
	}
	
	public String getTitle() {
		return title;
	}

	public String getSummary() {
		// File sizes are formatted once and cached, like the date text; directory kinds return
		// "<DIR>" and anything else returns "UNKNOWN".
		if (type == TYPE_FILE) {
			if (sizeText == null) sizeText = Formatter.formatShortFileSize(this.host.getContext(), getLength());

			return sizeText;
		}

		if (type == TYPE_DIR) return (sizeText = "<DIR>");

		if (type == TYPE_PARENT_DIR) return (sizeText = "<DIR>");

		return (sizeText = "UNKNOWN");
	}

	/**
	 * The comparators sort on this value in ascending order, so the parent entry (2) comes first,
	 * then directories (4), files (8) and unknown entries (16).
	 */
	public int getType() {
		return type;
	}

	public Uri getUri() {
		return Uri.fromFile(getFile());
	}
	
	public Uri getContentUri(Context ctx) {
		// The authority is the package name plus ".fileprovider" and must match a FileProvider
		// declared by the app, or FileProvider rejects the file.
		return FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".fileprovider", getFile());
	}
	
	public String getDecodedPath() {
		return decodedPath;
	}

	public void refreshName() {
		name = file.getName();
	}

	public void refreshLastModified() {
		lastModified = file.lastModified();
	}

	public void refreshLength() {
		length = file.length();
	}
	
	public boolean renameTo(File to) {
		// On success the entry is reloaded for the new path as a non-parent entry; on failure it
		// is left untouched and false is returned.
		if (getFile().renameTo(to)) {
			load(to, false);
			return true;
		} 
		
		return false;		
	}
	
	@Override
	public String toString() {
		return "mName=" + title + " mFile=" + file.getAbsolutePath() + " mParent=" + isParent
				+ " mType=" + type + " mExt=" + typeLabel;
	}
}
