/*
 * Service side of ICoreService. The Binder registers under the interface descriptor, so
 * asInterface returns it directly in the same process and a CoreServiceProxy elsewhere. onTransact
 * checks the token for codes 1 to 3, reads the arguments in the order the proxy wrote them, calls
 * the matching abstract method and writes an empty success reply.
 */
package com.telterio.geekdomobile.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class CoreServiceStub extends Binder implements ICoreService{
	
	@Override
	public IBinder asBinder() {
		return this;
	}

	public CoreServiceStub() {
		this.attachInterface(this, "com.telterio.geekdomobile.aidl.ICoreService");
	}

	public static ICoreService asInterface(IBinder binder) {
		ICoreService in = null;

		if (binder != null) {
			IInterface iInterface = binder.queryLocalInterface("com.telterio.geekdomobile.aidl.ICoreService");
			if (iInterface != null && iInterface instanceof ICoreService) {
				return (ICoreService) iInterface;
			} else {
				in = new CoreServiceProxy(binder);
			}
		}
		return in;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		switch (code) {
		case INTERFACE_TRANSACTION:
			reply.writeString("com.telterio.geekdomobile.aidl.ICoreService");
			return true;
		case 1:
			data.enforceInterface("com.telterio.geekdomobile.aidl.ICoreService");
			startTask(data.readInt());
			reply.writeNoException();
			return true;
		case 2:
			data.enforceInterface("com.telterio.geekdomobile.aidl.ICoreService");
			// The callback binder becomes either a local CallbackStub or a CallbackProxy, so the
			// service can call onState back across processes.
			registerCallback(data.readString(),CallbackStub.asInterface(data.readStrongBinder()));
			reply.writeNoException();
			return true;
		case 3:
			data.enforceInterface("com.telterio.geekdomobile.aidl.ICoreService");
			unregisterCallback(data.readString(),CallbackStub.asInterface(data.readStrongBinder()));
			reply.writeNoException();
			return true;
		}
		// Codes outside 1 to 3 fall through to Binder's own handling.
		return super.onTransact(code, data, reply, flags);
	}
}
