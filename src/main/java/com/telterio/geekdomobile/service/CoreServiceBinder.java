/*
 * Relays an action id to every callback registered with the core service. It also records which
 * callback belongs to which session, using the service's callbacks and sessions fields, so a
 * session's newer callback replaces its older one.
 */
package com.telterio.geekdomobile.service;

import android.os.RemoteException;

import com.telterio.geekdomobile.aidl.CoreServiceStub;
import com.telterio.geekdomobile.aidl.ICallback;
import com.telterio.geekdomobile.util.Components;
import com.telterio.geekdomobile.util.DebugLog;

public final class CoreServiceBinder extends CoreServiceStub {

	private Object lock = new Object();
	private CoreService coreService;

	public CoreServiceBinder(CoreService coreService) {
		this.coreService = coreService;
	}

	@Override
	public final void startTask(int actionId) {
		// Serializes broadcasts, so a second startTask waits until the first has reached
		// finishBroadcast.
		synchronized (lock) {
			int backListSize = coreService.callbacks.beginBroadcast();
			Components.getInstance().getDebugLog();
			DebugLog.info("coreServiceBinder", "backlist size "
					+ backListSize);
			// Walks indexes from count-1 down to 0; a RemoteException from one callback is logged
			// and the remaining callbacks are still notified.
			while (backListSize > 0) {
				backListSize--;
				try {
					ICallback callback = (ICallback) coreService.callbacks
							.getBroadcastItem(backListSize);
					callback.onState(actionId);
					Components.getInstance().getDebugLog();
					DebugLog.info("coreServiceBinder", "do Action");
				} catch (RemoteException e) {
					Components.getInstance().getDebugLog();
					DebugLog.info("coreServiceBinder", e.toString());
				}
			}
			coreService.callbacks
					.finishBroadcast();
		}
	}

	@Override
	public final void registerCallback(String sessionId, ICallback callback) {
		if (callback == null)
			return;
		// A session that registers again has its earlier callback unregistered first, so the new
		// callback replaces it.
		if (coreService.sessions.containsKey(sessionId)) {
			ICallback previous = (ICallback) coreService.sessions.get(sessionId);
			if (previous != null)
				coreService.callbacks
						.unregister(previous);
		}
		coreService.callbacks.register(callback);
		coreService.sessions.put(sessionId, callback);
	}

	@Override
	public final void unregisterCallback(String sessionId, ICallback callback) {
		// The session entry is removed whatever callback it held, not only when it matches the one
		// passed in.
		if (callback != null) {
			coreService.callbacks.unregister(callback);
			if (coreService.sessions.containsKey(sessionId))
				coreService.sessions.remove(sessionId);
		}
	}
}
