/*
 * Binder interface for starting a task by int id and for registering or unregistering an ICallback
 * under a session id string.
 */
package com.telterio.geekdomobile.aidl;

import android.os.IInterface;
import android.os.RemoteException;

public interface ICoreService extends IInterface {
	public abstract void startTask(int taskId) throws RemoteException;
	public abstract void registerCallback(String sessionId,ICallback callback) throws RemoteException;
	public abstract void unregisterCallback(String sessionId,ICallback callback) throws RemoteException;
}
