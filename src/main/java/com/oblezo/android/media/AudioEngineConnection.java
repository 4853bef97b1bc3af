/*
 * Holds the static binding to the audio engine service and relays its callbacks to in-process
 * listeners. startAudioService starts and binds the service and runs AcAudioManager.create, which
 * adds that manager's stubs to the route lists here. Once connected, the service receives one stub
 * each for channel loss, route changes and available routes. Each stub forwards to every
 * registered listener in registration order. getService returns null until onServiceConnected
 * runs, and again after a disconnect or unbind.
 */
package com.oblezo.android.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.media.service.AudioEngineListener;
import com.oblezo.android.media.service.AudioEngineService;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.android.media.service.IAudioRouteChangedCallback;
import com.oblezo.android.media.service.IAudioRoutesCallback;
import com.oblezo.android.media.service.IRemoteServiceCallback;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;

public class AudioEngineConnection {
	public interface ChannelNotActiveCallback {
		void channelNotActive(int channel);
	};

	private static IAudioEngineService service;
	private static AudioEngineListener listener;
	private static final String TAG = "AudioEngineConnection";
	private static ArrayList<ChannelNotActiveCallback> channelNotActiveCallbackList = new ArrayList();

	
	
	public static void registerChannelNotActiveCallback(ChannelNotActiveCallback channelNotActiveCallback) {
		channelNotActiveCallbackList.add(channelNotActiveCallback);
	}

	public static void unregisterChannelNotActiveCallback(ChannelNotActiveCallback channelNotActiveCallback) {
		channelNotActiveCallbackList.remove(channelNotActiveCallback);
	}

	private static ArrayList<IAudioRoutesCallback> iAudioRoutesCallbacks = new ArrayList<IAudioRoutesCallback>();

	public static void registerIAudioRoutesCallback(IAudioRoutesCallback iAudioRoutesCallback) {
		iAudioRoutesCallbacks.add(iAudioRoutesCallback);
	}
	
	public static void unregisterIAudioRoutesCallback(IAudioRoutesCallback iAudioRoutesCallback) {
		iAudioRoutesCallbacks.remove(iAudioRoutesCallback);
	}
	
	private static ArrayList<IAudioRouteChangedCallback> iAudioRouteChangedCallbacks = new ArrayList<IAudioRouteChangedCallback>();
	public static void registerIAudioRouteChangedCallback(IAudioRouteChangedCallback currentAudioRouteChangedCallback){
		iAudioRouteChangedCallbacks.add(currentAudioRouteChangedCallback);
	}
	
	public static void unregisterIAudioRouteChangedCallback(IAudioRouteChangedCallback currentAudioRouteChangedCallback){
		iAudioRouteChangedCallbacks.remove(currentAudioRouteChangedCallback);
	}
	
	
	public static void setListener(AudioEngineListener listener) {
		AudioEngineConnection.listener = listener;
	}
	
	public static void removeListeners() {
		AudioEngineConnection.listener = null;
	}

	public static IAudioEngineService getService() {
		return service;
	}

	/**
	 * The engine reports channels by id; only a channel reported as having lost its audio is
	 * passed on to registered listeners.
	 */
	public static IRemoteServiceCallback channelNotActiveCallback = new IRemoteServiceCallback.Stub() {
		@Override
		public void channelNotActive(int id, boolean audioLost) throws RemoteException {
			Log.d(TAG,"Broken Channel not active callback: channel - " + id
					+ " audio lost - " + audioLost);
			if(!audioLost)
				return;
			Log.d(TAG, "IRemoteServiceCallback channelNotActive");
			for (ChannelNotActiveCallback channelNotActiveCallback : channelNotActiveCallbackList) {
				channelNotActiveCallback.channelNotActive(id);				
			}
			 
		}
	};
	/**
	 * Passes each available-routes report unchanged to every registered stub. A RemoteException
	 * from one stub ends the loop for the rest.
	 */
	public static IAudioRoutesCallback iAudioRoutesCallback = new IAudioRoutesCallback.Stub() {		
		@Override
		public void AudioRoutesWrapperCallback(int isHeadsetRouteAvailable,
				int isSpeakerRouteAvailable, int isBluetoothRouteAvailable, String bluetoothDeviceName)
				throws RemoteException {
			for (IAudioRoutesCallback iAudioRoutesCallback : iAudioRoutesCallbacks) {
				iAudioRoutesCallback.AudioRoutesWrapperCallback(isHeadsetRouteAvailable, isSpeakerRouteAvailable, isBluetoothRouteAvailable, bluetoothDeviceName);				
			}
			}			
	};
	/**
	 * Fans out each new route code the same way, unchanged.
	 */
	public static IAudioRouteChangedCallback iAudioRouteChangedCallback = new IAudioRouteChangedCallback.Stub() {		
		@Override
		public void AudioRouteChangeWrapperCallback(int newCurrentAudioRoute)
				throws RemoteException {
			for (IAudioRouteChangedCallback iAudioRouteChangedCallback : iAudioRouteChangedCallbacks) {
				iAudioRouteChangedCallback.AudioRouteChangeWrapperCallback(newCurrentAudioRoute);				
			}
		}			
	};
	private static final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service is stored before the listener is told, so onServiceStart can already use
			// getService.
			service = IAudioEngineService.Stub.asInterface(binder);
			if (listener != null)
				listener.onServiceStart();

			// Each registration has its own try, so a failure still lets the next one run. The
			// first passes the configured RTP timeout along with the channel-loss stub.
			try {
				service.setChannelNotActive(CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_SIP_ALG_RTP_TIMEOUT),channelNotActiveCallback);
			} catch (RemoteException e) {			
			}
			try {
				service.registerAudioRouteChangeWrapperCallback(iAudioRouteChangedCallback);
			} catch (RemoteException e) {			
			}
			try {
				service.registerAudioRoutesCallback(iAudioRoutesCallback);
			} catch (RemoteException e) {			
			}
			Log.i(TAG, "AudioEngineConnection service connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG,"AudioEngineConnection service disconnected");
			// Clearing it makes AcAudioManager.setAudioRoute return early until a reconnect.
			service = null;
		}
	};

	public static ServiceConnection getConnection() {
		return connection;
	}

	/**
	 * Does nothing when already connected. Starting before binding keeps the service running after
	 * unbind until stopService. create runs before the connection completes, so its stubs are
	 * listed before any report is relayed.
	 */
	public static void startAudioService() {
		if (service != null)
			return;
		Context context = AndroidAdapter.getContext();
		Intent i = new Intent(context, AudioEngineService.class);
		context.startService(i);
		context.bindService(i, connection, Context.BIND_AUTO_CREATE);
		AcAudioManager.getInstance().create();
	}

	/**
	 * Binds without starting the service or running create, so AcAudioManager hears reports only
	 * if startAudioService ran earlier.
	 */
	public static void bindAudioService() {
		Context context = AndroidAdapter.getContext();
		context.bindService(new Intent(context, AudioEngineService.class),connection,Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds only when connected, and clears service itself because Android does not call
	 * onServiceDisconnected for an explicit unbind.
	 */
	public static void unbindAudioService() {
		AcAudioManager.getInstance().destroy();
		Context context = AndroidAdapter.getContext();
		if (connection != null && service != null) {
			try{
				context.unbindService(connection);
			}catch (Exception ex){
				Log.e(TAG, "Unbind service exception", ex);
			}
			service = null;
		}
	}

	/**
	 * Stops the started service; Android keeps it running while a binding remains.
	 */
	public static void stopService() {
		Log.i(TAG, "stopService()");
		Context context = AndroidAdapter.getContext();
		if (context != null) {
			Log.i(TAG, "context.stopService()");
			context.stopService(new Intent(context, AudioEngineService.class));
		}
	}
}
