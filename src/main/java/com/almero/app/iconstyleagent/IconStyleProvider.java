/*
 * Keeps the downloaded icon style packs in one SQLite table behind a content provider. Query,
 * insert and delete run straight on that table and ignore the URI's path, while insert and delete
 * notify observers of whatever URI they were given. On creation the provider builds its open
 * helper and registers itself with the application object, which gives the app a way to reach
 * generateNewId and deleteIconStyle. generateNewId reads the largest stored id once, caches it,
 * and counts up from there under the instance lock.
 */
package com.almero.app.iconstyleagent;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Stores the downloaded icon style packs, one row per package: _id and package.
 */
public class IconStyleProvider extends ContentProvider {
    static final String AUTHORITY = "com.almero.app.iconstyleagent.provider";
    private static final String DATABASE_NAME = "iconstyles.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_ICONSTYLES = "iconstyles";

    public static final class IconStyles implements BaseColumns {
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/" + TABLE_ICONSTYLES);
    }

    private SQLiteOpenHelper mOpenHelper;

    /**
     * The highest id handed out so far; -1 until it is read from the table.
     */
    private long mMaxId = -1;

    @Override
    public boolean onCreate() {
        mOpenHelper = new SQLiteOpenHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // _id is declared INTEGER PRIMARY KEY, so it is the rowid, and SQLite picks one
                // when an insert leaves it out.
                db.execSQL("CREATE TABLE " + TABLE_ICONSTYLES + " (_id INTEGER PRIMARY KEY, package TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        ((IconStyle) getContext().getApplicationContext()).setIconStyleProvider(this);
        return true;
    }

    /**
     * Returns an id above every stored one and every one handed out before.
     */
    public synchronized long generateNewId() {
        if (mMaxId < 0) {
            // IFNULL turns the NULL that MAX gives on an empty table into 0, so the first id is 1.
            // With stored ids 3 and 7, the first call returns 8 and the next returns 9.
            mMaxId = DatabaseUtils.longForQuery(mOpenHelper.getReadableDatabase(),
                    "SELECT IFNULL(MAX(_id), 0) FROM " + TABLE_ICONSTYLES, null);
        }
        return ++mMaxId;
    }

    public void deleteIconStyle(Context context, String packageName) {
        // Goes through the content resolver rather than the table, so the delete reaches the
        // provider registered for the authority and observers of CONTENT_URI are notified.
        context.getContentResolver().delete(IconStyles.CONTENT_URI, "package=?",
                new String[] { packageName });
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mOpenHelper.getReadableDatabase().query(TABLE_ICONSTYLES, projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mOpenHelper.getWritableDatabase().insert(TABLE_ICONSTYLES, null, values);
        // SQLiteDatabase.insert returns -1 on failure; in that case no change is announced and
        // null is returned.
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().delete(TABLE_ICONSTYLES, selection,
                selectionArgs);
        // Observers are notified even when no row matched the selection.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Rows can only be inserted or deleted, never changed in place.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
