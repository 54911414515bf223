package com.galtenor.cloneapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder of SmtCntService. It has no calls: holding the connection is what keeps the two
 * services alive.
 */
public interface CntServiceInterface extends IInterface {

    public static class CntHelperStub extends Binder implements CntServiceInterface {
        /**
         * Both sides must use this descriptor: asInterface finds a same-process object by it, so
         * changing it on one side makes every lookup fall back to the wrapper.
         */
        private static final String DESCRIPTOR = "com.galtenor.kxqp.ISmtCntComp";

        public CntHelperStub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in this process
            // returns it.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object in the same process, else a wrapper of the remote binder. */
        public static CntServiceInterface asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof CntServiceInterface) {
                return (CntServiceInterface) local;
            }
            // A binder from another process gets a wrapper that only hands the binder back, since
            // the interface declares no calls.
            return new CntServiceInterface() {
                @Override
                public IBinder asBinder() {
                    return obj;
                }
            };
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
