/*
 * Receives a bitmap once an icon load finishes; the bitmap may be null.
 */
package com.telterio.geekdomobile.adapter;

import android.graphics.Bitmap;

public interface BitmapCallback {

	public void onBitmapLoaded(Bitmap bitmap);
	
}
