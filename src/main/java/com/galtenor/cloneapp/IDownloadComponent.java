/*
 * Binder interface exposing a single startDownload call, with a Stub that services incoming
 * transactions in the receiving process.
 */
package com.galtenor.cloneapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadComponent extends IInterface{
	void startDownload() throws RemoteException;

	public static abstract class Stub extends Binder implements IDownloadComponent{

		public Stub() {
			// Registering the descriptor lets queryLocalInterface return this object directly to
			// callers in the same process.
			attachInterface(this, "com.galtenor.kxqp.IDownloadComponent");
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Code 1 checks the caller's descriptor, runs startDownload and writes an
			// exception-free reply; unknown codes fall back to Binder's own handling.
			switch(code) {
				case IBinder.INTERFACE_TRANSACTION: {
					reply.writeString("com.galtenor.kxqp.IDownloadComponent");
					return true;
				}
				case 1: {
					data.enforceInterface("com.galtenor.kxqp.IDownloadComponent");
					startDownload();
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
		
	}
}
