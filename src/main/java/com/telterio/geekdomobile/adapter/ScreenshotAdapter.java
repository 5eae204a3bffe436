/*
 * Shows the screenshots of a rom, one gallery item per key, taking the bitmaps from
 * RomDetailsActivity.bitmapCache. A key with no cached bitmap falls back to the cache's
 * "default_screenshot" entry, then to a bundled drawable. The adapter only reads that cache;
 * filling it is left to the activity.
 */
package com.telterio.geekdomobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.activity.RomDetailsActivity;

import java.util.List;

public final class ScreenshotAdapter extends BaseAdapter {

	private Context context;

	List screenshotKeys;

	public ScreenshotAdapter(Context context, List screenshotKeys) {
		this.context = context;
		this.screenshotKeys = screenshotKeys;
	}

	@Override
	public int getCount() {
		return screenshotKeys.size();
	}

	@Override
	public Object getItem(int position) {
		return screenshotKeys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(
					R.layout.romdetails_screen_shot_item, null);
		}

		ImageView galleryImageView = (ImageView) convertView
				.findViewById(R.id.galleryImageView);
		// The key list holds cache keys, not bitmaps, so an item whose screenshot has not loaded
		// yet shows the fallback until getView runs again for that position.
		Bitmap screenshotBitmap = (Bitmap) RomDetailsActivity.bitmapCache
				.get(screenshotKeys.get(position));
		if (screenshotBitmap == null) {
			screenshotBitmap = (Bitmap) RomDetailsActivity.bitmapCache
					.get("default_screenshot");
		}
		if (screenshotBitmap == null) {
			// This fallback is decoded from resources on every call that reaches it and is never
			// stored in the cache.
			screenshotBitmap = BitmapFactory.decodeResource(
					context.getResources(),
					R.drawable.ic_default_rom_screenshot);
		}
		if (galleryImageView != null && screenshotBitmap != null) {
			galleryImageView.setImageBitmap(screenshotBitmap);
		}
		return convertView;
	}

}
