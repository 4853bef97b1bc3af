package com.oblezo.android.media.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAudioRouteChangedCallback extends IInterface {

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IAudioRouteChangedCallback {
	    /**
	     * Must be identical on both sides. The proxy writes it as the interface token, and
	     * onTransact checks it with enforceInterface.
	     */
	    private static final String DESCRIPTOR = "com.oblezo.android.media.service.IAudioRouteChangedCallback";
	    
	    /* Transaction call numbers for several features. */
	    static final int TRANSACTION_AudioRouteChangeWrapperCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/** 
		 * Cast an IBinder object into an IAudioRouteChangedCallback 
		 * interface, generating a proxy if needed. 
		 */
		public static IAudioRouteChangedCallback asInterface(IBinder obj) {
			// A null binder gives null, not a proxy.
			if ((obj == null)) {
				return null;
			}
			
			// In the same process the stub itself is returned, so calls skip parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null)&&(iin instanceof IAudioRouteChangedCallback))) {
				return ((IAudioRouteChangedCallback)iin);
			}
			
			return new Proxy(obj);
		}
		
		@Override public IBinder asBinder() {
			return this;
		}

		@Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Answers the framework's query for the interface descriptor.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
				
			case TRANSACTION_AudioRouteChangeWrapperCallback: {
				data.enforceInterface(DESCRIPTOR);
				int value = data.readInt();
				this.AudioRouteChangeWrapperCallback(value);
				return true;
			}
			}
			// Unknown codes fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IAudioRouteChangedCallback {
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

			@Override public void AudioRouteChangeWrapperCallback(int value) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(value);
					// One-way: transact returns without waiting, the reply is null, and failures
					// in the receiver are not reported back to the caller.
					mRemote.transact(Stub.TRANSACTION_AudioRouteChangeWrapperCallback, _data, null, FLAG_ONEWAY);
				} finally {
					// Returns the parcel to the pool even when transact throws.
					_data.recycle();
				}
			}
		}
	}

	/**
	 * Notify application that the audio route has changed.
	 * @param value The new audio route
	 * @throws RemoteException
	 */
	public void AudioRouteChangeWrapperCallback(int value) throws RemoteException;
}
