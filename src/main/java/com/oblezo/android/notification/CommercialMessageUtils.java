/*
 * Builds a commercial message from push data, saves it as JSON in preferences under
 * COMMERCIAL_MESSAGE, and asks NotificationUtils to show it as a popup. A receiver defined here
 * reads the saved message back and clears the preference so it is handled once. It then
 * acknowledges Bezeq messages by id and opens the message URL, or the splash screen if the URL is
 * empty.
 */
package com.oblezo.android.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.oblezo.android.notification.CommercialMessageObject.CommercialMessageType;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.genericlogin.bezeq.BezeqServerManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PEF;

public class CommercialMessageUtils {
	private static final String TAG = "CommercialMessageUtils";


	public static void createCommercialMessage(CommercialMessageType commercialMessageType,String id,String url,String fromName,String subject,String description) {
		CommercialMessageObject commercialMessageObject = new CommercialMessageObject(commercialMessageType,id, url, subject, fromName, description);

		Prefs2.setClassJson(PEF.COMMERCIAL_MESSAGE, commercialMessageObject);

		BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "broadcastReceiver ");
				CommercialMessageObject commercialMessageObject = (CommercialMessageObject) Prefs2.getClassJson(PEF.COMMERCIAL_MESSAGE);
				Log.d(TAG, "broadcastReceiver CommercialMessageObject: " + commercialMessageObject);
				Prefs2.setClassJson(PEF.COMMERCIAL_MESSAGE, null);
				// Only BEZEQ messages get a server acknowledgement, and other types go straight to
				// navigation.
				switch (commercialMessageObject.getCommercialMessageType()) {
					case BEZEQ:
						BezeqServerManager.getInstance().sendPushMessageAckThread(commercialMessageObject.getId());
						break;
				}
				// A null or empty URL falls back to launching the splash screen instead of a view
				// intent for the link.
				if (commercialMessageObject.getUrl() != null && !commercialMessageObject.getUrl().equals("")) {
					Intent intent1 = new Intent(Intent.ACTION_VIEW);
					intent1.setData(Uri.parse(commercialMessageObject.getUrl()));
					context.startActivity(intent1);
				} else {
					Intent intent1 = new Intent(context, SplashActivity.class);
					context.startActivity(intent1);
				}
			}
		};

		NotificationUtils.getInstance().addNotificationCommercialPopup(commercialMessageObject);

	}
}
