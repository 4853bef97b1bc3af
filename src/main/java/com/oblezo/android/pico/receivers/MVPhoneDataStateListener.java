/*
 * Singleton PhoneStateListener that watches the mobile data connection state. On each change it
 * refreshes the login state in the UI and the registered flag in the notification. getInstance()
 * fills the static TelephonyManager, so is3gLowQuality() returns false until getInstance() has run
 * once. is3gLowQuality() sorts the current network type into slow or not slow.
 */
package com.oblezo.android.pico.receivers;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;

public class MVPhoneDataStateListener extends PhoneStateListener 
{

	private static final String TAG = "MVPhoneDataStateListener";
	private static MVPhoneDataStateListener instance;
	private static TelephonyManager mTelephonyManager;
	/**
	 * Stops startListen() from registering twice; stopListen() clears it whatever its value.
	 */
	private boolean isListening;

	private MVPhoneDataStateListener()
	{
		
	}
	
	public static MVPhoneDataStateListener getInstance()
	{
		if (instance == null) 
		{
			instance = new MVPhoneDataStateListener();
			// The TelephonyManager is fetched once, together with the instance, and shared
			// statically.
			mTelephonyManager = (TelephonyManager) AndroidAdapter.getContext()
					.getSystemService(Context.TELEPHONY_SERVICE);
		}
		
		return instance;
	}
	
	public void startListen() {
		if (!isListening) {
			isListening = true;
			Log.d(TAG, "startListen");
			mTelephonyManager.listen(this, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		}
	}

	public void stopListen() {
		isListening = false;
		Log.d(TAG, "stopListen");
		mTelephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);

	}
	
	@Override
	public void onDataConnectionStateChanged(int networkType) {
		super.onDataConnectionStateChanged(networkType);
		CallBackHandler.loginStateChangedGUI();
		NotificationUtils.getInstance().setRegisterState(MVPhoneCommands.isRegistered());
	}
	
	public static boolean is3gLowQuality()
	{
		if (mTelephonyManager == null)
			return false;
        // The older types listed first count as low quality and return true. The 3G and LTE types
        // return false, including the empty cases, which fall through to the return false below.
        // Any type not listed here, including NETWORK_TYPE_UNKNOWN, goes to default and counts as
        // low quality; e.g. EDGE gives true, HSPA gives false.
        switch (mTelephonyManager.getNetworkType()) 
        {

        
            case TelephonyManager.NETWORK_TYPE_1xRTT:  //7
            case TelephonyManager.NETWORK_TYPE_CDMA:   //4
            case TelephonyManager.NETWORK_TYPE_EDGE:   //2
            case TelephonyManager.NETWORK_TYPE_GPRS:   //1
            case TelephonyManager.NETWORK_TYPE_IDEN:   //11
                
                   return true;
            case TelephonyManager.NETWORK_TYPE_EHRPD:  
            case TelephonyManager.NETWORK_TYPE_HSPA:   
            case TelephonyManager.NETWORK_TYPE_HSPAP:   
            case TelephonyManager.NETWORK_TYPE_UMTS:
                    
                    
            case TelephonyManager.NETWORK_TYPE_EVDO_0: //5
            case TelephonyManager.NETWORK_TYPE_EVDO_A: //6
            case TelephonyManager.NETWORK_TYPE_EVDO_B: //12
            case TelephonyManager.NETWORK_TYPE_HSDPA:  //8
            case TelephonyManager.NETWORK_TYPE_HSUPA:  //9
                   
                   return false;
            case TelephonyManager.NETWORK_TYPE_LTE:    //13
            		return false;
            
            default:
            		return true;
            	
        }// end switch
	}
	
}
