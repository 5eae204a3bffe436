/*
 * When the core service binding arrives, wraps the binder as ICoreService and registers the
 * activity's serviceCallback under a fixed key, which is how connection states reach the activity;
 * a disconnect is ignored.
 */
package com.telterio.geekdomobile.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.telterio.flashmachine.ui.FlashMachineActivity;
import com.telterio.geekdomobile.aidl.CoreServiceStub;
import com.telterio.geekdomobile.aidl.ICoreService;

	public final class FlashServiceConnection implements ServiceConnection {
		private FlashMachineActivity activity;
		
		public FlashServiceConnection(FlashMachineActivity activity) {
			this.activity= activity;
		}
		
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ICoreService service =CoreServiceStub.asInterface(binder);
			if (service != null)
			{
				// A failed remote registration is only printed, leaving the activity without state
				// callbacks.
				try {
					service.registerCallback("flashServiceConect", activity.serviceCallback);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
		}
	}
