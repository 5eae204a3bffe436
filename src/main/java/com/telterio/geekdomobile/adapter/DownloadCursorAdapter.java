/*
 * Builds the download list rows from a database cursor. The constructor resolves the six column
 * indexes once. Each bindView then reads the rom id, name, status, sizes and icon URL from the
 * current row. It loads the icon from ScreenshotCache, fills the size text and progress bar, and
 * shows at most one of four action buttons based on the status. Pause, continue and flash clicks
 * go to DownloadButtonListener, which updates the status in RomDao.
 */
package com.telterio.geekdomobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.db.RomDao;
import com.telterio.geekdomobile.util.DeviceUtil;
import com.telterio.geekdomobile.util.DebugLog;
import com.telterio.geekdomobile.util.ScreenshotCache;

/**
 * Adapter for download cursor
 */
public final class DownloadCursorAdapter extends CursorAdapter {
    /**
     * context
     */
    Context context;
    
    /**
     * Index of rom id
     */
    private final int romIdColumn;
    
    /**
     * Index of romname
     */
    private final int romNameColumn;
    
    /**
     * Index of status of progress
     */
    private final int statusColumn;
    
    /**
     * Index of rom toatl size
     */
    private final int totalSizeColumn;
    
    /**
     * Index of downloaded size
     */
    private final int downloadedSizeColumn;
    
    /**
     * Index of romicon url
     */
    private final int imageUrlColumn;
    
    /**
     * Shared helper for bindView. The id must name a TextView in the parent row.
     */
    private static void setTextById(View parent, int id, String text) {
        TextView textView = (TextView) parent.findViewById(id);
        textView.setText(text);
    }
    
    /**
    @param context aContext, 
    @param cursor a Cursor, 
     */
    public DownloadCursorAdapter(Context context, Cursor cursor) {
        // The true flag makes CursorAdapter requery when the cursor's content changes, so rows
        // follow status and size updates.
        super(context, cursor, true);
        this.context = context;
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks any of these
        // columns, so the query must select all six.
        romIdColumn = cursor.getColumnIndexOrThrow("rom_id");
        romNameColumn = cursor.getColumnIndexOrThrow("rom_name");
        statusColumn = cursor.getColumnIndexOrThrow("status");
        totalSizeColumn = cursor.getColumnIndexOrThrow("rom_total_size");
        downloadedSizeColumn = cursor.getColumnIndexOrThrow("rom_downloaded_size");
        imageUrlColumn = cursor.getColumnIndexOrThrow("rom_imageurl");
    }

    /**
     * Binding data to views
     */
    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
    	String romId = cursor.getString(romIdColumn);
    	DebugLog.verbose("DownloadCursorAdapter bindView romId = " + romId);
        String romName = cursor.getString(romNameColumn);
        ImageView romIcon = (ImageView) view.findViewById(R.id.romIconImageView);
        
        Bitmap bitmap = null;
        // Any exception while loading or decoding the icon leaves bitmap null, including a null
        // byte array failing at .length. decodeByteArray also returns null for undecodable bytes,
        // so both cases fall back to the default icon below.
        ScreenshotCache cache = new ScreenshotCache(romId, true);
        try{
            byte[] bitmapArray = cache.loadFile(cursor.getString(imageUrlColumn));
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        }
        catch(Exception ex){
        }
        
        if(bitmap != null) {
            romIcon.setImageBitmap(bitmap);
        } else {
            romIcon.setImageResource(R.drawable.ic_default_icon_rom);
        }
        
        long downloadSize = cursor.getLong(downloadedSizeColumn);
        long totalSize = cursor.getLong(totalSizeColumn);
        setTextById(view, R.id.titleTextView, romName);
        // The text reads as "downloaded/" followed by the total in the next view, each formatted
        // by DeviceUtil.formatSize.
        setTextById(view, R.id.current_size, DeviceUtil.formatSize(downloadSize) + "/");
        setTextById(view, R.id.total_size, DeviceUtil.formatSize(totalSize));
        
        ProgressBar bar = (ProgressBar) view.findViewById(R.id.download_progress);
        DebugLog.verbose("DownloadCursorAdapter read2 = " + downloadSize);
        // ProgressBar takes ints, so both sizes are cast. For example, 1048576 downloaded of
        // 4194304 fills a quarter of the bar.
        bar.setMax((int)totalSize);
        bar.setProgress((int) downloadSize);
        String status = cursor.getString(statusColumn);
        
        Button btnPause = (Button) view.findViewById(R.id.btn_pause);
        Button btnContinue = (Button) view.findViewById(R.id.btn_continue);
        Button btnFlash = (Button) view.findViewById(R.id.btn_flash);
        Button btnWait = (Button) view.findViewById(R.id.btn_wait);
        
        // Every button is hidden first because CursorAdapter reuses row views. Without this, a
        // recycled row could keep the previous rom's button.
        btnWait.setVisibility(View.GONE);
        btnPause.setVisibility(View.GONE);
        btnContinue.setVisibility(View.GONE);
        btnFlash.setVisibility(View.GONE);
        if(!TextUtils.isEmpty(status) && status.equals(RomDao.STATUSES[2])){
        	btnContinue.setVisibility(View.VISIBLE);
        } else if (status != null && status.equals(RomDao.STATUSES[1])) {
        	if (downloadSize != totalSize) {
        		bar.setMax((int)totalSize);
        		bar.setProgress((int)totalSize);
        		setTextById(view, R.id.current_size, DeviceUtil.formatSize(totalSize) + "/");
        		setTextById(view, R.id.total_size, DeviceUtil.formatSize(totalSize));
        	}
        	btnFlash.setVisibility(View.VISIBLE);
        } else if (status != null && status.equals(RomDao.STATUSES[0])) {
            btnPause.setVisibility(View.VISIBLE);
        } else if (status != null && (status.equals(RomDao.STATUSES[4]) || status.equals(RomDao.STATUSES[3]))) {
        	btnWait.setVisibility(View.VISIBLE);
        }
        
        // Pause and continue receive btnWait so that their listener can swap to it on click. Flash
        // uses the constructor without a wait button.
        btnPause.setOnClickListener(new DownloadButtonListener(this, romId, romName, btnWait));
        btnContinue.setOnClickListener(new DownloadButtonListener(this, romId, romName, btnWait));
        btnFlash.setOnClickListener(new DownloadButtonListener(this, romId, romName));
    }

    /**
     * for creating an item view when  rebinding.
     */
    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
    	DebugLog.verbose("DownloadCursorAdapter newView + curosr.size = " + cursor.getCount());
        // The view is inflated with no parent. bindView fills it afterwards.
        return LayoutInflater.from(this.context).inflate(R.layout.downloadlist_item, null);
    }
}
