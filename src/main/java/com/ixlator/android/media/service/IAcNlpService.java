/*
 * Defines the binder IPC contract for the recognition engine service together with both of its
 * sides. On the client, Stub.asInterface returns either the same-process object or a Proxy, and
 * each Proxy method writes the interface token and arguments into a Parcel, sends a synchronous
 * transaction identified by a numeric code, and reads back an exception marker and the result. On
 * the service, Stub.onTransact switches on that code, checks the token, reads the arguments in the
 * order they were written, calls the abstract method that AcNlpService implements, and writes the
 * reply. Proxy and Stub must agree on codes, descriptor and argument order, or calls fail or read
 * wrong values.
 */
package com.ixlator.android.media.service;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method except getEngineState returns an int from the engine, and each can throw
 * RemoteException when the call across processes fails.
 */
public interface IAcNlpService extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends android.os.Binder implements IAcNlpService {
        /**
         * Interface token: written first by every proxy call, checked by enforceInterface on the
         * service side, and reported for INTERFACE_TRANSACTION; both processes must use the
         * identical string.
         */
        private static final String DESCRIPTOR = "com.ixlator.android.media.service.IAcNlpService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it within the
            // same process, which is how asInterface avoids creating a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.ixlator.android.media.service.IAcNlpService interface,
         * generating a proxy if needed.
         */
        public static IAcNlpService asInterface(IBinder obj) {
            // A null binder yields null, so callers must check the result before use.
            if ((obj == null)) {
                return null;
            }
            // In the service's own process this finds the Stub itself and calls run directly
            // without Parcels; for a remote binder it returns null and the binder is wrapped in a
            // Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IAcNlpService))) {
                return ((IAcNlpService) iin);
            }
            return new IAcNlpService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case keeps one order: enforceInterface, which throws SecurityException on a
            // wrong token, then the arguments read in the order the Proxy wrote them, the call,
            // writeNoException, and the result; swapping two reads would assign values to the
            // wrong parameters.
            switch (code) {
                // Answers the framework's descriptor query with DESCRIPTOR.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_init: {
                    data.enforceInterface(DESCRIPTOR);
                    String initStringJson;
                    initStringJson = data.readString();
                    IAcNlpUICallback callback;
                    // The callback arrives as a strong binder and is rebuilt through
                    // IAcNlpUICallback's own asInterface.
                    callback = IAcNlpUICallback.Stub.asInterface(data.readStrongBinder());
                    int returnVal = this.init(initStringJson,callback);
                    // The no-exception marker must come before the result, because the Proxy's
                    // readException consumes it before readInt.
                    reply.writeNoException();
                    reply.writeInt(returnVal);
                    return true;
                }
                case TRANSACTION_terminate: {
                    data.enforceInterface(DESCRIPTOR);
                    int _timeout;
                    _timeout = data.readInt();
                    int returnVal = this.terminate(_timeout);
                    reply.writeNoException();
                    reply.writeInt(returnVal);
                    return true;
                }
                case TRANSACTION_listSet: {
                    data.enforceInterface(DESCRIPTOR);
                    String strJson;
                    strJson = data.readString();
                    int returnVal = this.listSet(strJson);
                    reply.writeNoException();
                    reply.writeInt(returnVal);
                    return true;
                }
                case TRANSACTION_parameterSet: {
                    data.enforceInterface(DESCRIPTOR);
                    String interactionID;
                    interactionID = data.readString();
                    int returnVal = this.parameterSet(interactionID);
                    reply.writeNoException();
                    reply.writeInt(returnVal);
                    return true;
                }
                // The timeout int is read before the JSON string, matching the write order in
                // Proxy.recognizePrepare.
                case TRANSACTION_recognizePrepare: {
                    data.enforceInterface(DESCRIPTOR);
                    int _timeout;
                    _timeout = data.readInt();
                    String strJson;
                    strJson = data.readString();
                    int returnVal = this.recognizePrepare(_timeout, strJson);
                    reply.writeNoException();
                    reply.writeInt(returnVal);
                    return true;
                }
                case TRANSACTION_recognize: {
                    data.enforceInterface(DESCRIPTOR);
                    String strJson;
                    strJson = data.readString();
                    int returnVal = this.recognize(strJson);
                    reply.writeNoException();
                    reply.writeInt(returnVal);
                    return true;
                }
                case TRANSACTION_recognizeEnd: {
                    data.enforceInterface(DESCRIPTOR);
                    String strJson;
                    strJson = data.readString();
                    int returnVal = this.recognizeEnd(strJson);
                    reply.writeNoException();
                    reply.writeInt(returnVal);
                    return true;
                }
                case TRANSACTION_play: {
                    data.enforceInterface(DESCRIPTOR);
                    int _timeout;
                    _timeout = data.readInt();
                    String strJson;
                    strJson = data.readString();
                    int returnVal = this.play(_timeout,strJson);
                    reply.writeNoException();
                    reply.writeInt(returnVal);
                    return true;
                }
                // No arguments are read, and the reply carries a String instead of an int.
                case TRANSACTION_getEngineState: {
                    data.enforceInterface(DESCRIPTOR);
                    String returnVal = this.getEngineState();
                    reply.writeNoException();
                    reply.writeString(returnVal);
                    return true;
                }
            }
            // Codes not listed here, such as other framework transactions, fall back to the Binder
            // default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation that turns each method into a transaction on the remote
         * binder; the only state it holds is that binder.
         */
        private static class Proxy implements IAcNlpService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            /**
             * Returning the remote binder means that passing this proxy onward hands over the
             * service's binder, not a new one.
             */
            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Not part of IAcNlpService; returns the same token that the calls write.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int init(String initStringJson, IAcNlpUICallback callback) throws RemoteException {
                // Every proxy method uses this pattern: obtain request and reply Parcels, write,
                // transact, read, and recycle both in finally so they go back to the pool even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(initStringJson);
                    // A null callback is sent as a null binder, which the Stub side then reads
                    // back from readStrongBinder.
                    _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    // Flags 0 make a two-way call, so the calling thread blocks until the
                    // service's init returns; calling this from the main thread waits on the
                    // engine.
                    mRemote.transact(Stub.TRANSACTION_init, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply; otherwise it
                    // consumes the no-exception marker so readInt sees the result.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int terminate(int timeout) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The timeout travels as a plain int, and the Proxy does not check its range.
                    _data.writeInt(timeout);
                    mRemote.transact(Stub.TRANSACTION_terminate, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int listSet(String strJson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(strJson);
                    mRemote.transact(Stub.TRANSACTION_listSet, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int parameterSet(String strJson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(strJson);
                    mRemote.transact(Stub.TRANSACTION_parameterSet, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int recognizePrepare(int timeout, String strJson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The order here, int then string, must match the Stub's reads.
                    _data.writeInt(timeout);
                    _data.writeString(strJson);
                    mRemote.transact(Stub.TRANSACTION_recognizePrepare, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int recognize(String strJson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(strJson);
                    mRemote.transact(Stub.TRANSACTION_recognize, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int recognizeEnd(String strJson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(strJson);
                    mRemote.transact(Stub.TRANSACTION_recognizeEnd, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }


            @Override
            public int play(int timeout, String strJson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(timeout);
                    _data.writeString(strJson);
                    // The call still crosses the binder even though AcNlpService returns -1 for
                    // play without touching the engine.
                    mRemote.transact(Stub.TRANSACTION_play, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getEngineState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getEngineState, _data, _reply, 0);
                    _reply.readException();
                    // readString returns null when the service wrote a null state string.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

        }

        /**
         * Codes start at IBinder.FIRST_CALL_TRANSACTION, which is 1, so init is 1 and
         * getEngineState is 1 + 8 = 9; both processes must use these same numbers, so reordering
         * or inserting a code breaks the pairing.
         */
        static final int TRANSACTION_init = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_terminate = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_listSet = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_parameterSet = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_recognizePrepare = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_recognize = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_recognizeEnd = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_play = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getEngineState = (IBinder.FIRST_CALL_TRANSACTION + 8);

    }


	/**
	 * Implemented on the service side by AcNlpService's binder; calling through a Proxy runs the
	 * method in the service process.
	 */
	int init(String initStringJson, IAcNlpUICallback uiCallBack) throws RemoteException;

    int terminate(int timeout) throws RemoteException;

    int listSet(String strJson) throws RemoteException;

    int parameterSet(String strJson) throws RemoteException;

    int recognizePrepare(int timeout, String strJson) throws RemoteException;

    int recognize(String strJson) throws RemoteException;

    int recognizeEnd(String strJson) throws RemoteException;

    int play(int timeout, String strJson) throws RemoteException;

    String getEngineState() throws RemoteException;
}
