/*
 * Lists the .zip files and subdirectories of one directory for picking an archive. loadDirectory
 * rebuilds the list in two passes and refreshes the view: first matching zip files, then
 * directories, each pass sorted by CollatedFileNameComparator. When nothing is listed, including
 * before the first loadDirectory call, the adapter reports a single row that shows the
 * no_suitable_file message instead of a name.
 */
package com.telterio.geekdomobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telterio.flashmachine.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public final class ZipFileListAdapter extends BaseAdapter {

	private Context context;

	private ArrayList entries;

	private File directory;

	public ZipFileListAdapter(Context context) {
		this.context = context;
		this.entries = new ArrayList();
	}
	
	/**
	 * The entries are cleared first, so each call replaces the previous directory's listing rather
	 * than adding to it.
	 */
	public void loadDirectory(File dir) {
		this.directory = dir;
		this.entries.clear();
		// zip files first, then subdirectories, each sorted by name
		File[] files = directory.listFiles(new ZipFilenameFilter(this));
		CollatedFileNameComparator fileNameComparator = new CollatedFileNameComparator(this);
		// listFiles returns null when the path is not a readable directory; both passes then add
		// nothing and only the placeholder row is shown.
		if (files != null) {
			Arrays.sort(files, fileNameComparator);
			for (File entry : files) {
				this.entries.add(entry);
			}
		}
		files = directory.listFiles();
		if (files != null) {
			Arrays.sort(files, fileNameComparator);
			for (File entry : files) {
				if (entry != null && entry.isDirectory()) {
					this.entries.add(entry);
				}
			}
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Reports 1 for an empty listing so the list still shows one row, which getItem returns as
		// null and getView draws as the placeholder.
		return entries.size() > 0 ? entries.size() : 1;
	}

	@Override
	public Object getItem(int position) {
		return entries.size() > 0 ? entries.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		File file = null;
		if (entries.size() > 0) {
			file = (File) entries.get(position);
		}
		// A fresh row is inflated on every call and convertView is ignored, so no visibility set
		// for a placeholder can carry over into a file row.
		View itemView = LayoutInflater.from(context).inflate(
				R.layout.zip_list_item, null);
		ImageView iconImageView = (ImageView) itemView
				.findViewById(R.id.file_icon);
		TextView fileNameTextView = (TextView) itemView
				.findViewById(R.id.file_name);
		TextView noSuitableFileTextView = (TextView) itemView
				.findViewById(R.id.no_suitable_file);
		if (file != null) {
			fileNameTextView.setText(file.getName());
			// Entries from the first pass are zip files and those from the second are directories,
			// so isDirectory picks the folder or zip icon.
			if (file.isDirectory()) {
				iconImageView.setImageResource(R.drawable.ic_folder);
			} else {
				iconImageView.setImageResource(R.drawable.ic_zip);
			}
			iconImageView.setVisibility(View.VISIBLE);
			fileNameTextView.setVisibility(View.VISIBLE);
			noSuitableFileTextView.setVisibility(View.GONE);
		} else {
			iconImageView.setVisibility(View.GONE);
			fileNameTextView.setVisibility(View.GONE);
			noSuitableFileTextView.setVisibility(View.VISIBLE);
		}
		return itemView;
	}

}
