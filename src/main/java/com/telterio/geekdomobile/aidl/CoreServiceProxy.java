/*
 * Client-side ICoreService that turns each call into a synchronous binder transaction. Each
 * transaction starts with the interface token, followed by the arguments in order. The codes are 1
 * for startTask, 2 for registerCallback and 3 for unregisterCallback, and they must match the
 * switch in CoreServiceStub. After each transact, readException rethrows any exception the service
 * wrote, and finally recycles both parcels.
 */
package com.telterio.geekdomobile.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class CoreServiceProxy implements ICoreService{
	private IBinder remote;
	
	CoreServiceProxy(IBinder remote){
		this.remote=remote;
	}
	@Override
	public IBinder asBinder() {
		return remote;
	}
	@Override
	public final void startTask(int taskId)throws RemoteException {
		Parcel data=Parcel.obtain();
		Parcel reply=Parcel.obtain();
		try {
			data.writeInterfaceToken("com.telterio.geekdomobile.aidl.ICoreService");
			
			data.writeInt(taskId);
			
			remote.transact(1, data, reply, 0);
			reply.readException();
		}finally{
			reply.recycle();
			data.recycle();
		}
	}
	
	@Override
	public final void registerCallback(String sessionId,ICallback callback) throws RemoteException {
		Parcel data=Parcel.obtain();
		Parcel reply=Parcel.obtain();
		try {
			data.writeInterfaceToken("com.telterio.geekdomobile.aidl.ICoreService");
			data.writeString(sessionId);
			// The callback goes over as its binder. A null callback is sent as a null binder,
			// which the receiving stub turns back into null through asInterface.
			data.writeStrongBinder(callback != null ? callback.asBinder() : null);
			remote.transact(2, data, reply, 0);
			reply.readException();
		}finally{
			reply.recycle();
			data.recycle();
		}

	}
	@Override
	public final void unregisterCallback(String sessionId, ICallback callback)
			throws RemoteException {
		Parcel data=Parcel.obtain();
		Parcel reply=Parcel.obtain();
		try {
			data.writeInterfaceToken("com.telterio.geekdomobile.aidl.ICoreService");
			data.writeString(sessionId);
			data.writeStrongBinder(callback != null ? callback.asBinder() : null);
			remote.transact(3, data, reply, 0);
			reply.readException();
		}finally{
			reply.recycle();
			data.recycle();
		}

	}
}
