package com.telterio.geekdomobile.adapter;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Sets a loaded icon on the ImageView captured when the load started.
 */
final class RomIconCallback implements BitmapCallback {

	final RomListAdapter adapter;
	
	private final ImageView imageView;
	
	RomIconCallback(RomListAdapter adapter,ImageView imageView) {
		this.adapter = adapter;
		this.imageView = imageView;
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap) {
		// A null bitmap (failed download or decode) leaves the default icon in place.
		if (imageView != null && bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}

}
