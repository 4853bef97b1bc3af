/*
 * Binder callback that lets a service push speech-recognition progress and results to a view,
 * possibly in another process. The sending side wraps the receiver's IBinder in Proxy. Proxy
 * writes the interface token and the arguments into a Parcel and sends each call one-way. The
 * receiving side extends Stub, whose onTransact checks the token, reads the arguments back in the
 * same order and calls the matching abstract method. A receiver in the same process is handed back
 * directly by asInterface, so its calls are never parceled. Transaction codes and argument order
 * are the contract both sides must share.
 */
package com.ixlator.android.media.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service callback interface
 */
public interface IAcNlpUICallback extends IInterface {
    // all methods have the "throws RemoteException" statement.

    abstract class Stub extends Binder implements IAcNlpUICallback {

        /**
         * Token written first into every call parcel and checked on receipt. It is also the key
         * under which a local Stub is registered and found, so both sides must use the identical
         * string.
         */
        private static final String DESCRIPTOR = "com.ixlator.android.media.service.IAcNlpUICallback";

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface returns it for
            // callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IAcNlpUICallback interface, generating a proxy if needed.
         */
        public static IAcNlpUICallback asInterface(IBinder obj) {
            // A null binder yields null rather than a Proxy.
            if (obj == null) {
                return null;
            }

            // A Stub living in this process is returned as-is, so calls run as direct method
            // calls. Only a remote binder gets wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IAcNlpUICallback) {
                return (IAcNlpUICallback) iin;
            }

            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {

            // Stays false for codes not handled here, so those fall through to Binder's default
            // handling below.
            boolean res = false;
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the interface-descriptor query without checking a token; the caller
                    // reads the descriptor from reply.
                    reply.writeString(DESCRIPTOR);
                    res = true;
                    break;
                case TRANSACTION_prepared:
                    // Consumes and verifies the token the Proxy wrote first; a mismatched token
                    // throws SecurityException before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean travels as an int, and any nonzero value reads as true. The flag
                    // is read before the string because Proxy.prepared writes them in that order.
                    this.prepared(data.readInt() != 0, data.readString());
                    res = true;
                    break;
                case TRANSACTION_recognized:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads flag, error text, then result text, mirroring Proxy.recognized;
                    // swapping the two string reads would silently swap error and result.
                    this.recognized(data.readInt() != 0, data.readString(), data.readString());
                    res = true;
                    break;
                case TRANSACTION_hotwordRecognized:
                    data.enforceInterface(DESCRIPTOR);
                    this.hotwordRecognized(data.readString());
                    res = true;
                    break;
                case TRANSACTION_listening:
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments follow the token for this call.
                    this.listening();
                    res = true;
                    break;
                case TRANSACTION_listSetFinished:
                    data.enforceInterface(DESCRIPTOR);
                    this.listSetFinished(data.readInt() != 0, data.readString());
                    res = true;
                    break;
            }

            if (!res)
                res = super.onTransact(code, data, reply, flags);

            return res;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Codes are consecutive offsets from FIRST_CALL_TRANSACTION, from prepared at +0 to
         * listSetFinished at +4. Proxy and Stub must agree on them, so renumbering breaks calls
         * between builds that differ.
         */
        static final int TRANSACTION_prepared
                = (FIRST_CALL_TRANSACTION);

        static final int TRANSACTION_recognized
                = (FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_hotwordRecognized
                = (FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACTION_listening
                = (FIRST_CALL_TRANSACTION + 3);

        static final int TRANSACTION_listSetFinished
                = (FIRST_CALL_TRANSACTION + 4);

        /**
         * Caller-side implementation that turns each method call into a one-way transaction on the
         * remote binder.
         */
        private static class Proxy implements IAcNlpUICallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not the proxy, so the callback can be passed on or
                // compared by identity.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void prepared(boolean success, String err) throws RemoteException {
                // Parcels come from a shared pool; the finally block returns this one even when
                // transact throws.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(success ? 1 : 0);
                    data.writeString(err);
                    // With FLAG_ONEWAY and no reply parcel, the call returns without waiting for
                    // the receiver. Exceptions raised in the receiver's prepared never reach this
                    // caller.
                    mRemote.transact(TRANSACTION_prepared, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void recognized(boolean success, String err, String resultObject) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(success ? 1 : 0);
                    data.writeString(err);
                    data.writeString(resultObject);
                    // The receiver reads flag, error and result in exactly this sequence, so the
                    // write order here must not change.
                    mRemote.transact(TRANSACTION_recognized, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void hotwordRecognized(String hotword) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(hotword);
                    mRemote.transact(TRANSACTION_hotwordRecognized, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void listening() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent; the call itself is the signal.
                    mRemote.transact(TRANSACTION_listening, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void listSetFinished(boolean success, String err) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(success ? 1 : 0);
                    data.writeString(err);
                    // Written as flag then string to match the reads in onTransact's
                    // listSetFinished case.
                    mRemote.transact(TRANSACTION_listSetFinished, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * notify view that preparation finished
     */
    public void prepared(boolean success, String err) throws RemoteException;

    /**
     * notify view of recognition result
     */
    public void recognized(boolean success, String err, String resultObject)
            throws RemoteException;

    /**
     * notify view of detected hotword
     */
    public void hotwordRecognized(String hotword) throws RemoteException;

    /**
     * notify view that listening started
     */
    public void listening() throws RemoteException;

    /**
     * list update result
     */
    public void listSetFinished(boolean isError, String errorString) throws RemoteException;

}
