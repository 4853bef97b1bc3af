/*
 * Routes call audio to or away from Bluetooth using static state shared by every caller. init
 * fetches the default adapter and the audio manager once. enable switches between SCO routing and
 * audio modes depending on whether A2DP is on. isAvailable looks for a bonded audio-capable
 * device. closeBluetoothObject turns routing off and drops both handles, so a later init fetches
 * them again.
 */
package com.oblezo.android.pico.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;

import java.util.Set;

public class Bluetooth {

    public static String TAG = "Bluetooth";
    /**
     * Last requested routing state; set by enable and overwritten by isA2dpEnabled.
     */
    public static boolean enable;
    private static BluetoothAdapter bluetoothAdapter;
    private static AudioManager audioManager;

    public static void init() {
        // Only the adapter is checked, so both handles are fetched together, once, until
        // closeBluetoothObject clears them.
        if(bluetoothAdapter==null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            audioManager = (AudioManager) AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE);
        }
    }

    public static void enable(boolean enable) {
        // Before init nothing happens, and the enable field keeps its old value.
        if(audioManager==null)return;
	Bluetooth.enable=enable;
        Log.d(TAG, "enable bluetooth: " + enable);
	if (enable) {
            // With A2DP on, enabling only returns the mode to normal, and disabling below switches
            // to in-call mode; neither touches SCO.
            if(audioManager.isBluetoothA2dpOn()){
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } else {

                // Set bluetooth as input/output device
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(enable);
            }
        } else {

            Log.d(TAG, "disable bluetooth");
            if(audioManager.isBluetoothA2dpOn()){
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            } else {

                // Release bluetooth as input/output device
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(enable);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
    }

    /**
     * Needs init first because audioManager is used without a null check; the result also replaces
     * the enable field.
     */
    public static boolean isA2dpEnabled() {
        enable = audioManager.isBluetoothA2dpOn();
        return enable;
    }

    public static void close() {
        if(audioManager != null) {
            if(! audioManager.isBluetoothA2dpOn()){
                enable(false);
            } else {

                // Set audio mode as normal
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
    }

    public static boolean isAvailable() {
        if (bluetoothAdapter == null) {
            return false;
        }

        // Bluetooth is turned off
        if (! bluetoothAdapter.isEnabled()) {
            return false;
        }

        // Look for a bonded audio device
        Set<BluetoothDevice> boundedDevices = bluetoothAdapter.getBondedDevices();
        // Returns true on the first bonded device that has the render service or matches the
        // hands-free, car-audio or headset class; devices with no class are skipped.
        for (BluetoothDevice bt : boundedDevices) {
            BluetoothClass btclass = bt.getBluetoothClass();
            if (btclass != null && (btclass.hasService(BluetoothClass.Service.RENDER) ||
                                    btclass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE      || // 0x0408
                                    btclass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO || // 0x0420
                                    btclass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)) {          // 0x0404

                return true;
            }
        }
        return false;
    }

    public static boolean isSupported() {
        // Makes sure audioManager is set before it is queried.
        init();
        Boolean supported = false;
        
        try {
            supported = audioManager.isBluetoothScoAvailableOffCall();
            supported = true;

        } catch (Exception e) {
            // Any exception from the query leaves the result false.
            e.printStackTrace();
        }

        return supported;

    }

    /**
     * enable(false) runs before the handles are cleared because it needs the audio manager.
     */
    public static void closeBluetoothObject() {
        if(audioManager != null)
            enable(false);

        bluetoothAdapter=null;
        audioManager=null;
    }

}
