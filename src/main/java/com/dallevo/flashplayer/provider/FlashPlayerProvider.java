/*
 * Serves one SQLite table of recently opened items through a content provider, with two URI
 * shapes: the whole list (code 1) and one row picked by numeric id (code 2). Each data method
 * resolves the URI through the shared UriMatcher and throws IllegalArgumentException for anything
 * else. DatabaseHelper, built in onCreate, opens the database lazily on first use. Insert, update
 * and delete call notifyChange, and query registers its cursor on the request URI so observers can
 * refresh.
 */
package com.dallevo.flashplayer.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

import log.Logger;
import com.dallevo.flashplayer.provider.FlashPlayerData.RecentList;

public class FlashPlayerProvider extends ContentProvider {
    /**
     * Maps each column to itself, so query only accepts these four names, and a null projection
     * selects all of them.
     */
    private static HashMap projectionMap;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private DatabaseHelper dbHelper;

    static {
        // The '#' wildcard matches only a numeric segment, so for code 2 path segment 1 is always
        // digits, e.g. recentlist/42.
        uriMatcher.addURI("com.dallevo.flashplayer.dataprovider", "recentlist", 1);
        uriMatcher.addURI("com.dallevo.flashplayer.dataprovider", "recentlist/#", 2);
        projectionMap = new HashMap();
        projectionMap.put("_id", "_id");
        projectionMap.put("path", "path");
        projectionMap.put("mimetype","mimetype");
        projectionMap.put("accesstime", "accesstime");
    }

    /**
     * Returns the number of deleted rows. For the list URI the caller's where is passed unchanged,
     * so a null where removes every row. For an item URI the id is prefixed, e.g. recentlist/5
     * with where "path=?" becomes "_id=5 AND (path=?)". Observers are notified even when nothing
     * was removed.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        Logger.log("delete()");
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int count;

        switch (uriMatcher.match(uri)) {
            case 1:
                count = db.delete("recentlist", where, whereArgs);
                break;
            case 2:
                String rowId = uri.getPathSegments().get(1);
                count = db.delete("recentlist", "_id=" + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        Logger.log("getType()");
        switch (uriMatcher.match(uri)) {
            case 1:
                return "com.dallevo.cursor.recent_list/com.dallevo.flashplayer";
            case 2:
                return "com.dallevo.cursor.recent_list.item/com.dallevo.flashplayer";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Only the list URI accepts inserts. The input is copied so defaults can be added without
     * changing the caller's object: accesstime becomes the current epoch millis, and path and
     * mimetype become empty strings.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Logger.log("insert()");
        ContentValues values;
        if (uriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        } else if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        Long now = Long.valueOf(System.currentTimeMillis());
        if (!values.containsKey("accesstime")) {
            values.put("accesstime", now);
        }
        if (!values.containsKey("path")) {
            values.put("path", "");
        }
        if (!values.containsKey("mimetype")) {
            values.put("mimetype", "");
        }

        // path is the null-column hack for an empty row; after the defaults above it is always
        // present anyway.
        long rowId = this.dbHelper.getWritableDatabase().insert("recentlist", "path", values);
        // SQLiteDatabase.insert returns -1 on failure, so a non-positive id is treated as an
        // error.
        if (rowId <= 0L) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        // The returned URI is RecentList.CONTENT_URI with the new id appended, e.g. /7 for row 7,
        // and it is the URI notified.
        Uri rowUri = ContentUris.withAppendedId(RecentList.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    /**
     * Only constructs the helper; the database file is created or upgraded on the first
     * getWritableDatabase call.
     */
    @Override
    public boolean onCreate() {
        Logger.log("onCreate()");
        this.dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * An item URI adds an _id filter that the builder ANDs with any caller selection. Without a
     * sort order, rows come newest first by accesstime.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.log("query()");
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("recentlist");
        String readSortOrder;
        switch (uriMatcher.match(uri)) {
            case 1:
                qb.setProjectionMap(projectionMap);
                break;
            case 2:
                qb.setProjectionMap(projectionMap);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (TextUtils.isEmpty(sortOrder)) {
            readSortOrder = "accesstime DESC";
        } else {
            readSortOrder = sortOrder;
        }
        Cursor cursor = qb.query(this.dbHelper.getWritableDatabase(), projection, selection, selectionArgs, null, null, readSortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Mirrors delete: code 1 applies where as given, code 2 prefixes the row id. It notifies the
     * URI whatever the count.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        Logger.log("update()");
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            case 1:
                count = db.update("recentlist", values, where, whereArgs);
                break;
            case 2:
                String rowId = uri.getPathSegments().get(1);
                count = db.update("recentlist", values, "_id=" + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Owns swf_player.db at schema version 2; the table's columns must match projectionMap and the
     * keys that insert fills.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context,"swf_player.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.log("DatabaseHelper onCreate()");
            db.execSQL("CREATE TABLE recentlist (_id INTEGER PRIMARY KEY,path TEXT,mimetype TEXT,accesstime INTEGER);");
        }

        /**
         * Any version change drops and recreates the table, so all recent-list rows are lost.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.log("DatabaseHelper onUpgrade()");
            Logger.warn("Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS recentlist");
            onCreate(db);
        }
    }
}
