/*
 * Fetches one rom icon off the UI thread and hands the result back through a Handler. The run
 * method tries the on-disk ScreenshotCache for this romId and URL first and downloads only on a
 * miss. Any decoded bitmap goes into the shared RomListAdapter.bitmapCache. A message is always
 * posted afterwards, so the callback runs once even when loading fails.
 */
package com.telterio.geekdomobile.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.telterio.geekdomobile.download.RequestClient;
import com.telterio.geekdomobile.util.DebugLog;
import com.telterio.geekdomobile.util.ScreenshotCache;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

final class RomIconLoadThread extends Thread {

	final RomListAdapter adapter;

	private String romId;

	private String iconUrl;

	BitmapCallback callback;

	public RomIconLoadThread(RomListAdapter adapter, String romId, String iconUrl, BitmapCallback callback) {
		super();
		this.adapter = adapter;
		this.romId = romId;
		this.iconUrl = iconUrl;
		this.callback = callback;
	}

	/**
	 * Created by a field initializer, so it runs during construction on the constructing thread
	 * (getView's thread), and handleMessage later runs on that thread rather than in run().
	 */
	final Handler handler = new RomIconHandler(this);

	@Override
	public void run() {
		Bitmap bitmap = null;
		try {
			ScreenshotCache screenshotCache = new ScreenshotCache(romId, true);
			boolean isExists = screenshotCache.exists(iconUrl);
			DebugLog.verbose("romicon isExists = " + isExists);
			if (!isExists) {
				byte[] data = RequestClient.downloadScreenShot(iconUrl);
				// null when the server sent no icon: the default icon stays
				bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
				// The bytes are saved to disk only when they decoded, so a later cache hit reads
				// back an image that decoded once already.
				if (bitmap != null) {
					RomListAdapter.bitmapCache.put(romId, bitmap);
					screenshotCache.saveFile(iconUrl, data);
				}
			} else {
				byte[] data = screenshotCache.loadFile(iconUrl);
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap != null) {
					RomListAdapter.bitmapCache.put(romId, bitmap);
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached after both branches and after any caught exception; in those failure cases the
		// bitmap is still null.
		Message msg = handler.obtainMessage(0, bitmap);
		handler.sendMessage(msg);
	}
}
