/*
 * Decides after a boot whether the app restarts itself or closes. A signed-in PEERLESS user either
 * gets a fresh silent login, when enough minutes have passed since the last login, or has the SIP
 * phone service queued directly. Other brandings need a stored uuid, and then open the splash
 * screen only in auto-startup mode.
 */
package com.oblezo.android.pico.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblezo.android.engine.SipPhoneService;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.peerless.PeerlessLoginHandler;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class BootEventsReceiver extends BroadcastReceiver {

	private static final String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";

	private static final String TAG = "Receiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, action);
		if (action.equals(BOOT_COMPLETED)) {
			if (LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.PEERLESS) {
				if (Prefs2.getBoolean(Prefs2.PF.PEERLESS_SIGNED_IN)){
					LoginManager.setCLRW();
					CmsAttributeWrapper cmsWrap = CmsAttributeWrapper.getInstance();
					int boot_interval = cmsWrap.getInt(CmsCmmsAttribute.LOGIN_BOOT_INTERVAL);
					long lastTimeLogin = Prefs2.getLong(Prefs2.PF.PEERLESS_LAST_TIME_LOGIN);
					// Milliseconds since the last login, turned into whole minutes by integer
					// division, so boot_interval is compared as minutes; e.g. 150000 ms gives 2.
					long currentInterval = (System.currentTimeMillis() - lastTimeLogin) / 1000 / 60;
					Log.d(TAG, "PEERLESS boot login. interval: " + boot_interval + ", currentInterval: " + currentInterval);
					BaseCmmsLoginActivity.initCMMS();
					if (currentInterval > boot_interval) {
						Log.d(TAG, "PEERLESS boot start");
						PeerlessLoginHandler.getInstance().runSilentLogin(PicoUtils.getIMEI(context));
					} else {
						// The state is set to CRUSHED here, the same state EventsReceiver turns
						// back to ACTIVE on the next connectivity change.
						if (!SipPhoneService.sipPhoneStarted) {
							LoginManager.setAppState(LoginManager.AppLoginState.CRUSHED);
							SipPhoneService.enqueueWork(context, intent);
						}
					}
				}
			} else {
				String uuid = Prefs.getSPUuid();
				if (uuid.equals("")) {
					Log.d(TAG, "no uuid in the system");
					Log.d(TAG, "stop pico app after boot");
					LogoutManager.closeApplicationFromBoot();
					return;
				}
			}

			// Only non-PEERLESS brandings that have a uuid get here; the PEERLESS path ends in the
			// block above.
			if (LoginClassification.getLoginBrandingType() != LoginClassification.LoginBrandingType.PEERLESS) {
				Prefs.setAppOpen(false);
				// NEW_TASK is needed because a receiver context has no activity task to start the
				// splash screen in.
				if (Prefs.isAutoStartupMode() && !PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
					Log.d(TAG, "starting pico app after boot");
					Intent branchIntent = new Intent(context, SplashActivity.class);
					branchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(branchIntent);
				} else {
					Log.d(TAG, "stop pico app after boot");
					LogoutManager.closeApplicationFromBoot();
				}
			}
		}
	}

}
