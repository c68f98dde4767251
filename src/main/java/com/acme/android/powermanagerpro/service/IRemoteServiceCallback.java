/*
 * Carries an integer message type and a text message to a callback object, possibly in another
 * process, as a one-way binder call. A caller passes an IBinder to Stub.asInterface and calls
 * sendMessage on the result. Proxy packs the two arguments into a Parcel and transacts.
 * Stub.onTransact unpacks them in the same order and invokes the concrete sendMessage.
 */
package com.acme.android.powermanagerpro.service;

import android.os.IBinder;

/** Specific messages for server communication */
public interface IRemoteServiceCallback extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.acme.android.powermanagerpro.service.IRemoteServiceCallback {
        /**
         * Proxy writes this token and onTransact checks it with enforceInterface, so both sides
         * must hold the same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.acme.android.powermanagerpro.service.IRemoteServiceCallback";
        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registering the descriptor lets queryLocalInterface in asInterface find this object
            // when caller and implementation share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an
         * com.acme.android.powermanagerpro.service.IRemoteServiceCallback interface,
         * generating a proxy if needed.
         */
        public static com.acme.android.powermanagerpro.service.IRemoteServiceCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A local match is returned directly, skipping parceling; otherwise the remote binder
            // is wrapped in a Proxy.
            android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.acme.android.powermanagerpro.service.IRemoteServiceCallback))) {
                return ((com.acme.android.powermanagerpro.service.IRemoteServiceCallback) iin);
            }
            return new com.acme.android.powermanagerpro.service.IRemoteServiceCallback.Stub.Proxy(obj);
        }

        public android.os.IBinder asBinder() {
            return this;
        };

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_sendMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    // Arguments are read in the order Proxy writes them, int before string;
                    // swapping either side corrupts the call.
                    _arg0 = data.readInt();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    // No reply is written because the call is sent one-way.
                    this.sendMessage(_arg0, _arg1);
                    return true;
                }
            }
            // Codes other than these two fall through to the Binder default handling.
            return super.onTransact(code, data, reply, flags);
        };

        private static class Proxy implements com.acme.android.powermanagerpro.service.IRemoteServiceCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /** Send the specified message to PowerManager */
            public void sendMessage(int msgType, java.lang.String message) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(msgType);
                    _data.writeString(message);
                    // FLAG_ONEWAY with a null reply means transact returns without waiting for the
                    // receiver to finish.
                    mRemote.transact(Stub.TRANSACTION_sendMessage, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to its pool even when transact
                    // throws.
                    _data.recycle();
                }
            }
        }

        /**
         * Stub and Proxy must agree on this code for dispatch to reach sendMessage.
         */
        static final int TRANSACTION_sendMessage = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    /** Send the specified message to PowerManager */
    public void sendMessage(int msgType, java.lang.String message) throws android.os.RemoteException;
}
