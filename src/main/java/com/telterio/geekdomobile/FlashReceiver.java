/*
 * Broadcast receiver that refreshes the flash fragment's storage status on every broadcast it
 * receives, whatever its action.
 */
package com.telterio.geekdomobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class FlashReceiver extends BroadcastReceiver {
	final FlashFragment fragment;

	FlashReceiver(final FlashFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		fragment.refreshStorageStatus();
	}
}
