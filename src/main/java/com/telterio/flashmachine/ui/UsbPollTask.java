/*
 * Timer task that re-reads the USB state on each run and, while the activity is active and that
 * state differs from the shared static flag, stores it and broadcasts the matching on or off
 * action.
 */
package com.telterio.flashmachine.ui;

import android.content.Intent;

import com.telterio.geekdomobile.receiver.UsbEventsReceiver;
import com.telterio.geekdomobile.util.Components;
import com.telterio.geekdomobile.util.UsbUtil;

import java.util.TimerTask;

final class UsbPollTask extends TimerTask {
	final FlashMachineActivity activity;
	UsbPollTask(FlashMachineActivity activity) { this.activity = activity; }

	@Override
	public final void run() {
		// query USB
		Components.getInstance().refresh();
		boolean usbConnected = UsbUtil.isUsbConnected();

		if (activity.active && UsbEventsReceiver.usbConnected != usbConnected) {
			UsbEventsReceiver.usbConnected = usbConnected;
			Intent intent = new Intent(usbConnected ? "com.telterio.flashmachine.usbaction.on"
					: "com.telterio.flashmachine.usbaction.off");
			activity.sendBroadcast(intent);
		}
	}
}
