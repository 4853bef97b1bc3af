/*
 * Passes every broadcast it receives on to MissedCallsIntentService, copying the action and the
 * "data" string list into a new intent that is queued with enqueueWork.
 */
package com.oblezo.android.pico.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlator.android.cmmsclient.util.Log;
import com.oblezo.android.pico.c2dm.MissedCallsIntentService;

import java.util.ArrayList;

public class MissedCallReceiver extends BroadcastReceiver {
	
	private final static String TAG = "MissedCallReciver";
	
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "---> onReceive " + "action: " + intent.getAction());
        
        Intent newIntent = new Intent(context, MissedCallsIntentService.class);
        newIntent.setAction(intent.getAction());
        // The extra is cast to ArrayList<String>; a missing extra is passed on as null.
        newIntent.putExtra("data", (ArrayList<String>)intent.getSerializableExtra("data"));
        MissedCallsIntentService.enqueueWork(context, newIntent);
    }
}
