/*
 * Runs a background service that starts a SelectorServer when created, tracks battery level
 * through a registered receiver, and turns start intents into tasks on its binder. One binder
 * instance is both returned to bound clients and used by onStartCommand. If the selector cannot be
 * built, the service stops itself before registering the receiver. onDestroy reverses setup: it
 * drops remote callbacks, shuts down and wakes the selector if still running, and unregisters the
 * receiver.
 */
package com.telterio.geekdomobile.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;

import com.telterio.geekdomobile.receiver.BatteryLevelReceiver;
import com.telterio.geekdomobile.util.Components;
import com.telterio.geekdomobile.util.DebugLog;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CoreService extends Service {

    /**
     * This is a list of callbacks that have been registered with the service.
     */
    final RemoteCallbackList callbacks = new RemoteCallbackList();
    final Map sessions = Collections.synchronizedMap(new HashMap());

    /**
     * Built with this service, so tasks started here and by bound clients go through the same
     * object.
     */
    private CoreServiceBinder binder = new CoreServiceBinder(this);
    private SelectorServer serverSelector;
    private BatteryLevelReceiver batteryLevelReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
			serverSelector = new SelectorServer(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
        // The constructor leaves the field null when it throws; returning here also skips receiver
        // registration, so batteryLevelReceiver stays null and onDestroy skips unregistering it.
        if(serverSelector == null){
        	Components.getInstance().getDebugLog();
		DebugLog.info("coreService", "create selectServer error");
        	stopSelf();
        	return;
        }
        serverSelector.start();
        
        IntentFilter batteryLevelFilter = new IntentFilter();
		batteryLevelFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		batteryLevelReceiver = new BatteryLevelReceiver();
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
		// at once and keeps BatteryLevelReceiver.batteryLevel updated afterwards.
		this.registerReceiver(batteryLevelReceiver, batteryLevelFilter);
		
        Components.getInstance().getDebugLog();
		DebugLog.info("coreService", "=====onCreate");
    }

    @Override
    public void onDestroy() {
        // kill() unregisters every callback in the list and makes later register calls fail.
        callbacks.kill();
        Components.getInstance().getDebugLog();
		DebugLog.info("coreService", "=====onDestory");
		// Shutdown is skipped once the selector is already stopped. Wakeup releases the select loop.
		if(serverSelector != null && !serverSelector.stopped){
			serverSelector.shutdown();
			serverSelector.wakeup();
		}
		if (batteryLevelReceiver != null) {
			unregisterReceiver(batteryLevelReceiver);
		}
        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent carries no USB state, so there is no task to start.
        if (intent == null) {
        	return START_NOT_STICKY;
        }
        
        super.onStartCommand(intent, flags, startId);
        Bundle bundle = intent.getExtras();
        // Only start_type 1 selects a task; for example usb_state 2 starts task 3 and then wakes
        // the selector, while a missing bundle or any other value only logs.
        if (bundle != null && bundle.getInt("start_type", 0) == 1) {
            int usb_state = bundle.getInt("usb_state", 0);
            if (usb_state == 1) {
                binder.startTask(2);
            } else if (usb_state == 2) {
                binder.startTask(3);
                if (serverSelector != null) {
                    serverSelector.wakeup();
                }
            }
        }
        Components.getInstance().getDebugLog();
		DebugLog.info("coreService", "=====onStart");
		// NOT_STICKY means the system does not recreate the service after killing it until another
		// start request comes in.
		return START_NOT_STICKY;
    }
}
