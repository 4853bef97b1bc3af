/*
 * Reports install and sign-up events to Facebook app events and AppsFlyer. The app ids come from
 * string resources, and an empty id skips that service. Prefs2 flags make sure each step is sent
 * at most once.
 */
package com.oblezo.android.pico.data;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

public class ExternalStatisticsManager {

    private static final String TAG = "ExternalStatisticsManager";

    public static void sendFacebookstatistic() {
        String keyValue = AndroidAdapter.getContext().getString(R.string.facebook_app_id);
        // First time, app install
        if (!Prefs2.getBoolean(Prefs2.PF.INIT_FACEBOOK_PUBLISH) && keyValue != null && !keyValue.equals("")) {
            Log.d(TAG, "facebook");
            AppEventsLogger.activateApp(AndroidAdapter.getContext(), keyValue);
            Prefs2.setBoolean(Prefs2.PF.INIT_FACEBOOK_PUBLISH, true);
        }
    }

    public static void sendAppsflyerstatistic(int stage, String email) {
        // APPSFLYER_STATE holds the stage expected next. Stage -1 sends install tracking and
        // stores 0, stage 0 sends the registration event and stores 1, and any call whose stage
        // differs from the stored value does nothing.
        if (Prefs2.getInt(Prefs2.PF.APPSFLYER_STATE) == stage) {
            String keyValue = AndroidAdapter.getContext().getString(R.string.apps_flyer_app_id);
            if (keyValue != null && !keyValue.equals("")) {
                // Logs stage + 1, the value written to the state afterwards.
                Log.d(TAG, "AppsFlyerLib stage: " + (stage +1));
                if (stage == -1) { // App installed and init
                    //Call for the first time the app run to initialize
                    AppsFlyerLib.sendTracking(AndroidAdapter.getContext());
                    //The Key value is set using the following code:
                    AppsFlyerLib.setAppsFlyerKey(keyValue);
                    Prefs2.setInt(Prefs2.PF.APPSFLYER_STATE, stage +1);
                } else if (stage == 0) { // Sign up
                    AppsFlyerLib.sendTrackingWithEvent(AndroidAdapter.getContext(), "registration", email);
                    Prefs2.setInt(Prefs2.PF.APPSFLYER_STATE, stage +1);
                }
            }
        }
    }
    
}
