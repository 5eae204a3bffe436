/*
 * Delivers a loader thread's decoded bitmap, carried in msg.obj and possibly null, to that
 * thread's callback on the Handler's own thread.
 */
package com.telterio.geekdomobile.adapter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

final class RomIconHandler extends Handler {

	final RomIconLoadThread thread;

	RomIconHandler(RomIconLoadThread thread) {
		this.thread = thread;
	}

	@Override
	public void handleMessage(Message msg) {
		// The callback is read from the thread when the message arrives, not when this Handler is
		// built, so it is already set by then.
		this.thread.callback.onBitmapLoaded((Bitmap) msg.obj);
	}
	
}
