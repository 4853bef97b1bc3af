/*
 * Receives each keep-alive alarm broadcast and queues its intent as work for
 * CmmsKeepAliveIntentService, which runs the check.
 */
package com.oblezo.android.pico.cmms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CmmsKeepAliveAlarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CmmsKeepAlive", "onHandleWork");
        CmmsKeepAliveIntentService.enqueueWork(context, intent);
    }
}
