/*
 * Reacts to connectivity changes, a watchdog silent-login action and a restart action, though
 * register() listens only for the connectivity action. On a connectivity change the global network
 * flag is updated first. A CRUSHED app is then revived to ACTIVE and its SIP service queued. An
 * ACTIVE app then either starts location work and ConnectivityService on connect, or tears down
 * the SIP network on disconnect.
 */
package com.oblezo.android.pico.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.SIPAlarmReceiver;
import com.oblezo.android.engine.SipPhoneService;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.location.ACLocationManagerWrapper;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.peerless.PeerlessLoginHandler;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class EventsReceiver extends BroadcastReceiver {
	private static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	private static final String WATCHDOG_SILENT_LOGIN = "com.action.watchdog.ixlator.silent_login";
	public static final String RESTART_EVENT = "com.action.restart.client";

	static final String TAG = "MVReceiver";

	/**
	 * Created on the first register() call and reused by later calls, always registered through
	 * the application context.
	 */
	private static EventsReceiver receiver;
	
	public static void register() {
		if (receiver == null)
			receiver = new EventsReceiver();
		Context context = AndroidAdapter.getContext();
		IntentFilter connectivityFilter = new IntentFilter(CONNECTIVITY_ACTION);
		context.registerReceiver(receiver, connectivityFilter);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, action);
		if (action.equals(CONNECTIVITY_ACTION)) {
			Log.d(TAG, "LoginManager.getAppState() = " + LoginManager.getAppState());
			NetworkInfo networkInfo = (NetworkInfo) intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			boolean currentNetworkConnectionState = networkInfo.isConnected();
			Log.d(TAG, "Internet is connected: " + currentNetworkConnectionState);
			NetworkUtils.setConnectionStateFromIntent(currentNetworkConnectionState);
			// The CRUSHED check runs first, so a revived app goes on into the ACTIVE block below
			// within the same broadcast.
			if (LoginManager.getAppState() == LoginManager.AppLoginState.CRUSHED) {
				Log.d(TAG, "APP CRUSHED. SET ACTIVE");
				LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE); // sets the client to active state
				if (!SipPhoneService.sipPhoneStarted) {
					Log.d(TAG, "SipPhoneService not started");
					SipPhoneService.enqueueWork(context, intent);
				}
			} 
			if (LoginManager.getAppState() == LoginManager.AppLoginState.ACTIVE) {
				// Losing the connection schedules the network-change alarm, and the disconnect
				// teardown in the else branch below also runs.
				if (!currentNetworkConnectionState) {
					Log.d(TAG, "no connection. start alarm");
					SIPAlarmReceiver.setNetworkChangeAlarm();
				}

				// This reads the same value as currentNetworkConnectionState, taken again from
				// networkInfo.
				if (networkInfo.isConnected()) {
					if (LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.PELEPHONE_CLIENT &&
							PicoUtils.getStringBoolean(R.string.use_location_service)) {
						ACLocationManagerWrapper.getInstance().startLocationUpdates();
					}
					if (PicoUtils.getStringBoolean(R.string.generic_location_service)) {
						ACLocationManagerWrapper.getInstance().updateLocationCheck();
					}
					
					Log.d(TAG, "connection changed and catched");
					
					ConnectivityService.enqueueWork(context, intent);
				} else {
					boolean isEnabled = CmsAttributeWrapper
							.getInstance()
							.getBoolean(
									CmsCmmsAttribute.VOIP_CALL_HANDOVER_ENABLED);
					if (!isEnabled) {
						MVPhoneCommands.hangupAll();
					}
					try {
						MVPhoneCommands.setNet(null, null, null, null);
						Log.d(TAG, "setNet null");
					} catch (Exception e) {
						Log.e(TAG, "setNet error: ", e);
					}
					
					MVPhoneCommands.loginStateChanged(0,0);
		
				}
			}

		} else if (action.equals(WATCHDOG_SILENT_LOGIN)) { 
			// A silent login needs a signed-in PEERLESS user and a CRUSHED app state; an app that
			// is already running is left alone.
			if (!Prefs2.getBoolean(Prefs2.PF.PEERLESS_SIGNED_IN)) {
				Log.d(TAG, "Silent login event failed - client not logged in");
				return;
			}
			if (LoginManager.getAppState() == LoginManager.AppLoginState.CRUSHED) {
				Log.d(TAG, "Silent login event");
				BaseCmmsLoginActivity.initCMMS();
				PeerlessLoginHandler.getInstance().runSilentLogin(PicoUtils.getIMEI(context));
			} else {
				Log.d(TAG, "Silent login event failed - client is open already");
			}

		} else if (action.equals(RESTART_EVENT)) {
			Log.d(TAG, "Restart event");
			Intent branchIntent = new Intent(context, SplashActivity.class);
			// setFlags replaces any existing flags, while addFlags is used elsewhere; on a new
			// Intent both give the same result.
			branchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(branchIntent);
		}
	}


}
