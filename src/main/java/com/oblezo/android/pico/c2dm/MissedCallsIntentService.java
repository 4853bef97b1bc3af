/*
 * Writes missed calls handed over in an intent into the local calls table as background work.
 * enqueueWork schedules the intent under a fixed job id. onHandleWork reads the list from the data
 * extra and adds one call entry per missed call.
 */
package com.oblezo.android.pico.c2dm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.oblezo.android.pico.gcm.MissedCall.MissedCall;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;

public class MissedCallsIntentService extends JobIntentService {

    private static final String TAG = "MissedCallsIntentService";
    /**
     * A single id for all work of this service, so every enqueued intent is scheduled under the
     * same job.
     */
    static final int JOB_ID = 1006;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, MissedCallsIntentService.class, JOB_ID, work);
    }

    @Override
    public void onHandleWork(Intent intent) {
        if (intent != null) {
            try {
                Log.e(TAG, "start missed call DB sync");
                // The extra must be an ArrayList of MissedCall; a missing extra or a failure on
                // any entry is caught below and ends the loop, leaving the entries already added
                // in place.
                ArrayList<MissedCall> missedCalls = (ArrayList<MissedCall>) intent.getSerializableExtra("data");
                // Each entry uses the call time as both its start and end time, and carries over
                // the call id and the id of the call it replaces.
                for (MissedCall missedCall : missedCalls) {
                    String sessionId = missedCall.getCallID();
                    String replacesCallID = missedCall.getReplacesID();
                    // 3 marks the entry as a missed call
                    CallsTable.getInstance().addCall(new CallEntry(missedCall.getCallerID(), missedCall.getCallTime(), missedCall.getCallTime(), 3,sessionId,replacesCallID));
                    Log.e(TAG,"add missed call caller: " + missedCall.getCallerID());
                }
            } catch (Throwable t) {
                Log.e(TAG, "start activity error", t);
            }
        }
    }
}
