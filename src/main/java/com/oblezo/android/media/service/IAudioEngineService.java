/*
 * Carries client calls to the audio engine service over Binder: Proxy writes each call's arguments
 * into a Parcel and sends it with a blocking transact, and Stub's onTransact reads them back in
 * the same order, calls the matching abstract method and writes the reply. Both ends agree only
 * through DESCRIPTOR, the TRANSACTION_ codes and that read/write order, so changing a method's
 * arguments or its place in the code list means editing Stub, Proxy and the declaration together.
 * Booleans travel as 1/0 ints, and service exceptions return through writeNoException and
 * readException.
 */
package com.oblezo.android.media.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The interface of AudioEngineService to its clients, written by hand in the form the AIDL tool
 * gives: every call goes to AudioEngineACAdapter in the service. In the same process asInterface
 * returns the service's stub itself.
 */
public interface IAudioEngineService extends IInterface {

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IAudioEngineService {
	    /**
	     * Must be identical on both sides. The proxy writes it as the interface token, and
	     * onTransact checks it with enforceInterface.
	     */
	    private static final String DESCRIPTOR = "com.oblezo.android.media.service.IAudioEngineService";

	    /* Transaction codes, in declaration order from FIRST_CALL_TRANSACTION. */
	    static final int TRANSACTION_setLoudspeaker = IBinder.FIRST_CALL_TRANSACTION + 0;
	    /**
	     * Codes are positional. FIRST_CALL_TRANSACTION is 1, so setLoudspeaker is 1 and this one
	     * is 2. Inserting a method in the middle shifts every later code, and a client and service
	     * built from different lists would then run the wrong method.
	     */
	    static final int TRANSACTION_isLoudspeaker = IBinder.FIRST_CALL_TRANSACTION + 1;
	    static final int TRANSACTION_setMute = IBinder.FIRST_CALL_TRANSACTION + 2;
	    static final int TRANSACTION_playDtmf = IBinder.FIRST_CALL_TRANSACTION + 3;
	    static final int TRANSACTION_sendDtmf = IBinder.FIRST_CALL_TRANSACTION + 4;
	    static final int TRANSACTION_startPlayFile = IBinder.FIRST_CALL_TRANSACTION + 5;
	    static final int TRANSACTION_stopPlayFile = IBinder.FIRST_CALL_TRANSACTION + 6;
	    static final int TRANSACTION_stopChannel = IBinder.FIRST_CALL_TRANSACTION + 7;
	    static final int TRANSACTION_startChannel = IBinder.FIRST_CALL_TRANSACTION + 8;
	    static final int TRANSACTION_setHold = IBinder.FIRST_CALL_TRANSACTION + 9;
	    static final int TRANSACTION_getMaxVolume = IBinder.FIRST_CALL_TRANSACTION + 10;
	    static final int TRANSACTION_getMinVolume = IBinder.FIRST_CALL_TRANSACTION + 11;
	    static final int TRANSACTION_setChannelNotActive = IBinder.FIRST_CALL_TRANSACTION + 12;
	    static final int TRANSACTION_addToConference = IBinder.FIRST_CALL_TRANSACTION + 13;
	    static final int TRANSACTION_removeFromConference = IBinder.FIRST_CALL_TRANSACTION + 14;
	    static final int TRANSACTION_setVolume = IBinder.FIRST_CALL_TRANSACTION + 15;
	    static final int TRANSACTION_changeVolume = IBinder.FIRST_CALL_TRANSACTION + 16;
	    static final int TRANSACTION_setSilkNBPayloadType = IBinder.FIRST_CALL_TRANSACTION + 17;
	    static final int TRANSACTION_setLogLevel = IBinder.FIRST_CALL_TRANSACTION + 18;
	    static final int TRANSACTION_registerQoSReportCallback = IBinder.FIRST_CALL_TRANSACTION + 19;
	    static final int TRANSACTION_removeQoSReportCallback = IBinder.FIRST_CALL_TRANSACTION + 20;
	    static final int TRANSACTION_setUseIncomingRTP = IBinder.FIRST_CALL_TRANSACTION + 21;
	    static final int TRANSACTION_registerAudioRoutesCallback = IBinder.FIRST_CALL_TRANSACTION + 22;
	    static final int TRANSACTION_unregisterAudioRoutesCallback = IBinder.FIRST_CALL_TRANSACTION + 23;
	    static final int TRANSACTION_registerAudioRouteChangeWrapperCallback = IBinder.FIRST_CALL_TRANSACTION + 24;
	    static final int TRANSACTION_unregisterAudioRouteChangeWrapperCallback = IBinder.FIRST_CALL_TRANSACTION + 25;
	    static final int TRANSACTION_getCurrentAudioRoute = IBinder.FIRST_CALL_TRANSACTION + 26;
	    static final int TRANSACTION_setAudioRoute = IBinder.FIRST_CALL_TRANSACTION + 27;
	    static final int TRANSACTION_setTOS = IBinder.FIRST_CALL_TRANSACTION + 28;
	    static final int TRANSACTION_getOpusCodecConfiguration = IBinder.FIRST_CALL_TRANSACTION + 29;
	    static final int TRANSACTION_setCodecControl = IBinder.FIRST_CALL_TRANSACTION + 30;
	    static final int TRANSACTION_setDigitalGain = IBinder.FIRST_CALL_TRANSACTION + 31;
	    static final int TRANSACTION_getDigitalGain = IBinder.FIRST_CALL_TRANSACTION + 32;
	    /**
	     * Last code, 34 on the wire. A new call takes FIRST_CALL_TRANSACTION + 34 and needs a case
	     * in onTransact, a Proxy method and an interface declaration.
	     */
	    static final int TRANSACTION_initCodec = IBinder.FIRST_CALL_TRANSACTION + 33;

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			// Registering this stub under DESCRIPTOR is what lets queryLocalInterface in
			// asInterface find it when client and service share a process, so no parceling happens
			// at all.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IAudioEngineService
		 * interface, generating a proxy if needed.
		 */
		public static IAudioEngineService asInterface(IBinder obj) {
			// A null binder maps to a null interface, not a Proxy, so callers must check the
			// result before use.
			if ((obj == null)) {
				return null;
			}

			// queryLocalInterface returns the attached object only for a local binder; for a
			// remote binder it returns null, and control falls through to building a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null)&&(iin instanceof IAudioEngineService))) {
				return ((IAudioEngineService)iin);
			}

			// Each call builds a new Proxy, so two calls on one remote binder give two distinct
			// Proxy objects around the same remote.
			return new Proxy(obj);
		}

		/**
		 * The stub is itself the Binder, so the same object serves as both the interface and its
		 * transport.
		 */
		@Override public IBinder asBinder() {
			return this;
		}

		/**
		 * For remote calls this runs on a binder thread of the service process. Each case reads
		 * the arguments in exactly the order the matching Proxy method wrote them, writes the
		 * no-exception header, then writes any result the Proxy reads back. Returning true tells
		 * the binder the code was handled.
		 */
		@Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// The framework's query for the descriptor; it carries no interface token, so nothing
			// is enforced here.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;

			case TRANSACTION_setLoudspeaker: {
				// enforceInterface throws SecurityException when the token the Proxy wrote differs
				// from DESCRIPTOR, so a mismatched client is rejected before any argument is read.
				data.enforceInterface(DESCRIPTOR);
				// Booleans arrive as ints. Any nonzero value reads as true, although the Proxy
				// only ever writes 1 or 0.
				boolean enable = (0 != data.readInt());
				int _result = this.setLoudspeaker(enable);
				// writeNoException must come before the result: the Proxy's readException consumes
				// this header first and only then reads the int.
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_isLoudspeaker: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isLoudspeaker();
				reply.writeNoException();
				// The boolean result goes back as 1 or 0, and the Proxy turns any nonzero int into
				// true.
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_setMute: {
				data.enforceInterface(DESCRIPTOR);
				// The channel id comes first, then the mute flag, mirroring Proxy.setMute.
				int channelId = data.readInt();
				boolean mute = (0 != data.readInt());
				int _result = this.setMute(channelId, mute);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_playDtmf: {
				data.enforceInterface(DESCRIPTOR);
				int dtmfIndex = data.readInt();
				int duration = data.readInt();
				int _result = this.playDtmf(dtmfIndex, duration);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			// Three ints in a fixed order: channelId, dtmfIndex, then duration. Swapping any two
			// on either side would send the tone to the wrong channel or with the wrong length,
			// and nothing would report an error.
			case TRANSACTION_sendDtmf: {
				data.enforceInterface(DESCRIPTOR);
				int channelId = data.readInt();
				int dtmfIndex = data.readInt();
				int duration = data.readInt();
				int _result = this.sendDtmf(channelId, dtmfIndex, duration);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_startPlayFile: {
				data.enforceInterface(DESCRIPTOR);
				// readString gives null when the Proxy wrote a null string, so a null file name,
				// type or option reaches startPlayFile unchanged.
				String playFileName = data.readString();
				String filePlayType = data.readString();
				String mixOption = data.readString();
				int mixDirection = data.readInt();
				this.startPlayFile(playFileName, filePlayType, mixOption, mixDirection);
				// Void methods still write the header, because the Proxy always calls
				// readException on the reply.
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stopPlayFile: {
				data.enforceInterface(DESCRIPTOR);
				this.stopPlayFile();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stopChannel: {
				data.enforceInterface(DESCRIPTOR);
				int channelId = data.readInt();
				// hold is decoded from its 0/1 int after channelId, and stopChannel has no result,
				// so only the header follows.
				boolean hold = (0 != data.readInt());
				this.stopChannel(channelId, hold);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_startChannel: {
				data.enforceInterface(DESCRIPTOR);
				// A leading 1 means a ChannelConfiguration follows and is rebuilt through its
				// CREATOR; a 0 means the client passed null, and startChannel receives null.
				ChannelConfiguration channelConf = ((0 != data.readInt()) ? ChannelConfiguration.CREATOR.createFromParcel(data) : null);
				int _result = this.startChannel(channelConf);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_setHold: {
				data.enforceInterface(DESCRIPTOR);
				int channelId = data.readInt();
				boolean toHold = (0 != data.readInt());
				int _result = this.setHold(channelId, toHold);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			// No-argument getters still check the token before calling the implementation.
			case TRANSACTION_getMaxVolume: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getMaxVolume();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getMinVolume: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getMinVolume();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_setChannelNotActive: {
				data.enforceInterface(DESCRIPTOR);
				int rtpTimeoutSec = data.readInt();
				// readStrongBinder returns the client's callback binder, or null when the Proxy
				// wrote none. asInterface then gives the callback interface that
				// setChannelNotActive stores or uses.
				IRemoteServiceCallback callback = IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder());
				this.setChannelNotActive(rtpTimeoutSec, callback);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_addToConference: {
				data.enforceInterface(DESCRIPTOR);
				int channelId = data.readInt();
				this.addToConference(channelId);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_removeFromConference: {
				data.enforceInterface(DESCRIPTOR);
				int channelId = data.readInt();
				this.removeFromConference(channelId);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setVolume: {
				data.enforceInterface(DESCRIPTOR);
				// gain is passed on exactly as received; the stub does no range check.
				int gain = data.readInt();
				int _result = this.setVolume(gain);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_changeVolume: {
				data.enforceInterface(DESCRIPTOR);
				// direction is forwarded as any int, and the stub does not limit it to 1 or 0.
				int direction = data.readInt();
				int _result = this.changeVolume(direction);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_setSilkNBPayloadType: {
				data.enforceInterface(DESCRIPTOR);
				int silkNBPayloadType = data.readInt();
				this.setSilkNBPayloadType(silkNBPayloadType);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setLogLevel: {
				data.enforceInterface(DESCRIPTOR);
				int logLevel = data.readInt();
				this.setLogLevel(logLevel);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_registerQoSReportCallback: {
				data.enforceInterface(DESCRIPTOR);
				// Here the callback binder comes before channelId, matching the Proxy's write
				// order; swapping either side would misread both values.
				IQosCallback callback = IQosCallback.Stub.asInterface(data.readStrongBinder());
				int channelId = data.readInt();
				int _result = this.registerQoSReportCallback(callback, channelId);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_removeQoSReportCallback: {
				data.enforceInterface(DESCRIPTOR);
				// Removal sends only the channel id and no binder, so the service picks what to
				// remove from channelId alone.
				int channelId = data.readInt();
				int _result = this.removeQoSReportCallback(channelId);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_setUseIncomingRTP: {
				data.enforceInterface(DESCRIPTOR);
				int channelId = data.readInt();
				// value is read after channelId as a 0/1 int; the implementation's int result goes
				// back unchanged.
				boolean value = (0 != data.readInt());
				int _result = this.setUseIncomingRTP(channelId, value);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_registerAudioRoutesCallback: {
				data.enforceInterface(DESCRIPTOR);
				// Same binder-to-interface step as the other callbacks; this one carries no other
				// argument.
				IAudioRoutesCallback callback = IAudioRoutesCallback.Stub.asInterface(data.readStrongBinder());
				int _result = this.registerAudioRoutesCallback(callback);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_unregisterAudioRoutesCallback: {
				data.enforceInterface(DESCRIPTOR);
				// The unregister calls carry only the token, so which callback gets dropped is
				// decided entirely by the service.
				int _result = this.unregisterAudioRoutesCallback();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_registerAudioRouteChangeWrapperCallback: {
				data.enforceInterface(DESCRIPTOR);
				IAudioRouteChangedCallback callback = IAudioRouteChangedCallback.Stub.asInterface(data.readStrongBinder());
				int _result = this.registerAudioRouteChangeWrapperCallback(callback);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_unregisterAudioRouteChangeWrapperCallback: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.unregisterAudioRouteChangeWrapperCallback();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getCurrentAudioRoute: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getCurrentAudioRoute();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_setAudioRoute: {
				data.enforceInterface(DESCRIPTOR);
				// route is forwarded unchecked; any value outside the documented 0 to 2 range is
				// left to the implementation.
				int route = data.readInt();
				int _result = this.setAudioRoute(route);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_setTOS: {
				data.enforceInterface(DESCRIPTOR);
				// enable is read before value, the order Proxy.setTOS writes them.
				boolean enable = (0 != data.readInt());
				int value = data.readInt();
				this.setTOS(enable, value);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getOpusCodecConfiguration: {
				data.enforceInterface(DESCRIPTOR);
				int channelId = data.readInt();
				OpusCodecConfiguration _result = this.getOpusCodecConfiguration(channelId);
				reply.writeNoException();
				// A null result is sent as a single 0; otherwise a 1 precedes the object.
				// PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel it is writing a return value,
				// which lets it release what it no longer needs.
				if (_result != null) {
					reply.writeInt(1);
					_result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_setCodecControl: {
				data.enforceInterface(DESCRIPTOR);
				int channelId = data.readInt();
				// auto is decoded as a 0/1 int after channelId; setCodecControl has no result.
				boolean auto = (0 != data.readInt());
				this.setCodecControl(channelId, auto);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setDigitalGain: {
				data.enforceInterface(DESCRIPTOR);
				// isMicrophone selects which of the two gains is set and is read before gain.
				boolean isMicrophone = (0 != data.readInt());
				int gain = data.readInt();
				int _result = this.setDigitalGain(isMicrophone, gain);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getDigitalGain: {
				data.enforceInterface(DESCRIPTOR);
				boolean isMicrophone = (0 != data.readInt());
				int _result = this.getDigitalGain(isMicrophone);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			// Arguments arrive as int, string, int. The string in the middle is length-prefixed,
			// so a type mismatch here would shift every later read.
			case TRANSACTION_initCodec: {
				data.enforceInterface(DESCRIPTOR);
				int channelId = data.readInt();
				String name = data.readString();
				int payloadType = data.readInt();
				this.initCodec(channelId, name, payloadType);
				reply.writeNoException();
				return true;
			}
			}
			// Codes this switch does not know go to Binder's default handling, which answers
			// framework codes and returns false for the rest, so the call is not run.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client-side implementation, used when the service lives in another process. Every method
		 * follows one pattern: obtain two pooled parcels, write the token and arguments, transact
		 * synchronously, rethrow any service exception with readException, read the result, and
		 * recycle both parcels in finally.
		 */
		private static class Proxy implements IAudioEngineService {
			/* Remote binder the calls are sent to; each call waits for its reply. */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			/**
			 * Returns the remote binder, not this Proxy, so a caller can for example link a death
			 * recipient to it or pass it along.
			 */
			@Override public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Matches the token that every call writes and that enforceInterface checks on the
			 * service side.
			 */
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override public int setLoudspeaker(boolean enable) throws RemoteException {
				// Parcels come from a pool. The finally block returns both even when transact
				// throws RemoteException or readException rethrows a service error.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					// Every call starts with the interface token, or the service's
					// enforceInterface rejects it.
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(enable ? 1 : 0);
					// Flag 0 makes this a two-way call: the thread waits until the service's
					// onTransact returns and the reply is filled, so a slow engine call blocks the
					// caller for as long as it runs.
					mRemote.transact(Stub.TRANSACTION_setLoudspeaker, _data, _reply, 0);
					// readException throws whatever exception the service recorded before any
					// result is read; after writeNoException it consumes only the header.
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override public boolean isLoudspeaker() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isLoudspeaker, _data, _reply, 0);
					_reply.readException();
					// Turns the stub's 1/0 back into a boolean.
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override public int setMute(int channelId, boolean mute) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(channelId);
					// The channel id is written first, then the mute flag, the order in which the
					// stub reads them.
					_data.writeInt(mute ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_setMute, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override public int playDtmf(int dtmfIndex, int duration) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(dtmfIndex);
					_data.writeInt(duration);
					mRemote.transact(Stub.TRANSACTION_playDtmf, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			/**
			 * Same three-int layout as the stub expects: channelId, dtmfIndex, duration.
			 */
			@Override public int sendDtmf(int channelId, int dtmfIndex, int duration) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(channelId);
					_data.writeInt(dtmfIndex);
					_data.writeInt(duration);
					mRemote.transact(Stub.TRANSACTION_sendDtmf, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			/**
			 * Returns nothing, yet it still waits for the reply and calls readException, so a
			 * service-side failure reaches the caller.
			 */
			@Override public void startPlayFile(String playFileName, String filePlayType, String mixOption, int mixDirection) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Null strings are allowed here and arrive as null on the service side.
					_data.writeString(playFileName);
					_data.writeString(filePlayType);
					_data.writeString(mixOption);
					_data.writeInt(mixDirection);
					mRemote.transact(Stub.TRANSACTION_startPlayFile, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override public void stopPlayFile() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_stopPlayFile, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override public void stopChannel(int channelId, boolean hold) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(channelId);
					_data.writeInt(hold ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_stopChannel, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override public int startChannel(ChannelConfiguration channelConf) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Writes a 1 and then the configuration's fields, or a single 0 for null; the
					// stub reads this marker first to choose between its CREATOR and null.
					if (channelConf != null) {
						_data.writeInt(1);
						// Flag 0 rather than PARCELABLE_WRITE_RETURN_VALUE, because the object is
						// an argument here, not a return value.
						channelConf.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_startChannel, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override public int setHold(int channelId, boolean toHold) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(channelId);
					_data.writeInt(toHold ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_setHold, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			/**
			 * Carries only the token; the whole answer is the single int in the reply.
			 */
			@Override public int getMaxVolume() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getMaxVolume, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override public int getMinVolume() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getMinVolume, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override public void setChannelNotActive(int rtpTimeoutSec, IRemoteServiceCallback callback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(rtpTimeoutSec);
					// A null callback goes out as a null binder. Otherwise the callback's own
					// binder is sent, so the service can call back into this process through it.
					_data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_setChannelNotActive, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * Void call with one int; it blocks until the service has finished adding the channel.
			 */
			@Override public void addToConference(int channelId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(channelId);
					mRemote.transact(Stub.TRANSACTION_addToConference, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override public void removeFromConference(int channelId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(channelId);
					mRemote.transact(Stub.TRANSACTION_removeFromConference, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override public int setVolume(int gain) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(gain);
					mRemote.transact(Stub.TRANSACTION_setVolume, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			/**
			 * direction is sent as given; nothing here limits it to 1 or 0.
			 */
			@Override public int changeVolume(int direction) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(direction);
					mRemote.transact(Stub.TRANSACTION_changeVolume, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override public void setSilkNBPayloadType(int silkNBPayloadType) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(silkNBPayloadType);
					mRemote.transact(Stub.TRANSACTION_setSilkNBPayloadType, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override public void setLogLevel(int logLevel) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(logLevel);
					mRemote.transact(Stub.TRANSACTION_setLogLevel, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override public int registerQoSReportCallback(IQosCallback callback, int channelId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The binder goes first and channelId second, mirroring the stub's reads.
					_data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					_data.writeInt(channelId);
					mRemote.transact(Stub.TRANSACTION_registerQoSReportCallback, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override public int removeQoSReportCallback(int channelId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(channelId);
					mRemote.transact(Stub.TRANSACTION_removeQoSReportCallback, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override public int setUseIncomingRTP(int channelId, boolean value) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(channelId);
					_data.writeInt(value ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_setUseIncomingRTP, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override public int registerAudioRoutesCallback(IAudioRoutesCallback callback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_registerAudioRoutesCallback, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			/**
			 * Only the token is sent; the reply int is the service's result.
			 */
			@Override public int unregisterAudioRoutesCallback() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_unregisterAudioRoutesCallback, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override public int registerAudioRouteChangeWrapperCallback(IAudioRouteChangedCallback callback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Same null-to-null-binder rule as the other callbacks.
					_data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_registerAudioRouteChangeWrapperCallback, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override public int unregisterAudioRouteChangeWrapperCallback() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_unregisterAudioRouteChangeWrapperCallback, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override public int getCurrentAudioRoute() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getCurrentAudioRoute, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			/**
			 * route is forwarded unchecked, so out-of-range values are left to the service to
			 * handle.
			 */
			@Override public int setAudioRoute(int route) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(route);
					mRemote.transact(Stub.TRANSACTION_setAudioRoute, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override public void setTOS(boolean enable, int value) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// enable goes out as 1 or 0 before value.
					_data.writeInt(enable ? 1 : 0);
					_data.writeInt(value);
					mRemote.transact(Stub.TRANSACTION_setTOS, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override public OpusCodecConfiguration getOpusCodecConfiguration(int channelId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				OpusCodecConfiguration _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(channelId);
					mRemote.transact(Stub.TRANSACTION_getOpusCodecConfiguration, _data, _reply, 0);
					_reply.readException();
					// A leading 0 means the service returned null. Otherwise the configuration is
					// rebuilt from the rest of the reply through its CREATOR, which has to happen
					// before finally recycles the parcel.
					_result = ((0 != _reply.readInt()) ? OpusCodecConfiguration.CREATOR.createFromParcel(_reply) : null);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override public void setCodecControl(int channelId, boolean auto) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(channelId);
					// channelId first, then auto as 1 or 0; the call waits for the reply even
					// though nothing comes back.
					_data.writeInt(auto ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_setCodecControl, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override public int setDigitalGain(boolean isMicrophone, int gain) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// isMicrophone goes first as 1 or 0, then the gain, the order the stub reads
					// them.
					_data.writeInt(isMicrophone ? 1 : 0);
					_data.writeInt(gain);
					mRemote.transact(Stub.TRANSACTION_setDigitalGain, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override public int getDigitalGain(boolean isMicrophone) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The single flag selects which gain the service reports; the reply carries
					// just that int.
					_data.writeInt(isMicrophone ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_getDigitalGain, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override public void initCodec(int channelId, String name, int payloadType) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(channelId);
					// The codec name is written between the two ints, so the stub reads channelId,
					// name and payloadType in that same order.
					_data.writeString(name);
					_data.writeInt(payloadType);
					mRemote.transact(Stub.TRANSACTION_initCodec, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	/** Turns the loudspeaker on or off; 0 on success, -1 on an engine error. */
	public int setLoudspeaker(boolean enable) throws RemoteException;

	/** Whether the loudspeaker is on. */
	public boolean isLoudspeaker() throws RemoteException;

	/** Mutes or unmutes the microphone of a channel; 0 or -1. */
	public int setMute(int channelId, boolean mute) throws RemoteException;

	/** Plays a DTMF tone locally; 0 or -1. */
	public int playDtmf(int dtmfIndex, int duration) throws RemoteException;

	/** Sends a DTMF tone on a channel; the engine's result, or -1. */
	public int sendDtmf(int channelId, int dtmfIndex, int duration) throws RemoteException;

	/** Plays a file; the type and mix option are EnumsAC.FileType and EnumsAC.MixOption names. */
	public void startPlayFile(String playFileName, String filePlayType, String mixOption, int mixDirection) throws RemoteException;

	/** Stops the file playing. */
	public void stopPlayFile() throws RemoteException;

	/** Stops a channel, or only pauses it when hold is true. */
	public void stopChannel(int channelId, boolean hold) throws RemoteException;

	/** Starts a channel; returns its id, or -1 on failure. */
	public int startChannel(ChannelConfiguration channelConf) throws RemoteException;

	/** Holds or resumes a channel; 0 or -1. */
	public int setHold(int channelId, boolean toHold) throws RemoteException;

	/** The largest receive volume, or -1. */
	public int getMaxVolume() throws RemoteException;

	/** The smallest receive volume, or -1. */
	public int getMinVolume() throws RemoteException;

	/** Registers the callback told when a channel receives no RTP for the given seconds. */
	public void setChannelNotActive(int rtpTimeoutSec, IRemoteServiceCallback callback) throws RemoteException;

	/** Adds a channel to the conference. */
	public void addToConference(int channelId) throws RemoteException;

	/** Removes a channel from the conference. */
	public void removeFromConference(int channelId) throws RemoteException;

	/** Sets the receive volume; 0 or -1. */
	public int setVolume(int gain) throws RemoteException;

	/** Raises (1) or lowers (0) the receive volume one step; 0 or -1. */
	public int changeVolume(int direction) throws RemoteException;

	/** Sets the payload type that means SILK narrowband. */
	public void setSilkNBPayloadType(int silkNBPayloadType) throws RemoteException;

	/** Sets the engine log level, an android.util.Log level. */
	public void setLogLevel(int logLevel) throws RemoteException;

	/** Registers the quality callback of a channel. */
	public int registerQoSReportCallback(IQosCallback callback, int channelId) throws RemoteException;

	/** Removes the quality callback of a channel. */
	public int removeQoSReportCallback(int channelId) throws RemoteException;

	/** Lets incoming RTP of a relayed channel reach the engine or drops it; 1, or -1 for a channel without relay. */
	public int setUseIncomingRTP(int channelId, boolean value) throws RemoteException;

	/** Registers the callback told which audio routes are available. */
	public int registerAudioRoutesCallback(IAudioRoutesCallback callback) throws RemoteException;

	/** Stops the available routes reports. */
	public int unregisterAudioRoutesCallback() throws RemoteException;

	/** Registers the callback told when the audio route changes. */
	public int registerAudioRouteChangeWrapperCallback(IAudioRouteChangedCallback callback) throws RemoteException;

	/** Stops the route change reports. */
	public int unregisterAudioRouteChangeWrapperCallback() throws RemoteException;

	/** The current route: 0 receiver, 1 speaker, 2 Bluetooth. */
	public int getCurrentAudioRoute() throws RemoteException;

	/** Moves audio to a route: 0 receiver, 1 speaker, 2 Bluetooth. */
	public int setAudioRoute(int route) throws RemoteException;

	/** Sets the type of service of channels started later. */
	public void setTOS(boolean enable, int value) throws RemoteException;

	/** The OPUS configuration of a channel, or null. */
	public OpusCodecConfiguration getOpusCodecConfiguration(int channelId) throws RemoteException;

	/** Switches a channel's codec control to automatic or manual. */
	public void setCodecControl(int channelId, boolean auto) throws RemoteException;

	/** Sets the digital gain of the microphone or the speaker; the engine's result, or -1. */
	public int setDigitalGain(boolean isMicrophone, int gain) throws RemoteException;

	/** The digital gain of the microphone or the speaker, or -1. */
	public int getDigitalGain(boolean isMicrophone) throws RemoteException;

	/** Adds a codec to a channel's receive list. */
	public void initCodec(int channelId, String name, int payloadType) throws RemoteException;
}
