/*
 * Creates and versions the rom.db file, which holds the single rom table read and written through
 * RomContentProvider.
 */
package com.telterio.geekdomobile.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telterio.geekdomobile.util.DebugLog;

/**
 * 本地数据库辅助类。负责ROM下载需要的表的创建。
 */
public final class RomDbHelper extends SQLiteOpenHelper {

    public RomDbHelper(Context context) {
        // Schema version 33; a different stored version triggers onUpgrade.
        super(context, "rom.db", null, 33);
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        database.execSQL("create table rom (_id integer primary key autoincrement, rom_id text, status text, rom_name text, rom_imageurl text, rom_md5 text, rom_download_path text, rom_total_size long, rom_downloaded_size long);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        DebugLog.verbose("onUpgrade oldVersion = " + oldVersion + ", newVersion = " + newVersion);
        // Any upgrade drops the table and builds it again, so every stored download row is lost.
        database.execSQL("DROP TABLE IF EXISTS rom");
        onCreate(database);
    }
}
