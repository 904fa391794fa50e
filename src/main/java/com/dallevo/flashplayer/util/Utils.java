package com.dallevo.flashplayer.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dallevo.flashplayer.provider.FlashPlayerData;
import com.fennenia.log.L;

import java.io.File;

import app.util.AppUtils;

/**
 * The board's helpers; the file and MIME helpers it shares with the rest of the app are
 * AppUtils'.
 */
public class Utils extends AppUtils {

	public static void toast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void toast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static String getMimeType(String extension) {
		return resolveMimeType(extension);
	}

	public static String getFileExt(String name) {
		return getFileExtension(name);
	}

	public static String getFileName(String name) {
		return stripFileExtension(name);
	}

	/**
	 * The first line of a post is its title.
	 */
	public static String getTitleText(String text) {
		int newLine = text.indexOf('\n');
		return (newLine < 0 ? text : text.substring(0, newLine)).trim();
	}

	/**
	 * Everything after the first line is the post's content; a one-line text has none.
	 */
	public static String getContentText(String text) {
		int newLine = text.indexOf('\n');
		return newLine < 0 ? "" : text.substring(newLine + 1).trim();
	}

	/**
	 * Logs the display name and size a content Uri reports.
	 */
	public static void dumpImageMetaData(Context context, Uri uri) {
		L.v("dumpImageMetaData() uri=" + uri + " displayName=" + getImageDisplayName(context, uri)
				+ " size=" + getImageSize(context, uri));
	}

	/**
	 * The file path behind a media Uri, or the Uri's own path when the provider has none.
	 */
	public static String getImagePath(Context context, Uri uri) {
		String path = queryString(context, uri, MediaStore.MediaColumns.DATA);
		return path != null ? path : uri.getPath();
	}

	/**
	 * The name the provider shows for the Uri, or its last path segment.
	 */
	public static String getImageDisplayName(Context context, Uri uri) {
		String name = queryString(context, uri, OpenableColumns.DISPLAY_NAME);
		return name != null ? name : uri.getLastPathSegment();
	}

	/**
	 * The size the provider reports for the Uri, or the length of the file behind it; -1 when
	 * unknown.
	 */
	public static long getImageSize(Context context, Uri uri) {
		String size = queryString(context, uri, OpenableColumns.SIZE);
		if (size != null) {
			return Long.parseLong(size);
		}
		File file = new File(uri.getPath());
		return file.isFile() ? file.length() : -1;
	}

	private static String queryString(Context context, Uri uri, String column) {
		if (!"content".equals(uri.getScheme())) {
			return null;
		}
		try (Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, null,
				null, null)) {
			if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			L.w(e);
		}
		return null;
	}

	/**
	 * Puts the file on the recent list.
	 */
	public static void updateRecentList(Context context, File file, String mimeType) {
		ContentValues values = new ContentValues();
		values.put(FlashPlayerData.RecentList.PATH, file.getAbsolutePath());
		values.put(FlashPlayerData.RecentList.MIME_TYPE, mimeType);
		values.put(FlashPlayerData.RecentList.ACCESS_TIME, System.currentTimeMillis());
		context.getContentResolver().insert(FlashPlayerData.RecentList.CONTENT_URI, values);
	}

	/**
	 * A view intent for the file, shared through the app's FileProvider.
	 */
	public static Intent createOpenIntent(Context context, File file, String mimeType) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(FileProvider.getUriForFile(context,
				context.getApplicationContext().getPackageName() + ".fileprovider", file), mimeType);
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}
}
