/*
 * When a new push token arrives, stores it from FirebaseInstanceId under FCM_PUSH_TOKEN_NEW and
 * sets FCM_PUSH_TOKEN to null, leaving the new token in one preference and the current slot empty.
 */
package com.oblezo.android.pico;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

/**
 * This class gets called when Google play
 * recieves a new token
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();

        Prefs2.setString(Prefs2.PF.FCM_PUSH_TOKEN_NEW, token);
        Prefs2.setString(Prefs2.PF.FCM_PUSH_TOKEN, null);
       Log.d("FCMWrapper", "FCM push token refreshed");
    }
}
