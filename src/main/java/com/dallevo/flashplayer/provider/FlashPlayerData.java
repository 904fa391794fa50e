/*
 * Declares the content-provider contract for a recent-files list: the authority, the content URI,
 * the column names and the MIME types that the provider and its clients must agree on.
 */
package com.dallevo.flashplayer.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class FlashPlayerData {
	public static final String AUTHORITY = "com.dallevo.flashplayer.dataprovider";

	/**
	 * recentlist
	 * 
	 */
	public static final class RecentList implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/recentlist");
		public static final String MIME_TYPE = "mimetype";
		public static final String PATH = "path";
		public static final String ACCESS_TIME = "accesstime";
		/**
		 * Newest entries come first, because rows sort by the access-time column in descending
		 * order.
		 */
		public static final String DEFAULT_SORT_ORDER = ACCESS_TIME + " DESC";

		public static final String CONTENT_TYPE = "com.dallevo.cursor.recent_list" + "/" + "com.dallevo.flashplayer";
		public static final String CONTENT_ITEM_TYPE = "com.dallevo.cursor.recent_list.item" + "/" + "com.dallevo.flashplayer";
	}
}
