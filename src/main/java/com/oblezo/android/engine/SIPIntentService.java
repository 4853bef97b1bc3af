/*
 * Runs a SIP relogin as background work. enqueueWork queues an intent under job id 1000, and
 * onHandleWork calls MVPhoneCommands.reLogin on the JobIntentService worker thread.
 */
package com.oblezo.android.engine;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.oblezo.mvutil.Log;

public class SIPIntentService extends JobIntentService {

    final static String TAG = "SIPIntentService";
    final static int JOB_ID = 1000;
    
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, SIPIntentService.class, JOB_ID, work);
    }
    
    @Override public void onHandleWork(Intent intent) {
        Log.d(TAG, "doWakefulWork");
        MVPhoneCommands.reLogin();
    }    
    
}
