/*
 * Keeps the app's view of audio routing for the audio engine service: which routes (headset,
 * speaker, Bluetooth) are available, which one is current and which Bluetooth device is connected.
 * create() registers two stubs with AudioEngineConnection. Route reports from the engine rebuild
 * the available list, and route-change reports set the current route; each then notifies its own
 * listener list. setAudioRoute sends a requested route to the engine, or, while a call is ringing,
 * switches the ringer output directly. The constructor seeds HEADSET and SPEAKER as available
 * until the first engine report replaces them.
 */
package com.oblezo.android.media;

import android.os.RemoteException;

import com.ixlator.android.media.auxiliary.EnumsAC;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.android.media.service.IAudioRouteChangedCallback;
import com.oblezo.android.media.service.IAudioRoutesCallback;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;

public class AcAudioManager {
	protected static final String TAG="AcAudioManager";
	public enum AudioRoute { SPEAKER, HEADSET, BLUETOOTH}
	/**
	 * The listener lists are static, so every instance shares them. Register adds duplicates, and
	 * unregister removes one matching entry by equality.
	 */
	private static ArrayList<AvailableAudioRoutesChanged> availableAudioRoutesChangesCallbacks = new ArrayList<AvailableAudioRoutesChanged>();
	private static ArrayList<CurrentAudioRouteChanged> currentAudioRouteChangeds = new ArrayList<CurrentAudioRouteChanged>();
	public interface CurrentAudioRouteChanged{
		public void currentAudioRouteChanged();
	}
	public interface AvailableAudioRoutesChanged{
		public void availableRoutesChanged();
	}
	public void registerAvailableAudioRoutesChangedCallback(AvailableAudioRoutesChanged availableAudioRoutesChanged){
		availableAudioRoutesChangesCallbacks.add(availableAudioRoutesChanged);
	}
	public void unregisterAvailableAudioRoutesChangedCallback(AvailableAudioRoutesChanged availableAudioRoutesChanged){
		availableAudioRoutesChangesCallbacks.remove(availableAudioRoutesChanged);
	}
	public void registerCurrentAudioRouteChanged(CurrentAudioRouteChanged currentAudioRouteChanged){
		currentAudioRouteChangeds.add(currentAudioRouteChanged);
	}
	public void unregisterCurrentAudioRouteChanged(CurrentAudioRouteChanged currentAudioRouteChanged){
		currentAudioRouteChangeds.remove(currentAudioRouteChanged);
	}
	private boolean outOfCallSpeakerState = false;
	/**
	 * HEADSET is assumed until the engine reports otherwise. Outside ringing, setAudioRoute does
	 * not change this field itself.
	 */
	private AudioRoute currentAudioRoute = AudioRoute.HEADSET;
	private ArrayList<AudioRoute> availableAudioRoutes = new ArrayList();
	private String currentBluetooth = null;
	private AcAudioManager(){
		Log.d(TAG,"AcAudioManager constructor");		
		getAvailableAudioRoutes().add(AudioRoute.HEADSET);
		getAvailableAudioRoutes().add(AudioRoute.SPEAKER);
	}
	
	public void create(){
		Log.d(TAG,"AcAudioManager create");
		
		AudioEngineConnection.registerIAudioRouteChangedCallback(new IAudioRouteChangedCallback.Stub() {
			@Override
			public void AudioRouteChangeWrapperCallback(int newCurrentAudioRoute)
					throws RemoteException {				
				Log.d(TAG," new currentAURoute:"+newCurrentAudioRoute);				
				// Engine codes map 0 to HEADSET, 1 to SPEAKER and 2 to BLUETOOTH; any other code
				// falls back to HEADSET, so 7 gives HEADSET. Listeners run after the route is
				// stored, so they read the new value.
				switch (newCurrentAudioRoute) {
				case 0:
					setCurrentAudioRoute(AcAudioManager.AudioRoute.HEADSET);
					break;
				case 1:
					setCurrentAudioRoute(AcAudioManager.AudioRoute.SPEAKER);
					break;
				case 2:
					setCurrentAudioRoute(AcAudioManager.AudioRoute.BLUETOOTH);
					break;
				default:
					setCurrentAudioRoute(AcAudioManager.AudioRoute.HEADSET);
					break;
				}				
				callCurrentAudioChanged();
			}
		});
		AudioEngineConnection.registerIAudioRoutesCallback(new IAudioRoutesCallback.Stub() {
			@Override
			public void AudioRoutesWrapperCallback(int headsetAudioRoute,
					int speakerAudioRoute, int bluetoothAudioRoute, String bluetoothDeviceName)
					throws RemoteException {
				Log.d(TAG, "AudioRoutesWrapperCallback: headsetAudioRoute = " + headsetAudioRoute
						+ ", speakerAudioRoute=" + speakerAudioRoute + ", bluetoothAudioRoute= "
						+ bluetoothAudioRoute	+ ":" + bluetoothDeviceName);
				boolean stopConversationOverSpeaker = false;
				boolean stopConversationOverBluetooth = false;
				 
				// Cleared first, so it stays null unless this report includes Bluetooth.
				setCurrentBluetooth(null);
				// Availability is checked before the list is rebuilt, so it reflects the previous
				// report. A 1 now with no BLUETOOTH listed before counts as appearing; a 0 now
				// with BLUETOOTH listed before counts as gone.
				if(bluetoothAudioRoute ==1 && !isBluetoothAvailable())
					stopConversationOverSpeaker = true;
				else if (bluetoothAudioRoute ==0 && isBluetoothAvailable())
					stopConversationOverBluetooth = true;
				// The list is rebuilt in place rather than replaced, so lists held from
				// getAvailableAudioRoutes see the new contents. The order is always headset,
				// speaker, Bluetooth.
				getAvailableAudioRoutes().clear();
				if(headsetAudioRoute==1){
					getAvailableAudioRoutes().add(AudioRoute.HEADSET);
				}
				if(speakerAudioRoute==1){
					getAvailableAudioRoutes().add(AudioRoute.SPEAKER);
				}
				if(bluetoothAudioRoute==1)
				{
					setCurrentBluetooth(bluetoothDeviceName);					
					getAvailableAudioRoutes().add(AudioRoute.BLUETOOTH);
				}
				// Listeners hear about the new list before any route switch. That switch goes to
				// the engine and comes back through the route-change stub.
				callAudioRoutesChanged();
				// Move to Bluetooth once it appears, back to the headset once it is gone
				if(stopConversationOverBluetooth)
					setAudioRoute(AudioRoute.HEADSET);
				else if(stopConversationOverSpeaker)
					setAudioRoute(AudioRoute.BLUETOOTH);
			}
		});
	}
	protected void callCurrentAudioChanged() {
		for(CurrentAudioRouteChanged cbc : currentAudioRouteChangeds){
			cbc.currentAudioRouteChanged();
		}
	}
	protected void callAudioRoutesChanged() {
		for(AvailableAudioRoutesChanged cbc : availableAudioRoutesChangesCallbacks){
			cbc.availableRoutesChanged();
		}
	}
	public ArrayList<AudioRoute> getAvailableAudioRoutes(){
		return availableAudioRoutes;
	}
	public void setAvailableAudioRoutes(ArrayList<AudioRoute> newAvailableRoutes){
		this.availableAudioRoutes = newAvailableRoutes;
	}
	public AudioRoute getCurrentAudioRoute(){
		return currentAudioRoute;
	}
	public void setCurrentAudioRoute(AudioRoute newAudioRoute){
		this.currentAudioRoute = newAudioRoute;
	}
	
	public String getCurrentBluetooth() {
		return currentBluetooth;
	}
	
	
	public void setCurrentBluetooth(String currentBluetooth) {
		this.currentBluetooth = currentBluetooth;
	}
	
	public boolean isBluetoothAvailable(){		
		return isBluetoothAvailable(availableAudioRoutes);
	}
	/**
	 * Returns true only if the enable_bluetooth_connection resource reads true and the list holds
	 * BLUETOOTH. For example, [HEADSET, BLUETOOTH] gives true with the flag on and false with it
	 * off.
	 */
	public boolean isBluetoothAvailable(ArrayList<AudioRoute> EnumSet){
		boolean ret = false;
		boolean b = PicoUtils.getStringBoolean(R.string.enable_bluetooth_connection);
		if(!b)
			return false;
		for ( AudioRoute ar : EnumSet){
			Log.d(TAG,"availble route = " + ar);
			if(ar == AudioRoute.BLUETOOTH)
				ret = true;
		}			
		return ret;
	}
	public static AcAudioManager instance;	
	/**
	 * Lazily creates the shared instance; create() is not run here, because
	 * AudioEngineConnection.startAudioService calls it.
	 */
	public static AcAudioManager getInstance ()
	{   
		if ( instance == null)
		{
			instance = new AcAudioManager();
		}
		return instance;    
	}

	/**
	 * Maps BLUETOOTH to 2, SPEAKER to 1 and anything else to 0, flagging speaker only for SPEAKER.
	 * While ringing, only the ringer's speaker output changes, and the current route is set
	 * locally at once, so BLUETOOTH is recorded as HEADSET. Otherwise the code goes to the engine,
	 * and the current route changes only when the engine reports back. With no service connected,
	 * only the speaker flag changes, reset to false.
	 */
	public void setAudioRoute(AudioRoute audioRoute){		
		int av = 0;
		outOfCallSpeakerState = false;
		try {
			IAudioEngineService service = AudioEngineConnection.getService();			
			if (service == null) {
				Log.w(TAG, "The Audio Engine Service is unavailable (crashed?)");
				return;
			}
			Log.w(TAG, "setting audioroute: " + audioRoute);
			switch (audioRoute){
			case BLUETOOTH:
				av = 2;
				break;
			case SPEAKER:
				outOfCallSpeakerState = true;
				av = 1;
				break;
			default:
				break;
			}
			if(RingManager.isRinging()){
				RingManager.setSpeaker(outOfCallSpeakerState);
				if(outOfCallSpeakerState){
					setCurrentAudioRoute(AudioRoute.SPEAKER);		
				}else
				{
					setCurrentAudioRoute(AudioRoute.HEADSET);	
				}
				callCurrentAudioChanged();
			}else
			{
				service.setAudioRoute(av);
			}			
		} catch (Exception e) {
			Log.e(TAG, "Could not set use speaker to " + audioRoute, e);
			return;
		}

	}

	/**
	 * Plays wait_call.wav from the app's private files directory through the engine, mixed with
	 * the call voice. Any failure is ignored, including having no connected service.
	 */
	public synchronized void startIncomingCallBeeping() {
		try {		
			String file = AndroidAdapter.getContext().getFileStreamPath("wait_call.wav").getAbsolutePath();
			AudioEngineConnection.getService().startPlayFile(file,
					EnumsAC.FileType.WAV.name(),
					EnumsAC.MixOption.MIX_WITH_VOICE.name(),
					-1);	
		} catch (Exception e) {
			 
		}
	}

	public synchronized void stopIncomingCallBeeping() {
		try {
			AudioEngineConnection.getService().stopPlayFile();
		} catch (Exception e) {
			 
		} 
	}

	public boolean getOutOfCallSpeakerState() {
		return outOfCallSpeakerState;
	}

	public void setOutOfCallSpeakerState(boolean outOfCallSpeakerState) {
		this.outOfCallSpeakerState = outOfCallSpeakerState;
	}

	public void destroy() {
	}



}
