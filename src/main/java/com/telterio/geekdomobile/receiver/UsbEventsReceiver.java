/*
 * Turns two custom USB broadcast actions into start requests for CoreService. Each request carries
 * start_type 1 and a usb_state of 1 or 2, and CoreService reads these in onStartCommand to choose
 * a binder task. Any other action starts nothing.
 */
package com.telterio.geekdomobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telterio.geekdomobile.service.CoreService;
import com.telterio.geekdomobile.util.Components;
import com.telterio.geekdomobile.util.DebugLog;

public class UsbEventsReceiver extends BroadcastReceiver {
	public static boolean usbConnected = false;

	@Override
	public void onReceive(Context _context, Intent _intent) {

		/* Start the core service */
		Bundle bundle = new Bundle();

		// CoreService treats start_type 1 as a USB event and maps usb_state 1 to startTask(2) and
		// usb_state 2 to startTask(3).
		Intent intent = new Intent(_context, CoreService.class);
		String action = _intent.getAction();
		// The "on" action sends usb_state 1 while the log text reads "unpluged"; the "off" action
		// below sends usb_state 2 with "pluged".
		if (action.equals("com.telterio.flashmachine.usbaction.on")) {
			Components.getInstance().getDebugLog();
			DebugLog.info("UsbEventsReciver",
					"-------------------------------Usb is unpluged");
			 bundle.putInt("start_type", 1);
			 bundle.putInt("usb_state",1);
			 intent.putExtras(bundle);
			 _context.startService(intent);
		} else if (action.equals("com.telterio.flashmachine.usbaction.off")) {
			Components.getInstance().getDebugLog();
			DebugLog.info("UsbEventsReciver",
					"-------------------------------Usb is pluged");
			 bundle.putInt("start_type", 1);
			 bundle.putInt("usb_state",2);
			 intent.putExtras(bundle);
			 _context.startService(intent);
		}
	}
}
