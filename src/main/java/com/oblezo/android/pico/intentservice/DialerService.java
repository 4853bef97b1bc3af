/*
 * Opens the dialpad tab and asks it to start a call to the number stored in
 * PhApp.natvieCallPhoneNumber, as background work queued under job id 1003.
 */
package com.oblezo.android.pico.intentservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;

import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.mvutil.Log;

public class DialerService extends JobIntentService {
    static final String TAG = "DialerService";

    static final int JOB_ID = 1003;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, DialerService.class, JOB_ID, work);

    }

    @Override
    public void onHandleWork(Intent intent) {
        try {
            // Set before the tab is opened, so code reading it during start-up already sees it.
            PhApp.isFromNativeCaller = true;
            Log.d(TAG, "DialerService " + PhApp.natvieCallPhoneNumber);
            Bundle extra = new Bundle();
            extra.putString("RemoteUID", PhApp.natvieCallPhoneNumber);
            extra.putBoolean("StartCall", true);
            PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.DIALPAD, extra);
        } catch (Throwable err) {
            Log.e(TAG, "start activity error", err);
        }
    }
}
