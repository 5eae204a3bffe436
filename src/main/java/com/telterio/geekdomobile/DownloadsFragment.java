/*
 * Lists downloaded ROM records from a RomDao cursor inside a ViewFlipper whose children are the
 * list (0), a loading view (1) and an empty view (2). onCreateView builds the views, so it must
 * run before onActivityCreated, which opens the cursor, attaches the adapter and registers the
 * media receiver. A long click records the row and installs the context menu; its items delete one
 * or all records and their zip files, post message 3 to the handler and broadcast a cancel intent.
 * Observers are attached in onResume and detached in onPause; the cursor and receiver are released
 * in onDestroy.
 */
package com.telterio.geekdomobile;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.adapter.DownloadCursorAdapter;
import com.telterio.geekdomobile.db.RomDao;
import com.telterio.geekdomobile.util.DebugLog;

import java.io.File;

public class DownloadsFragment extends Fragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, RomSelectionListener {

	Context context;
	private ListView listView;
	Cursor cursor;
	private DownloadCursorAdapter adapter;
	private DownloadContentObserver romObserver;
	private DownloadDataObserver dataObserver;
	/**
	 * Row index from the last long click, read by cancelSelectedDownload.
	 */
	private int selectedPosition = 0;
	private int displayedChild = 0;
	ViewFlipper viewFlipper;
	
	private BroadcastReceiver mediaReceiver = new MediaReceiver(DownloadsFragment.this);
	
	private Handler handler = new DownloadsHandler(DownloadsFragment.this);
	
	public DownloadsFragment() {
		super();
		// Both observers are created once here. onResume registers them and onPause unregisters them.
		romObserver = new DownloadContentObserver(this, handler);
		dataObserver = new DownloadDataObserver(this);
	}

    /**
     * Walks the whole cursor, removing each ROM record and its zip file.
     */
    private void deleteAllRoms() {
        String id;
        RomDao romDao;
        // The first row is handled before the loop so the DAO is only bound when a row exists; an
        // empty cursor deletes nothing but the refresh message below is still sent.
        if (cursor.moveToFirst()) {
            id = cursor.getString(cursor.getColumnIndexOrThrow("rom_id"));
            romDao = new RomDao(context).bind();
            romDao.deleteRom(id);
            deleteRomFile(id);
            while (cursor.moveToNext()) {
                id = cursor.getString(cursor.getColumnIndexOrThrow("rom_id"));
                romDao.deleteRom(id);
                deleteRomFile(id);
            }
        }
        // Force to refresh the listview
        handler.sendEmptyMessage(3);
    }

    /**
     * Path is <external storage>/Telterio/Geekdo/rom/<id>.zip. A file that does not exist is
     * skipped.
     */
    private static void deleteRomFile(String id) {
        String sdDir = Environment.getExternalStorageDirectory() + "/Telterio/Geekdo/rom/" + id + ".zip";
        File tempFile = new File(sdDir);
        if (tempFile.exists()) {
            // The boolean result of delete is ignored, so a failed delete leaves the file and the
            // caller carries on.
            tempFile.delete();
        }
    }

    // Shows the list when there are downloads, otherwise the empty view
    static void showListOrEmptyView(DownloadsFragment fragment) {
        // A null cursor or zero rows shows child 2; the loading child 1 is never picked here.
        if (fragment.cursor != null && fragment.cursor.getCount() > 0) {
            fragment.viewFlipper.setDisplayedChild(0);
        } else {
            fragment.viewFlipper.setDisplayedChild(2);
        }
    }

    /**
     * Removes the record and zip file of the long-clicked row.
     */
    private void cancelSelectedDownload() {
        DebugLog.verbose("downloadsCancel mCurrentSelectedId = " + selectedPosition);
        // Relies on the position stored by the last long click still matching the same row.
        this.cursor.moveToPosition(selectedPosition);
        String id = this.cursor.getString(this.cursor.getColumnIndexOrThrow("rom_id"));
        RomDao romDao = new RomDao(context).bind();
        romDao.deleteRom(id);
        deleteRomFile(id);
        // Force to refresh the listview
        handler.sendEmptyMessage(3);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DebugLog.verbose("in DownloadsFragment onCreateView");
		context = getActivity();
		View rootView = inflater.inflate(R.layout.fragment_downloadlist, container, false);
		TextView downloadText = (TextView) rootView.findViewById(R.id.download_title);
		downloadText.setText(R.string.download_title);
		
		LinearLayout loadingView = (LinearLayout) inflater.inflate(R.layout.romlist_loading_view, null);
		LinearLayout nullView = (LinearLayout) inflater.inflate(R.layout.downloadlist_null_view, null);
		listView = (ListView) inflater.inflate(R.layout.romlist_view, null);
		viewFlipper = (ViewFlipper) rootView.findViewById(R.id.downloadViewFlipper);
		// These indices must match the 0 and 2 used by showListOrEmptyView.
		viewFlipper.addView(listView, 0);
		viewFlipper.addView(loadingView, 1);
		viewFlipper.addView(nullView, 2);
		viewFlipper.setDisplayedChild(displayedChild);
		return rootView;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
    	// Items 1 and 2 both cancel the selected download, 3 and 4 both delete all; any other id
    	// skips deletion but still sends the cancel broadcast below.
    	switch (item.getItemId()) {
			case 1:
				cancelSelectedDownload();
				break;
			case 2:
				cancelSelectedDownload();
				break;
			case 3:
				deleteAllRoms();
				break;
			case 4:
				deleteAllRoms();
				break;
    	}
		Intent cancel = new Intent("intent_download_CANCEL");
		context.sendBroadcast(cancel);
		return super.onContextItemSelected(item);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		RomDao romDao = new RomDao(context).bind();
		// This cursor is shared by the adapter, the data-set observer and the delete methods.
		cursor = romDao.queryAll();
		// onDestroy calls stopManagingCursor before closing this cursor.
		getActivity().startManagingCursor(cursor);
		DebugLog.verbose("mDownloadCursor.counts = " + cursor.getCount());
		DebugLog.verbose("in DownloadsFragment onActivityCreated");
        Drawable listDivider = getResources().getDrawable(R.drawable.ic_romlist_line);
        listView.setDivider(listDivider);
        listView.setDividerHeight(2);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        adapter = new DownloadCursorAdapter(context, cursor);
        listView.setAdapter(adapter);
        
		// register media removed / media unmounted
        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media intents carry a file: URI, so without this scheme the filter would match none of
        // them.
        mediaFilter.addDataScheme("file");
        context.registerReceiver(mediaReceiver, mediaFilter);
	}

	
	@Override
	public final void onResume() {
		DebugLog.verbose("in DownloadsFragment onResume");
		try {
			ContentResolver cr = context.getContentResolver();
			// true also delivers changes for URIs below CONTENT_URI.
			cr.registerContentObserver(RomDao.CONTENT_URI, true, romObserver);
			if (cursor != null) {
				cursor.registerDataSetObserver(dataObserver);
				// Reloads rows that may have changed while paused.
				cursor.requery();
			}
		} catch (Exception e) {}
		super.onResume();
	}

	@Override
	public final void onPause() {
		DebugLog.verbose("in DownloadsFragment onPause");
		// Exceptions from unregistering, such as an observer that was never registered, are
		// swallowed.
		try {
			if (romObserver != null) {
				context.getContentResolver().unregisterContentObserver(romObserver);	
			}
			if (cursor != null) {
				cursor.unregisterDataSetObserver(dataObserver);
			}
		} catch (Exception e) {}
		super.onPause();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		try {
			if (this.cursor != null) {
				getActivity().stopManagingCursor(this.cursor);
				// Closed only if still open, after the activity stops managing it.
				if (!this.cursor.isClosed()) {
					this.cursor.close();
				}
			}
			if(mediaReceiver != null) {
				// Pairs with the registration in onActivityCreated.
				context.unregisterReceiver(mediaReceiver);
			}
		} catch (Exception e) {
			DebugLog.verbose("unregisterReceiver error in DownloadsFragment");
		}
		DebugLog.verbose("in DownloadsFragment onDestroy");
	}
	
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		
	}
	
	@Override
	public boolean onItemLongClick(AdapterView parent, View clickedView, int position, long id) {
		// Returning false leaves the long click unconsumed so the list goes on to show its context
		// menu.
		this.selectedPosition = position;
		DebugLog.verbose("onLongClick in DownloadsFragment position = " + position + ", id =  " + id);
		View.OnCreateContextMenuListener menuListener = new DownloadsMenuListener(this);
		// The menu listener is replaced on every long click.
		listView.setOnCreateContextMenuListener(menuListener);
		return false;
	}
}
