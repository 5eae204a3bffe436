/*
 * Keeps the battery level from the most recent broadcast in a shared static field, which reads 50
 * until the first broadcast arrives.
 */
package com.telterio.geekdomobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BatteryLevelReceiver extends BroadcastReceiver {

	public static int batteryLevel = 50;
	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without a "level" extra stores 0.
		batteryLevel = intent.getIntExtra("level", 0);
	}
}
