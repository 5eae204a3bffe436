package com.telterio.geekdomobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MediaReceiver extends BroadcastReceiver {
	final DownloadsFragment fragment;

	MediaReceiver(final DownloadsFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// The storage went away: the list is read again.
		fragment.cursor.requery();
	}
}
