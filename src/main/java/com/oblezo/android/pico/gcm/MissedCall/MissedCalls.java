/*
 * Fetches the user's missed calls from the server and broadcasts them within the app, throttled by
 * a minimum gap between syncs. It also records single missed calls delivered by push.
 * startSyncMissedCalls either stores a push-delivered call in CallsTable or decides between
 * syncing now and arming a one-shot timer thread. syncMissedCalls runs the fetch on its own
 * thread, broadcasts the results, stamps the sync time and cancels any pending timer. Static state
 * (the running flag, the timer thread and the gap) ties these steps together, and a fetch returns
 * nothing until a user name is stored in MISSED_CALL_USERNAME.
 */
package com.oblezo.android.pico.gcm.MissedCall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.gcm.FCMMessage;
import com.oblezo.android.pico.gcm.FCMWrapper;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoDetails;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MissedCalls {
    private static final String TAG = "MissedCalls";
    private static Thread timerThread;
    private static boolean threadRunning;
    /**
     * Minimum seconds between syncs; defaults to ten minutes and is replaced by the stored
     * preference unless that reads -1.
     */
    private static int minDurationSyncGapSec = 10 * 60;

    public static void initMissedCallParams(Context context, String userName, int minDurationGap) {
        Prefs2.setString(Prefs2.PF.MISSED_CALL_USERNAME, userName);
        Prefs2.setInt(Prefs2.PF.MISSED_CALL_MIN_DURATION_GAP, minDurationGap);

        startSyncMissedCalls(context);
    }

    public static synchronized void startSyncMissedCalls(Context context, boolean isForce, FCMMessage bundle) {
        Log.d(TAG, "Check missed call sync");
        Log.d(TAG, "Thread running: " + threadRunning + ", Force sync: " + isForce);

        // A push carrying a callId is recorded directly and never triggers a server sync or timer.
        if (bundle != null && bundle.getString("callId") != null) {
            handleBundle(bundle);
        } else {
            if (threadRunning) {
                Log.d(TAG, "Missed call sync timer already active");
                return;
            }
            int minDurationSyncGapSecPrefs = Prefs2.getInt(Prefs2.PF.MISSED_CALL_MIN_DURATION_GAP);
            // A value of -1 leaves the current gap unchanged, and that gap may already hold a
            // value loaded on an earlier call.
            if (minDurationSyncGapSecPrefs != -1)
                minDurationSyncGapSec = minDurationSyncGapSecPrefs;

            // Example: the default gap of 600 s gives 600000 ms. With the last sync at T and now
            // at T+200000, the timer is armed for 400000 ms; at T+600000 or later the sync runs at
            // once.
            long gapLastSyncTime = (Prefs2.getLong(Prefs2.PF.MISSED_CALL_LAST_TIME_SYNC) + (minDurationSyncGapSec * 1000));
            long currTime = (new Date()).getTime();
            if (gapLastSyncTime <= currTime || isForce == true) {
                Log.d(TAG, "Force Sync: " + isForce);
                syncMissedCalls(context);
            } else {
                long duration = (gapLastSyncTime - currTime);
                Log.d(TAG, "missed call sync on timeout,  activate timer for: " + duration);

                startSyncTimer(context, duration);
            }
        }
        Log.d(TAG, "end check missed call sync");
    }

    public static void startSyncMissedCalls(Context context) {
        startSyncMissedCalls(context, false , null);
    }

    private static void startSyncTimer(final Context context, final long durationTime) {
        // Only one timer exists at a time; a later call while one is pending is ignored and keeps
        // the first delay.
        if (timerThread == null) {
            timerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An interrupt cancels the timer, so no sync runs from this thread.
                        Thread.sleep(durationTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                    syncMissedCalls(context);
                }

            });

            timerThread.start();
        }
    }


    private static void syncMissedCallsFromBundle(Context context, Bundle bundle) {

    }

    private static void syncMissedCalls(final Context context) {
        // Set before the worker starts so checks made during the fetch return early instead of
        // starting another sync.
        threadRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run missed call sync");
                CallDetails[] callDetails = getCallInfo(context);
                ArrayList<MissedCall> missedCalls = new ArrayList<>();

                if (callDetails != null) {
                    for (CallDetails callDetail : callDetails) {
                        Log.d(TAG, "add missed call ");
                        missedCalls.add(new MissedCall(callDetail.getCaller(), callDetail.getCaller(),
                                callDetail.getGmtTime(), callDetail.getCallId(), callDetail.getReplaces()));
                    }
                }

                // Nothing is broadcast when the fetch failed or returned no calls.
                if (missedCalls.size() > 0) {

                    try {
                        // Broadcast the fetched missed calls to this app's own receiver only
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ixlator.android.cmpns.action.MISSED_CALL");
                        broadcastIntent.setPackage(context.getPackageName());
                        broadcastIntent.putExtra("data", missedCalls);
                        context.sendBroadcast(broadcastIntent);
                    } catch (Exception e) {
                        Log.e("CmpnsService", "Oops", e);
                    }
                }
                // The sync time is stamped even when nothing was fetched, so the next non-forced
                // check waits a full gap.
                Prefs2.setLong(Prefs2.PF.MISSED_CALL_LAST_TIME_SYNC, (new Date()).getTime());
                threadRunning = false;
                // Interrupting a pending timer cancels it, so a forced or direct sync also clears
                // the scheduled one. Nulling the field lets a new timer be created later.
                stopTimerThread();
            }
        }).start();
    }

    private static void stopTimerThread() {
        if (timerThread != null) {
            timerThread.interrupt();
            timerThread = null;
        }
    }

    private static CallDetails[] getCallInfo(Context context) {
        try {
            CallDetails[] cmpnsCallsDetails = null;
            String userName = Prefs2.getString(Prefs2.PF.MISSED_CALL_USERNAME);
            // Returns null without contacting the server until both a user name and a push token
            // are stored.
            if (userName == null) {
                Log.d(TAG, "userName is null");
                return null;
            }
            String pushToken = FCMWrapper.getInstance().getPushToken();
            if (pushToken == null) {
                Log.d(TAG, "no push token");
                return null;
            }

            // The string resource flag picks the backend: CMMS is initialized and queried when it
            // is set; otherwise CmsWrapper is initialized if needed and queried.
            if (PicoUtils.getStringBoolean(R.string.cmms_enable))
                BaseCmmsLoginActivity.initCMMS();
            else {
                if (!CmsWrapper.isInitialized()) {
                    LoginManager.initCmsWrapper();
                }
            }

            try {
                CallInfoResultWrapper cmpnsCalls = null;
                if (PicoUtils.getStringBoolean(R.string.cmms_enable)) {
                    cmpnsCalls = CmmsApi.getCallInfo(pushToken, userName);
                } else {
                    cmpnsCalls = CmsWrapper.getCallInfo(context, pushToken, userName);
                }

                // A failure while copying results leaves cmpnsCallsDetails null, and a failure of
                // the API call itself is logged by the outer catch; either way null is returned.
                try {
                    // only publish the array once it is completely filled
                    CallDetails[] filledDetails = new CallDetails[cmpnsCalls.getCallInfo().size()];
                    for (int i = 0; i < filledDetails.length; i++) {
                        CallInfoDetails details = cmpnsCalls.getCallInfo().get(i);
                        filledDetails[i] = new CallDetails();
                        filledDetails[i].setCaller(details.getCaller());
                        filledDetails[i].setCallId(details.getCallId());
                        filledDetails[i].setGmtTime(details.getGmtTime());
                        filledDetails[i].setReplaces(details.getReplaces());

                    }
                    cmpnsCallsDetails = filledDetails;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Throwable t) {
                Log.e(TAG, "Cannot perform getConfiguration Cmpns API", t);
            }
            return cmpnsCallsDetails;
        } catch (Exception e) {
            Log.e(TAG, "Unable to properly logoff the service", e);
            return null;
        }
    }

    private static long convertGmtToLocalTime(long gmt) {
        Calendar myCalendar = Calendar.getInstance();
        return gmt + (myCalendar.get(myCalendar.ZONE_OFFSET) + myCalendar.get(myCalendar.DST_OFFSET));
    }

    public static String getFormatedTime(long timeSec) {
        // DateFormat.format reads the long as epoch milliseconds and renders a 24-hour clock hour
        // and minutes in the device's time zone.
        return (String) DateFormat.format("kk:mm", timeSec);
    }

    private static void handleBundle(FCMMessage bundle) {
        Log.d(TAG, "boundle not null");

        String callId = bundle.getString("callId");
        // Long.parseLong throws NumberFormatException if callTime_millis is missing or not
        // numeric; wrapping the value in a Date and reading getTime returns the same number.
        long dateMilli = (new Date((Long.parseLong(bundle.getString("callTime_millis"))))).getTime();
        String fromNum = bundle.getString("f");
        String replaces = bundle.getString("com.ixlator.cmpns.replaces.callid");

        AddressBookUtils.getContactsByPhoneNumber(fromNum);


        // The same millisecond value is passed for both time arguments of the CallEntry.
        CallsTable.getInstance().addCall(
                new CallEntry(fromNum, dateMilli, dateMilli, 3, callId, replaces));

        Log.e(TAG, "add missed call caller: " + fromNum);

    }
}
