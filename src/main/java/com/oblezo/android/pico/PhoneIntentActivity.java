/*
 * Sends the user to one screen and then finishes at once. If callScreenClass is set, that call
 * screen is brought back. If not, and the user is signed in and the SIP phone has started, the
 * dial-pad tab opens. Otherwise the splash screen starts.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.oblezo.android.engine.SipPhoneService;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

public class PhoneIntentActivity extends Activity {
	
	private static final String TAG = "PhoneIntentActivity";
	
	/**
	 * Null means there is no call screen to bring back. This is a static raw Class value.
	 */
	public static Class callScreenClass = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.i(TAG, "callScreenClass: "+callScreenClass);
		if(callScreenClass != null){
			// The intent is built with flags and started, bringing the call screen back to the
			// front.
			Intent outCallActivityIntent = new Intent(this, callScreenClass);
			outCallActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			outCallActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(outCallActivityIntent);
		}else if(Prefs2.getBoolean(Prefs2.PF.PEERLESS_SIGNED_IN) && SipPhoneService.sipPhoneStarted){
			LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
			PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.DIALPAD, null);
		}else{
			startActivity(new Intent(this, SplashActivity.class));
		}
		
		// Reached in every branch, so this activity never stays on screen.
		finish();
	}

}
