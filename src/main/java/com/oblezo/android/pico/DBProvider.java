/*
 * Exposes the app's SQLite tables as a content provider: each URI is looked up in
 * DBTables.tableList to find its table name and MIME type, and each operation runs through the
 * DBAdapter helper. Writes notify observers of the URI, and query cursors watch that URI so they
 * see those changes. Errors are logged rather than thrown, except in insert, which ends in
 * SQLException.
 */
package com.oblezo.android.pico;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBAdapter;
import com.oblezo.android.engine.xmpp.contentProvider.DBBasicTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBTables;
import com.oblezo.mvutil.Log;

import java.util.HashMap;

public class DBProvider extends ContentProvider {
    private static final String TAG = "DBProvider";

    /**
     * Set in onCreate from the package name, so a package a.b gives a.b.DBProvider; it is null
     * until the provider is created.
     */
    public static String AUTHORITY ;
    private DBAdapter.DatabaseHelper mOpenHelper;
    private static DBTables tables;

    private static final HashMap<Integer, Uri> uriList = new HashMap<Integer, Uri>();

    /**
     * The last created provider, set in onCreate for direct access such as getDB.
     */
    public static DBProvider instance;

    public boolean onCreate() {
        instance = this;
        AUTHORITY = getContext().getPackageName() + "." + getClass().getSimpleName();
        tables = DBTables.getInstance();
        mOpenHelper = new DBAdapter.DatabaseHelper(getContext());
        return true;
    }

    /**
     * Returns null for a URI not in tableList, because the missing entry makes the field access
     * throw, which is caught and logged.
     */
    private String getTableName(Uri uri) {
        try {
            return ((DBBasicTable) tables.tableList.get(uri)).tableName;
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return null;
    }

    public int delete(Uri uri, String where, String[] whereArgs) {
        try {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            // Returns -1 instead of throwing on any failure, including an unknown URI.
            int count = db.delete(getTableName(uri), where, whereArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        } catch (Throwable e) {
            Log.e(TAG, "error in query", e);
            return -1;
        }
    }

    public String getType(Uri uri) {
        try {
            return ((DBBasicTable) tables.tableList.get(uri)).contentType;
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return null;
    }

    public Uri insert(Uri uri, ContentValues initialValues) {
        try {
            String tablename = getTableName(uri);
            if (initialValues.containsKey("_id")) {
                initialValues.remove("_id");
            }

            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            long rowId = db.insert(tablename, null, initialValues);
            if (rowId >= 0) {
                Uri rowUri = ContentUris.withAppendedId(uri, rowId);
                getContext().getContentResolver().notifyChange(rowUri, null);
                return rowUri;
            }
        } catch (Throwable e) {
            Log.e(TAG, "error in query", e);
        }
        // Reached when the insert returned -1 or anything threw.
        throw new SQLException("Failed to insert row into " + uri);
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(getTableName(uri));
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            Cursor ret = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            if (ret != null)
                ret.setNotificationUri(getContext().getContentResolver(), uri);
            return ret;

        } catch (Throwable e) {
            Log.e(TAG, "error in query", e);
            return null;
        }
    }

    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        try {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            int count = db.update(getTableName(uri), values, where, whereArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        } catch (Throwable e) {
            Log.e(TAG, "error in query", e);
            return -1;
        }
    }

    /**
     * Hands out the readable database directly, bypassing the URI mapping and change
     * notifications.
     */
    public SQLiteDatabase getDB() {
        return mOpenHelper.getReadableDatabase();
    }
}
