/*
 * Client-side ICallback that forwards onState across a binder. It writes the interface token and
 * the state into a parcel and sends transaction 1 synchronously. It then rethrows any exception
 * carried in the reply and recycles both parcels.
 */
package com.telterio.geekdomobile.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class CallbackProxy implements ICallback{
	private IBinder remote;
	
	CallbackProxy(IBinder remote){
		this.remote=remote;
	}
	@Override
	public IBinder asBinder() {
		return remote;
	}
	@Override
	public final void onState(int state)throws RemoteException {
		Parcel data=Parcel.obtain();
		Parcel reply=Parcel.obtain();
		try {
			data.writeInterfaceToken("com.telterio.geekdomobile.aidl.ICallback");
			data.writeInt(state);
			
			remote.transact(1, data, reply, 0);
			reply.readException();
		}finally{
			reply.recycle();
			data.recycle();
		}

	}

}
