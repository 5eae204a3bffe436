/*
 * Passes broadcasts on to a FlashFragment: a battery change updates its battery text, and every
 * other action makes it refresh its storage status.
 */
package com.telterio.geekdomobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BatteryReceiver extends BroadcastReceiver {
	final FlashFragment fragment;

	BatteryReceiver(final FlashFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
			// An intent without a level extra shows 0%.
			fragment.batteryText.setText(intent.getIntExtra("level", 0) + "%");
		} else {
			// A connectivity change decides again whether flashing can start.
			fragment.refreshStorageStatus();
		}
	}
}
