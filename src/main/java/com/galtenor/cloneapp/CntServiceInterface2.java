/*
 * Declares six remote calls and the Binder plumbing for them. CntServiceStub is the service side:
 * a subclass implements the methods, and onTransact unpacks each incoming Parcel by transaction
 * code, calls the matching method and writes the reply. Proxy is the client side: each method
 * writes the interface token and its arguments, makes a blocking transact call and reads the
 * reply. asInterface picks between the two, so callers in the service's own process skip
 * parceling. Both sides must agree on the descriptor, the codes and the order of values in each
 * Parcel.
 */
package com.galtenor.cloneapp;

public interface CntServiceInterface2 extends android.os.IInterface
{
    public void check() throws android.os.RemoteException;
    public int getCount() throws android.os.RemoteException;
    /**
     * Through the proxy the boolean comes back as an int, and any nonzero value means true.
     */
    public boolean isPackageEnabled(java.lang.String packageName, int forkType) throws android.os.RemoteException;
    /**
     * Sent with writeMap and read back by the proxy as a HashMap, so its keys and values must be
     * types a Parcel can write.
     */
    public java.util.Map getMap() throws android.os.RemoteException;
    public boolean checkPackage(java.lang.String packageName, int forkUid) throws android.os.RemoteException;
    /**
     * Proxy callers receive an ArrayList built with readArrayList.
     */
    public java.util.List queryList(int timestamp) throws android.os.RemoteException;
    
    public static abstract class CntServiceStub extends android.os.Binder implements CntServiceInterface2
    {
        /**
         * The proxy writes this token first in every call, and enforceInterface checks it on
         * arrival. The same literal is repeated in the constructor, in asInterface and in the
         * INTERFACE_TRANSACTION reply, so all of them must change together.
         */
        private static final java.lang.String DESCRIPTOR = "com.galtenor.kxqp.ISmtServComp";
        
        /**
         * The codes are offsets from FIRST_CALL_TRANSACTION. checkPackage uses 5 and queryList
         * uses 4, the reverse of their declaration order. Client and service must use the same
         * numbers, or calls reach the wrong method.
         */
        static final int TRANSACTION_check = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        
        static final int TRANSACTION_getCount = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        
        static final int TRANSACTION_isPackageEnabled = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        
        static final int TRANSACTION_getMap = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        
        static final int TRANSACTION_checkPackage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        
        static final int TRANSACTION_queryList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        
        /**
         * Registering this object lets queryLocalInterface in the same process return it directly.
         */
        public CntServiceStub() {
            this.attachInterface(this, "com.galtenor.kxqp.ISmtServComp");
        }
        
        /**
         * A null binder gives null, and a local object that implements this interface is returned
         * as it is. Any other binder is wrapped in a Proxy.
         */
        public static CntServiceInterface2 asInterface(android.os.IBinder obj)
            {
                if((obj==null))
                    {
                        return null;
                    }
                android.os.IInterface iin=obj.queryLocalInterface("com.galtenor.kxqp.ISmtServComp");
                if(((iin!=null)&&(iin instanceof CntServiceInterface2)))
                    {
                        return ((CntServiceInterface2)iin);
                    }
                return new Proxy(obj);
            }
        public android.os.IBinder asBinder()
            {
                return this;
            }
        /**
         * For each known code the arguments are read in the order the proxy wrote them; for
         * example, isPackageEnabled reads a String and then an int. Codes not listed fall through
         * to Binder's own handling.
         */
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
            {
                {
                    switch(code)
                    {
                        // Answers the descriptor query that Binder.getInterfaceDescriptor sends.
                        case INTERFACE_TRANSACTION:
                        {
                            reply.writeString("com.galtenor.kxqp.ISmtServComp");
                            return true;
                        }
                        case TRANSACTION_check:
                        {
                            // Throws SecurityException when the Parcel's leading token is not
                            // DESCRIPTOR.
                            data.enforceInterface(DESCRIPTOR);
                            this.check();
                            // The success header goes first, and the proxy's readException
                            // consumes it before reading any result.
                            reply.writeNoException();
                            return true;
                        }
                        case TRANSACTION_getCount:
                        {
                            data.enforceInterface(DESCRIPTOR);
                            int _result = this.getCount();
                            reply.writeNoException();
                            reply.writeInt(_result);
                            return true;
                        }
                        case TRANSACTION_isPackageEnabled:
                        {
                            data.enforceInterface(DESCRIPTOR);
                            boolean _result = this.isPackageEnabled(data.readString(), data.readInt());
                            reply.writeNoException();
                            // Booleans travel as 1 or 0.
                            reply.writeInt(_result ? 1 : 0);
                            return true;
                        }
                        case TRANSACTION_getMap:
                        {
                            data.enforceInterface(DESCRIPTOR);
                            java.util.Map _result = this.getMap();
                            reply.writeNoException();
                            reply.writeMap(_result);
                            return true;
                        }
                        case TRANSACTION_checkPackage:
                        {
                            data.enforceInterface(DESCRIPTOR);
                            boolean _result = this.checkPackage(data.readString(), data.readInt());
                            reply.writeNoException();
                            reply.writeInt(_result ? 1 : 0);
                            return true;
                        }
                        case TRANSACTION_queryList:
                        {
                            data.enforceInterface(DESCRIPTOR);
                            java.util.List _result = this.queryList(data.readInt());
                            reply.writeNoException();
                            reply.writeList(_result);
                            return true;
                        }
                    }
                    return super.onTransact(code, data, reply, flags);
                }
            }
        /**
         * Client side of the interface: every call blocks the calling thread until the remote side
         * replies.
         */
        private static class Proxy implements CntServiceInterface2
        {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }
            public android.os.IBinder asBinder()
            {
                return mRemote;
            }
            public void check() throws android.os.RemoteException
            {
                // Parcels come from a pool and return to it in the finally block, even when
                // transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a synchronous call, unlike FLAG_ONEWAY.
                    mRemote.transact(CntServiceStub.TRANSACTION_check, _data, _reply, 0);
                    // Rethrows any exception the service wrote in place of the success header.
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            public int getCount() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(CntServiceStub.TRANSACTION_getCount, _data, _reply, 0);
                    _reply.readException();
                    // Read only after readException has consumed the header.
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            public boolean isPackageEnabled(java.lang.String packageName, int forkType) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(forkType);
                    mRemote.transact(CntServiceStub.TRANSACTION_isPackageEnabled, _data, _reply, 0);
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            public java.util.Map getMap() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.Map _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(CntServiceStub.TRANSACTION_getMap, _data, _reply, 0);
                    _reply.readException();
                    // The Proxy class's loader resolves any custom Parcelable classes inside the
                    // map.
                    _result = _reply.readHashMap(getClass().getClassLoader());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            public boolean checkPackage(java.lang.String packageName, int forkUid) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(forkUid);
                    mRemote.transact(CntServiceStub.TRANSACTION_checkPackage, _data, _reply, 0);
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            public java.util.List queryList(int timestamp) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The only argument; the stub reads it back with readInt in the queryList
                    // case.
                    _data.writeInt(timestamp);
                    mRemote.transact(CntServiceStub.TRANSACTION_queryList, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readArrayList(getClass().getClassLoader());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
