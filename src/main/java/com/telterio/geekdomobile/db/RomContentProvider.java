/*
 * Exposes the single SQLite table rom through a content provider whose RomDbHelper is created in
 * onCreate. Query, update and delete act only when the URI matches the rom_market path; any other
 * URI gives a null cursor or a count of 0. Insert does not check the URI and always writes into
 * rom. Delete and update notify observers of the given URI, and a successful insert notifies
 * observers of the new row's URI. dbHelper is static and only assigned in onCreate, so onCreate
 * must run before any other method.
 */
package com.telterio.geekdomobile.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * 本地数据库访问类。负责ROM下载需要的表的访问。
 */
public class RomContentProvider extends ContentProvider
{
    /**
     * Only the path rom_market under the com.telterio.flashmachine.provider authority maps to ALL.
     * Any other URI matches NO_MATCH and falls to the default branches below.
     */
    private static UriMatcher uriMatcher;
    private static final int ALL = 1;
    /**
     * Shared by every instance of the provider; it stays null until onCreate assigns it.
     */
    private static RomDbHelper dbHelper;

    static
    {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.telterio.flashmachine.provider", "rom_market", ALL);
    }

    @Override
    public int delete(Uri url, String where, String[] selectionArgs)
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        int count = 0;
        switch (uriMatcher.match(url))
        {
            case ALL:
                count = db.delete("rom", where, selectionArgs);
                break;
            default:
                break;
        }
        // Observers are notified even when the URI did not match or no row was removed.
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }

    @Override
    public String getType(Uri uri)
    {
        String type = null;
        switch (uriMatcher.match(uri))
        {
            case ALL:
                // This type string is returned only for the matched rom_market path; unmatched
                // URIs give null.
                type = "vnd.android.cursor.item/com.telterio.flashmachine.provider";
                break;
            default:
                break;
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // SQLiteDatabase.insert returns -1 when the row cannot be written, so only a positive id
        // builds a result URI.
        long rowID = db.insert("rom", null, values);
        Uri _uri = null;
        if (rowID > 0)
        {
            _uri = ContentUris.withAppendedId(uri, rowID);
            getContext().getContentResolver().notifyChange(_uri, null);
        }
        return _uri;
    }

    @Override
    public boolean onCreate()
    {
        dbHelper = new RomDbHelper(getContext());
        // Returning true tells the platform the provider loaded successfully.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        switch (uriMatcher.match(uri))
        {
            case ALL:
                // No grouping or having clause is applied; the caller's selection and sort order
                // pass straight through.
                cursor = db.query("rom", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                break;
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        int count = 0;
        switch (uriMatcher.match(uri))
        {
            case ALL:
                count = db.update("rom", values, selection, selectionArgs);
                break;
            default:
                break;
        }
        // As in delete, observers are told of a change whatever the count.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

}
