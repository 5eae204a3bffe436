/*
 * Receiving side of ICallback. The Binder registers itself under the interface descriptor, so
 * asInterface returns the stub itself for a binder in the same process and wraps any other binder
 * in a CallbackProxy. onTransact answers descriptor queries. For code 1 it checks the token, reads
 * the int, calls the subclass's onState and writes an empty success reply.
 */
package com.telterio.geekdomobile.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class CallbackStub extends Binder implements ICallback {
	@Override
	public IBinder asBinder() {
		return this;
	}

	public CallbackStub() {
		this.attachInterface(this, "com.telterio.geekdomobile.aidl.ICallback");
	}

	public static ICallback asInterface(IBinder binder) {
		ICallback in = null;

		// A null binder yields null instead of a proxy.
		if (binder != null) {
			IInterface iInterface = binder.queryLocalInterface("com.telterio.geekdomobile.aidl.ICallback");
			if (iInterface != null && iInterface instanceof ICallback) {
				return (ICallback) iInterface;
			} else {
				in = new CallbackProxy(binder);
			}
		}
		return in;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		switch (code) {
		case INTERFACE_TRANSACTION:
			reply.writeString("com.telterio.geekdomobile.aidl.ICallback");
			return true;
		case 1:
			data.enforceInterface("com.telterio.geekdomobile.aidl.ICallback");
			onState(data.readInt());
			reply.writeNoException();
			return true;
		}
		return super.onTransact(code, data, reply, flags);
	}
}
