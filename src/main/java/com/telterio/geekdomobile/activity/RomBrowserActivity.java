/*
 * Browses the external storage directory tree for ROM files, starting at its root; back walks up
 * until it reaches that root. showDirectory makes a directory current, reloads ZipFileListAdapter
 * for it and shows its absolute path. Item clicks go to RomBrowserItemClickListener.
 */
package com.telterio.geekdomobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.adapter.ZipFileListAdapter;

import java.io.File;

public class RomBrowserActivity extends Activity {
	
	private ListView fileListView;
	private TextView currentPathView;
	private TextView titleView;
	private File rootDir = Environment.getExternalStorageDirectory();
	private ZipFileListAdapter fileAdapter;
	private File currentDir;
	
	/**
	 * getParentFile returns null at the file-system root, so a null directory is logged and the
	 * view stays where it is.
	 */
	final void showDirectory(File directory) {
		if(directory != null) {
			this.currentDir = directory;
			this.fileAdapter.loadDirectory(this.currentDir);
			this.fileListView.setAdapter(this.fileAdapter);
			this.currentPathView.setText(this.currentDir.getAbsolutePath());
		}else {
			Log.e("RomBrowserActivity", "The target dir does not exist!");
		}
	}
	
	public void onBackPressed() {
		// Absolute files are compared, so back goes up one level at a time and leaves the activity
		// only at the storage root.
		if(!this.currentDir.getAbsoluteFile().equals(this.rootDir.getAbsoluteFile())) {
			showDirectory(this.currentDir.getParentFile());
		}else {
			super.onBackPressed();
		}
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_rom_browser);
		this.titleView = ((TextView)findViewById(R.id.browser_title));
		this.titleView.setText(R.string.choose_rom);
		this.currentPathView = ((TextView)findViewById(R.id.current_path));
		this.currentPathView.setText(this.rootDir.getAbsolutePath());
		this.currentDir = this.rootDir;
		
		this.fileListView = ((ListView)findViewById(R.id.zip_list));
		this.fileAdapter = new ZipFileListAdapter(this);
		this.fileAdapter.loadDirectory(this.rootDir);
		this.fileListView.setAdapter(this.fileAdapter);
		this.fileListView.setOnItemClickListener(new RomBrowserItemClickListener(this));
		}
}
