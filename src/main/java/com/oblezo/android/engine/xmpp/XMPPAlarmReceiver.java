/*
 * Broadcast receiver that passes each received intent, unchanged, to XMPPIntentService's work
 * queue, so the work runs outside onReceive.
 */
package com.oblezo.android.engine.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class XMPPAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		XMPPIntentService.enqueueWork(context,intent);
	}
}
