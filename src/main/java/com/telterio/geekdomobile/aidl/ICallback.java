/*
 * Binder interface through which a state code is reported back.
 */
package com.telterio.geekdomobile.aidl;

import android.os.IInterface;
import android.os.RemoteException;

public interface ICallback extends IInterface {
	
	public abstract void onState(int state) throws RemoteException;

}
