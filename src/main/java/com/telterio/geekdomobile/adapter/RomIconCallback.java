package com.telterio.geekdomobile.adapter;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Sets a loaded icon on the ImageView captured when the load started, unless the view has since
 * been recycled for another rom.
 */
final class RomIconCallback implements BitmapCallback {

	final RomListAdapter adapter;
	
	private final ImageView imageView;
	
	/** The rom id the view was tagged with when the load started. */
	private final Object romId;
	
	RomIconCallback(RomListAdapter adapter,ImageView imageView) {
		this.adapter = adapter;
		this.imageView = imageView;
		this.romId = imageView.getTag();
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap) {
		// A null bitmap (failed download or decode) leaves the default icon in place.
		if (imageView != null && bitmap != null && romId != null && romId.equals(imageView.getTag())) {
			imageView.setImageBitmap(bitmap);
		}
	}

}
