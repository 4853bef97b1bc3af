package com.oblezo.android.media.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAudioRoutesCallback extends IInterface {

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IAudioRoutesCallback {
	    /**
	     * Must be identical on both sides. The proxy writes it as the interface token, and
	     * onTransact checks it with enforceInterface.
	     */
	    private static final String DESCRIPTOR = "com.oblezo.android.media.service.IAudioRoutesCallback";
	    
	    /* Transaction call numbers for several features. */
	    static final int TRANSACTION_AudioRoutesWrapperCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/** 
		 * Cast an IBinder object into an IAudioRoutesCallback 
		 * interface, generating a proxy if needed. 
		 */
		public static IAudioRoutesCallback asInterface(IBinder obj) {
			// A null binder gives null, not a proxy.
			if ((obj == null)) {
				return null;
			}
			
			// In the same process the stub itself is returned, so calls skip parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null)&&(iin instanceof IAudioRoutesCallback))) {
				return ((IAudioRoutesCallback)iin);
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
				
			case TRANSACTION_AudioRoutesWrapperCallback: {
				data.enforceInterface(DESCRIPTOR);
				// Reads three ints and then a string, the order the proxy writes them. Changing
				// only one side shifts every value.
				int audioHeadsetId = data.readInt();
				int audioHeadsetDeviceID = data.readInt();
				int audioWiredPortsNumber = data.readInt();
				String audioRouteName = data.readString();
				this.AudioRoutesWrapperCallback(audioHeadsetId, audioHeadsetDeviceID, audioWiredPortsNumber, audioRouteName);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IAudioRoutesCallback {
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

			@Override public void AudioRoutesWrapperCallback(int audioHeadsetId, int audioHeadsetDeviceID, int audioWiredPortsNumber, String audioRouteName) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);					
					_data.writeInt(audioHeadsetId);
					_data.writeInt(audioHeadsetDeviceID);
					_data.writeInt(audioWiredPortsNumber);
					// The route name may be null; Parcel.writeString accepts null and readString
					// returns it.
					_data.writeString(audioRouteName);
					// One-way: transact returns without waiting, and failures in the receiver are
					// not reported back.
					mRemote.transact(Stub.TRANSACTION_AudioRoutesWrapperCallback, _data, null, FLAG_ONEWAY);
				} finally {
					// Returns the parcel to the pool even when transact throws.
					_data.recycle();
				}
			}
		}
	}

	/**
	 * Notify application about an available audio route.
	 * @param audioHeadsetId The headset id
	 * @param audioHeadsetDeviceID The headset device id
	 * @param audioWiredPortsNumber The wired port number
	 * @param audioRouteName The name of the available audio route		
	 * @throws RemoteException
	 */
	public void AudioRoutesWrapperCallback(int audioHeadsetId, int audioHeadsetDeviceID, int audioWiredPortsNumber, String audioRouteName) throws RemoteException;
}
