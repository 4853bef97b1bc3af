/*
 * Acts as a pass-through entry screen: when the user is signed in and the SIP phone service has
 * started, it marks the app active and opens the contact list tab, and otherwise it starts the
 * splash screen. Either way it finishes at once, so it never stays on the back stack.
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

public class ContactIntentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        if ((Prefs2.getBoolean(Prefs2.PF.PEERLESS_SIGNED_IN)) && SipPhoneService.sipPhoneStarted) {
            LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
            PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.CONTACT_LIST, null);
        } else {
            startActivity(new Intent(ContactIntentActivity.this, SplashActivity.class));
        }

        finish();
    }
}
