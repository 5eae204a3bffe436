/*
 * Backs the rom list: each row shows a DownloadTask's icon, badge, name, date, version, size and
 * score, plus a download button whose state comes from the rom's stored status. Icons come from
 * the static bitmapCache; on a miss a RomIconLoadThread fetches one, fills the cache and calls
 * back to set the row's ImageView. The button's DownloadClickListener writes the status that later
 * binds read back through RomDao. Views are recycled, so every bind resets each widget it sets.
 */
package com.telterio.geekdomobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.RomSelectionListener;
import com.telterio.geekdomobile.db.RomDao;
import com.telterio.geekdomobile.model.DownloadTask;
import com.telterio.geekdomobile.util.DeviceUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RomListAdapter extends BaseAdapter {
	
	/**
	 * Static and synchronized because loader threads put into it while getView reads it on the UI
	 * thread; entries are keyed by romId and are shared by every adapter instance.
	 */
	public static Map bitmapCache = Collections.synchronizedMap(new HashMap());

	Context context;

	private List roms;
	
	private RomSelectionListener listener;
	
	public RomListAdapter(Context context, List roms) {
		this.context = context;
		this.roms = roms;
	}
	
	public void setListener(RomSelectionListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return roms.size();
	}

	@Override
	public Object getItem(int position) {
		return roms.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated only when the list has no recycled view to hand over; otherwise the
		// previous row's widgets are reused and overwritten below.
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.romlist_item, null);
		}

		// With an empty list the view is returned without binding any data.
		if (roms.isEmpty() || roms.size() <= 0) {
			return convertView;
		}

		ImageView romIconImageView = (ImageView) convertView
				.findViewById(R.id.romIconImageView);
		// A recycled row's late icon load checks this tag before setting its bitmap.
		romIconImageView.setTag(((DownloadTask) this.roms.get(position)).getRomId());

		Bitmap iconBitmap = null;
		if (bitmapCache != null) {
			iconBitmap = (Bitmap) bitmapCache.get(((DownloadTask) this.roms
					.get(position)).getRomId());
		}
		if (iconBitmap != null) {
			romIconImageView.setImageBitmap(iconBitmap);
		} else {
			// The default icon stays until the loader's callback sets the fetched bitmap on this
			// same ImageView, if it still shows this rom. No thread is started when the image URL
			// is empty.
			romIconImageView.setImageResource(R.drawable.ic_default_icon_rom);
			// A cache miss starts one new thread per bind, so scrolling back to a row whose icon
			// is still loading starts another load for it.
			if (!TextUtils.isEmpty(((DownloadTask) this.roms.get(position))
					.getImageUrl())) {
				RomIconLoadThread iconLoaderThread = new RomIconLoadThread(
						this, ((DownloadTask) this.roms.get(position)).getRomId(),
						((DownloadTask) this.roms.get(position)).getImageUrl(),
						new RomIconCallback(this,romIconImageView));
				iconLoaderThread.start();
			}
		}

		ImageView testImageView = (ImageView) convertView
				.findViewById(R.id.rom_test);
		if (testImageView != null) {
			// Integer division makes this true for any retryCount of 10 or more: 12 / 10 = 1 shows
			// the recommend badge, while 9 / 10 = 0 falls through to the check for exactly 1.
			if (((DownloadTask) this.roms.get(position)).getRetryCount() / 10 > 0) {
				testImageView.setVisibility(View.VISIBLE);
				testImageView.setImageResource(R.drawable.ic_recommend);
			} else if (((DownloadTask) this.roms.get(position)).getRetryCount() == 1) {
				testImageView.setVisibility(View.VISIBLE);
				testImageView.setImageResource(R.drawable.ic_tested);
			} else {
				testImageView.setVisibility(View.GONE);
			}
		}

		TextView romNameTextView = (TextView) convertView
				.findViewById(R.id.titleTextView);
		if (romNameTextView != null) {
			romNameTextView.setText(((DownloadTask) this.roms.get(position))
					.getRomName());
		}

		TextView dateTextView = (TextView) convertView
				.findViewById(R.id.dateTextView);
		// The date label formats getTotalSize() as a millisecond timestamp with the pattern
		// yy-MM-dd in the device's time zone, after the string_date prefix.
		dateTextView
				.setText(new StringBuilder(context.getResources().getString(
						R.string.string_date))
						.append(DateFormat
								.format(
										"yy-MM-dd",
										((DownloadTask) this.roms.get(position))
												.getTotalSize())).toString());

		TextView versionTextView = (TextView) convertView
				.findViewById(R.id.versionTextView);
		// The version label appends getDownloadPath() to the string_version prefix.
		versionTextView
				.setText(new StringBuilder(context.getResources().getString(
						R.string.string_version)).append(
						((DownloadTask) this.roms.get(position))
								.getDownloadPath()).toString());

		TextView sizeTextView = (TextView) convertView
				.findViewById(R.id.sizeTextView);
		sizeTextView
				.setText(new StringBuilder(context.getResources().getString(
						R.string.string_size)).append(
						DeviceUtil.formatSize(((DownloadTask) this.roms
								.get(position)).getDownloadedSize()))
						.toString());

		TextView scoreTextView = (TextView) convertView
				.findViewById(R.id.scoreTextView);
		// Math.round before the division by 10f keeps one decimal place: a progress of 87.6 rounds
		// to 88 and is shown as 8.8.
		scoreTextView
				.setText(new StringBuilder(
						String.valueOf(Math.round(((DownloadTask) this.roms
								.get(position)).getProgress())/10f)).toString());

		// The button is reset to enabled, clickable and white on every bind, because a recycled
		// row may still carry another rom's disabled state.
		Button downloadBtn = (Button) convertView
				.findViewById(R.id.btn_download);
		downloadBtn.setText(R.string.btn_download);
		downloadBtn.setEnabled(true);
		downloadBtn.setClickable(true);
		downloadBtn.setTextColor(Color.parseColor("#ffffff"));
		
		// The database is queried on each bind, on the thread calling getView, so the label always
		// reflects the status last written, including one written by DownloadClickListener.
		RomDao romDao = new RomDao(context);
		String downloadStatus = romDao.bind().queryStatus(((DownloadTask) this.roms.get(position)).getRomId());
		RomDao.prepare();
		// An empty status, or any status other than the four checked, leaves the button enabled as
		// reset above.
		if (!TextUtils.isEmpty(downloadStatus)) {
			if (downloadStatus.equals(RomDao.STATUSES[0])
					|| downloadStatus.equals(RomDao.STATUSES[4])) {
				downloadBtn.setText(R.string.btn_downloading);
				downloadBtn.setEnabled(false);
				downloadBtn.setClickable(false);
				downloadBtn.setTextColor(Color.parseColor("#cccccc"));
			} else if (downloadStatus.equals(RomDao.STATUSES[1])) {
				downloadBtn.setText(R.string.btn_downloaded);
				downloadBtn.setEnabled(false);
				downloadBtn.setClickable(false);
				downloadBtn.setTextColor(Color.parseColor("#cccccc"));
			} else if (downloadStatus.equals(RomDao.STATUSES[2])) {
				downloadBtn.setText(R.string.btn_paused);
				downloadBtn.setEnabled(false);
				downloadBtn.setClickable(false);
				downloadBtn.setTextColor(Color.parseColor("#cccccc"));
			}
		}
		
		// A new listener is bound to this position's DownloadTask on every bind, so a recycled
		// button starts downloads for the rom it now shows.
		downloadBtn.setOnClickListener(new DownloadClickListener(this, (DownloadTask) this.roms.get(position)));
		
		return convertView;
	}
}
