/*
 * Binder interface with one call, runService. Stub answers the interface-descriptor query with
 * "com.galtenor.kxqp.swipe.ISwpServComp". For FIRST_CALL_TRANSACTION it checks that the caller
 * wrote that same descriptor, then runs runService and writes no-exception to the reply. Any other
 * code goes to Binder.
 */
package com.galtenor.kxqp.swipe;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SwipeServiceInterface extends IInterface {

	public void runService() throws RemoteException;

	public static abstract class Stub extends Binder implements SwipeServiceInterface {

		public Stub() {
			this.attachInterface(this, "com.galtenor.kxqp.swipe.ISwpServComp");
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
		
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString("com.galtenor.kxqp.swipe.ISwpServComp");
				return true;
				
			case IBinder.FIRST_CALL_TRANSACTION:
				data.enforceInterface("com.galtenor.kxqp.swipe.ISwpServComp");
				runService();
				reply.writeNoException();
				return true;
			}
			
			return super.onTransact(code, data, reply, flags);
		}
	}
}
