package com.oblezo.android.media.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteServiceCallback extends IInterface {

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IRemoteServiceCallback {
	    /**
	     * Must be identical on both sides. The proxy writes it as the interface token, and
	     * onTransact checks it with enforceInterface.
	     */
	    private static final String DESCRIPTOR = "com.oblezo.android.media.service.IRemoteServiceCallback";
	    
	    /* Transaction call numbers for several features. */
	    static final int TRANSACTION_channelNotActive = IBinder.FIRST_CALL_TRANSACTION + 0;
		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/** 
		 * Cast an IBinder object into an IRemoteServiceCallback 
		 * interface, generating a proxy if needed. 
		 */
		public static IRemoteServiceCallback asInterface(IBinder obj) {
			// A null binder gives null, not a proxy.
			if ((obj == null)) {
				return null;
			}
			
			// In the same process the stub itself is returned, so calls skip parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null)&&(iin instanceof IRemoteServiceCallback))) {
				return ((IRemoteServiceCallback)iin);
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
				
			case TRANSACTION_channelNotActive: {
				data.enforceInterface(DESCRIPTOR);
				int channel = data.readInt();
				// The boolean travels as an int. Any non-zero value reads as true, and the proxy
				// only sends 1 or 0.
				boolean audioLost = (0!=data.readInt());
				channelNotActive(channel, audioLost);
				return true;
			}
			}			
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IRemoteServiceCallback {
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

			@Override public void channelNotActive(int channel, boolean audioLost) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);					
					data.writeInt(channel);
					data.writeInt(audioLost ? 1 : 0);
					// One-way: transact returns without waiting, and failures in the receiver are
					// not reported back.
					mRemote.transact(Stub.TRANSACTION_channelNotActive, data, null, FLAG_ONEWAY);
				} finally {
					// Returns the parcel to the pool even when transact throws.
					data.recycle();
				}
			}
		}
	}
	
	/**
	 * Notify application that the channel is no longer active.
	 * @param channel - the channel id
	 * @param audioLost - whether audio was lost
	 */
	public void channelNotActive(int channel, boolean audioLost) throws RemoteException;
}
