/*
 * Declares a one-way Binder callback that reports a quality measurement as three ints: a type, a
 * value and a channel. On the sending side, Proxy writes the interface token and then the three
 * ints in that order. It sends them with FLAG_ONEWAY and no reply Parcel, so the caller does not
 * wait for the receiver. On the receiving side, Stub.onTransact checks the token, reads the ints
 * back in the same order and calls the implementation's QoSReportWrapperCallback.
 */
package com.oblezo.android.media.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IQosCallback extends IInterface {

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IQosCallback {
	    private static final String DESCRIPTOR = "com.oblezo.android.media.service.IQosCallback";
	    
	    /* Transaction call numbers for several features. */
	    static final int TRANSACTION_QoSReportWrapperCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/** 
		 * Cast an IBinder object into an IQosCallback 
		 * interface, generating a proxy if needed. 
		 */
		public static IQosCallback asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			
			// A Binder from the same process returns the Stub itself, so calls go straight to it
			// without parceling; otherwise a Proxy wraps the remote Binder.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null)&&(iin instanceof IQosCallback))) {
				return ((IQosCallback)iin);
			}
			
			return new Proxy(obj);
		}
		
		@Override public IBinder asBinder() {
			return this;
		}

		@Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
				
			case TRANSACTION_QoSReportWrapperCallback: {
				// Throws SecurityException if the token written by Proxy does not match this
				// descriptor.
				data.enforceInterface(DESCRIPTOR);
				int type = data.readInt();
				int value = data.readInt();
				int channel = data.readInt();
				this.QoSReportWrapperCallback(type, value, channel);
				return true;
			}
			}
			// Any other code goes to Binder's default handling, which returns false for codes it
			// does not know.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IQosCallback {
			/* Remote binder used for one-way transactions. */			
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override public void QoSReportWrapperCallback(int type, int value, int channel) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(type);
					_data.writeInt(value);
					_data.writeInt(channel);
					mRemote.transact(Stub.TRANSACTION_QoSReportWrapperCallback, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}
	}
	
	/**
	 * Notify application about a quality measurement of a channel.
	 */
	public void QoSReportWrapperCallback(int type, int value, int channel) throws RemoteException;
}
