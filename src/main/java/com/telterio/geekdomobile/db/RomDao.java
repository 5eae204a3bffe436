/*
 * Wraps ContentResolver calls on the rom_market URI so callers can read and change download rows
 * keyed by the rom_id column. A new instance has no resolver, so bind() must be called before any
 * query or update, usually chained as new RomDao(context).bind(). Row status is one of the strings
 * in STATUSES; queryActive and pauseActive select rows by those values. deleteRom also starts
 * DownloadService with a delete action once a row is gone. The single-row updates return true when
 * at least one row was changed.
 */
package com.telterio.geekdomobile.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.telterio.geekdomobile.service.DownloadService;

/**
 * 本地数据库访问类。负责ROM下载需要的表的访问。
 */
public final class RomDao {
	public static void prepare() {
    }

    /**
     * Authority and path match the only pattern registered in RomContentProvider's UriMatcher.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.telterio.flashmachine.provider/rom_market");
    /**
     * Code picks statuses by index: 0 downloading, 1 downloaded, 2 paused, 3 pausing, 4 wait.
     */
    public static final String[] STATUSES = new String[]{ "downloading", "downloaded", "paused", "pausing", "wait" };
    private Context context;
    /**
     * Null until bind() runs.
     */
    private ContentResolver resolver;

    public RomDao(Context context) {
        this.context = context;
    }

    public final boolean deleteRom(String romId) {
        boolean bSuccess = false;
        // String.valueOf on a null romId yields the text "null", which is then matched as a
        // literal rom_id.
        if (resolver.delete(CONTENT_URI, "rom_id = ?", new String[] { String.valueOf(romId) }) > 0) {
            bSuccess = true;
            // The service is started only when at least one row was actually removed.
            Intent deleteIntent = new Intent(context, DownloadService.class);
            deleteIntent.putExtra("romId", romId);
            deleteIntent.setAction("com.telterio.geekdomobile.DELETE_ROM");
            context.startService(deleteIntent);
        }
        return bSuccess;
    }

    public final boolean existsRom(String romId) {
        boolean bFound = false;
        Cursor cursor = resolver.query(CONTENT_URI, new String[] { "rom_id" }, "rom_id = ?", new String[] { String.valueOf(romId) }, null);
        if (cursor != null) {
            // Any number of matching rows, including duplicates, counts as found.
            if (cursor.getCount() > 0)
                bFound = true;
        }
        if (cursor != null)
            cursor.close();
        return bFound;
    }

    public final Cursor queryActive() {
        // Active means status downloading (index 0) or wait (index 4); the status values are
        // written into the selection text rather than bound as arguments.
        return resolver.query(CONTENT_URI, new String[] { "_id", "rom_id", "status", "rom_name", "rom_download_path", "rom_total_size", "rom_downloaded_size" }, "status = '" + STATUSES[0] + "' OR status = '" + STATUSES[4] + "'", null, null);
    }

    public final Cursor queryAll() {
        return resolver.query(CONTENT_URI, new String[] { "_id", "rom_id", "status", "rom_name", "rom_download_path", "rom_total_size", "rom_imageurl", "rom_md5", "rom_downloaded_size" }, null, null, null);
    }

    public final Cursor queryRom(String romId) {
        return resolver.query(CONTENT_URI, new String[] { "_id", "rom_id", "status", "rom_name", "rom_download_path", "rom_total_size", "rom_downloaded_size", "rom_md5", "rom_imageurl" }, "rom_id = ?", new String[] { String.valueOf(romId) }, null);
    }

    public final String queryStatus(String romId) {
        // Stays empty when no row has this rom_id.
        String romStatus = "";
        Cursor cursor = resolver.query(CONTENT_URI, new String[] { "status" }, "rom_id = ?", new String[] { String.valueOf(romId) }, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // With duplicate rom_id rows, the status of whichever row the cursor returns first
                // is used.
                cursor.moveToFirst();
                romStatus = cursor.getString(cursor.getColumnIndex("status"));
            }
        }
        if (cursor != null)
            cursor.close();
        return romStatus;
    }

    public final void pauseActive() {
        ContentValues values = new ContentValues();
        values.put("status", STATUSES[2]);
        // Moves every downloading, wait or pausing row to paused; downloaded and already paused
        // rows are left alone.
        this.resolver.update(CONTENT_URI, values, ("status = '" + STATUSES[0] + "'") + " OR status = '" + STATUSES[4] + "'" + " OR status = '" + STATUSES[3] + "'", null);
    }

    public final RomDao bind()
    {
        // Returns this so binding can be chained straight after construction.
        this.resolver = this.context.getContentResolver();
        return this;
    }

    public final boolean updateDownloadedSize(String romId, long downloaded)
    {
        ContentValues values = new ContentValues();
        values.put("rom_downloaded_size", downloaded);
        // Only the downloaded size changes; status and total size are left as stored.
        return resolver.update(CONTENT_URI, values, "rom_id = ?", new String[] { String.valueOf(romId) }) > 0;
    }

    public final boolean updateProgress(String romId, String status, long totalSize, long downloadedSize)
    {
        boolean flag = false;
        ContentValues values = new ContentValues();
        values.put("rom_total_size", totalSize);
        values.put("rom_downloaded_size", downloadedSize);
        values.put("status", status);
        // True when any row with this rom_id was changed.
        if(resolver.update(CONTENT_URI, values, "rom_id = ?", new String[] { String.valueOf(romId) }) > 0)
            flag = true;
        return flag;
    }

    public final boolean updateStatus(String romId, String status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        boolean bResult = resolver.update(CONTENT_URI, values, "rom_id = ?", new String[] { String.valueOf(romId) }) > 0;
        return bResult;
    }

    public final boolean updateTotalSize(String romId, long romTotalSize) {
        ContentValues values = new ContentValues();
        values.put("rom_total_size", romTotalSize);
        boolean bResult = resolver.update(CONTENT_URI, values, "rom_id = ?", new String[] { String.valueOf(romId) }) > 0;
        return bResult;
    }

    /**
     * Overwrites every column of the matching rows and resets the downloaded size to 0; when no
     * row has this rom_id it returns false and inserts nothing.
     */
    public final boolean updateRom(String romId, String romStatus, String romName, String localPath, long romSize, String imageurl, String md5) {
        ContentValues values = new ContentValues();
        values.put("rom_id", romId);
        values.put("status", romStatus);
        values.put("rom_name", romName);
        values.put("rom_download_path", localPath);
        values.put("rom_total_size", romSize);
        values.put("rom_downloaded_size", Long.valueOf(0));
        values.put("rom_imageurl", imageurl);
        values.put("rom_md5", md5);
        boolean bResult = resolver.update(CONTENT_URI, values, "rom_id = ?", new String[] { String.valueOf(romId) }) > 0;
        return bResult;
    }

    /**
     * Nothing here checks for an existing row with the same rom_id, so two calls give two rows;
     * the returned URI is null when the provider could not insert.
     */
    public final Uri insertRom(String romId, String romStatus, String romName, String localPath, long romSize, String imageurl, String md5) {
        ContentValues values = new ContentValues();
        values.put("rom_id", romId);
        values.put("status", romStatus);
        values.put("rom_name", romName);
        values.put("rom_download_path", localPath);
        values.put("rom_total_size", romSize);
        values.put("rom_downloaded_size", Long.valueOf(0));
        values.put("rom_imageurl", imageurl);
        values.put("rom_md5", md5);
        Uri uri = resolver.insert(CONTENT_URI, values);
        return uri;
    }
}
