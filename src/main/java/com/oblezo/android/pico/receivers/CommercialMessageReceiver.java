/*
 * Handles a tap on a commercial-message notification. It removes the popup, takes the saved
 * message out of preferences, acknowledges BEZEQ messages to the server, and then opens either the
 * message URL in a browser or the app's splash screen.
 */
package com.oblezo.android.pico.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.oblezo.android.notification.CommercialMessageObject;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.genericlogin.bezeq.BezeqServerManager;
import com.oblezo.android.pico.preferences.Prefs2;

public class CommercialMessageReceiver extends BroadcastReceiver {
    private static final String TAG = "CommercialMessageUtils";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "broadcastReceiver ");
        NotificationUtils.getInstance().removeNotificationCommercialPopup();

        CommercialMessageObject commercailObject = (CommercialMessageObject)Prefs2.getClassJson(Prefs2.PEF.COMMERCIAL_MESSAGE);
        Log.d(TAG, "broadcastReceiver CommercialMessageObject: " + commercailObject);
        // The stored message is cleared right after it is read, so a second broadcast finds null
        // and only opens the splash screen.
        Prefs2.setClassJson(Prefs2.PEF.COMMERCIAL_MESSAGE, null);

        if (commercailObject != null) {
            switch (commercailObject.getCommercialMessageType()) {
                case BEZEQ:
                    BezeqServerManager.getInstance().sendPushMessageAckThread(commercailObject.getId());

                    break;

                default:
                    break;
            }
        }

        // A null message, a null URL or an empty URL all lead to the splash screen. NEW_TASK is
        // required to start an activity from a receiver context.
        if (commercailObject != null && commercailObject.getUrl() != null && !commercailObject.getUrl().equals("")) {

            Intent intentBrowser = new Intent(Intent.ACTION_VIEW);
            intentBrowser.setData(Uri.parse(commercailObject.getUrl()));
            intentBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentBrowser);
        } else {

            Intent branchIntent = new Intent(context, SplashActivity.class);
            branchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(branchIntent);
        }
    }

}
