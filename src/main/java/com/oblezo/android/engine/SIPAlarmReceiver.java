/*
 * Keeps a repeating SIP check alive with one exact wake-up alarm that onReceive reschedules on
 * each firing. start arms a fixed-interval alarm, setShortAlarm begins a walk through a list of
 * short intervals read from a string resource, setNetworkChangeAlarm arms a 15-second alarm, and
 * stop cancels the alarm and resets the intervals. All state is static: index marks the position
 * in the short cycle, and currentType holds the last requested alarm type. setAlarm uses
 * currentType to decide whether a new request may replace the pending alarm.
 */
package com.oblezo.android.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class SIPAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "SIPAlarmReceiver";
    
    private static List<Long> intervals = new ArrayList<Long>();//in seconds
    /**
     * -1 means the fixed interval is in use; 0 or more is the position in intervals during a short
     * cycle.
     */
    private static int index;//current index
    private static long fixedInterval;//in seconds
    /**
     * Milliseconds from System.currentTimeMillis, written on each firing and by start.
     */
    private static long lastAlarmTime;
    
    private enum Type {FIXED,SHORT_NEW,SHORT_CYCLE,NETWORK}
    /**
     * Null right after a firing, which setAlarm treats as nothing pending.
     */
    private static Type currentType;
    
    @Override
    public void onReceive(Context context, Intent intent) {

        lastAlarmTime = System.currentTimeMillis();
        // The alarm that fired is no longer pending.
        currentType = null;
        
        boolean relogin = false; //relogin is needed
        
        // A relogin is wanted only when the phone is unregistered while a network connection
        // exists.
        if (!MVPhoneCommands.isRegistered() && NetworkUtils.isConnectedToNetwork(AndroidAdapter.getContext()))
            relogin = true;

        boolean inVoipPush = Prefs.getPushModeCallState();
        boolean inCall = MVPhoneCommands.isActiveCall();

        Log.d(TAG, "relogin is needed " + relogin + ", in push " + 
                                        inVoipPush + ", in call " + inCall);
        if (relogin && !inVoipPush && !inCall) {
            //1. make relogin
            Log.d(TAG, "enqueueWork");
            context.stopService(new Intent(context, SIPIntentService.class));
            SIPIntentService.enqueueWork(context, intent);
        }
                                        
        long interval = fixedInterval;
        Type type = Type.FIXED;
            
        refreshIntervalList();
        
        // With intervals 5,10,30, setShortAlarm fires after 5 s at index 0. Here index then
        // becomes 1 (10 s), then 2 (30 s), then 3, which equals the size, so index returns to -1
        // and the fixed interval follows.
        if (index >= 0) {
            index++;
            if (index == intervals.size()) {
                index = -1;                
                interval = fixedInterval;
                type = Type.FIXED;
                currentType = Type.FIXED;
            } else {
                Log.d(TAG, "index "+index); 
                interval = intervals.get(index);
                type = Type.SHORT_CYCLE;
            }
        }            

        setAlarm(AndroidAdapter.getContext(), interval, type);            
    }
    
    public static void start() {

        // The gap is in milliseconds and fixedInterval still holds its value from before the
        // reload below. After stop, or on the first call, fixedInterval is 0, so any elapsed time
        // passes.
        if (System.currentTimeMillis() - lastAlarmTime <= fixedInterval)
            return;
        
        lastAlarmTime = System.currentTimeMillis();
        Log.d(TAG, "init alarm");

        refreshIntervalList();
        
        index = -1;
        // Long.parseLong throws NumberFormatException if the resource is not a plain integer.
        fixedInterval = Long.parseLong(AndroidAdapter.getContext().getString(R.string.sip_alarm_interval_seconds));
        Log.d(TAG, "fixed interval "+fixedInterval);
            
        setAlarm(AndroidAdapter.getContext(), fixedInterval, Type.FIXED);
    }
    
    public static void setShortAlarm() {
        refreshIntervalList();

        // An empty list schedules nothing and leaves any pending alarm as it is.
        if (!intervals.isEmpty()) {
            index = 0;
            setAlarm(AndroidAdapter.getContext(), intervals.get(index), Type.SHORT_NEW);
        }
    }

    private static void refreshIntervalList() {
        //2. create or refresh intervals list
        if (intervals.isEmpty()) {
            String [] strArray = AndroidAdapter.getContext().getString(R.string.sip_alarm_interval_short_intervals).split(",");
            
            intervals.clear();
            for (String s : strArray) {
                intervals.add(Long.parseLong(s));
            }
            
            Log.d(TAG, "short intervals "+intervals);
        }
    }
    
    public static void setNetworkChangeAlarm() {
        // Leaving the short cycle makes the next firing fall back to the fixed interval.
        index = -1;
        setAlarm(AndroidAdapter.getContext(), 15L, Type.NETWORK);
    }
    
    public static void stop() {
        cancleAlarm(AndroidAdapter.getContext());
    }
    
    private static void setAlarm(Context context, long intervalSeconds, Type setType) {
        
        // On this path currentType keeps its old value.
        if (intervalSeconds == 0 || LoginManager.getAppState() != LoginManager.AppLoginState.ACTIVE) {
            Log.d(TAG, "setAlarm failed:" + intervalSeconds +", " + LoginManager.getAppState());
            return;
        }

        // NETWORK always replaces. FIXED or nothing pending can be replaced by any type.
        // SHORT_CYCLE replaces anything except a pending NETWORK alarm, so SHORT_NEW and FIXED
        // requests cannot replace a pending short or network alarm.
        if (setType == Type.NETWORK ||
            currentType == null ||
            currentType == Type.FIXED ||
            (setType == Type.SHORT_CYCLE && currentType != Type.NETWORK)) {
        
            Log.i(TAG, "set Alarm. interval: " + intervalSeconds + " seconds. Type " + setType);
            
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            
            Intent i = new Intent(context, SIPAlarmReceiver.class);
            // The data URI becomes part of the intent's identity, and cancleAlarm builds the same
            // intent so its cancel matches this alarm.
            i.setData(Uri.parse(TAG));

            // FLAG_CANCEL_CURRENT with request code 0 drops the previous pending intent, so only
            // one alarm exists at a time.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
            am.setExact(AlarmManager.RTC_WAKEUP, 
                    System.currentTimeMillis() + (intervalSeconds * 1000), pi);
        }
        
        // This is set even when the branch above scheduled nothing, so it records the requested
        // type rather than the type of the pending alarm.
        currentType = setType;
    }

    private static void cancleAlarm(Context context) {
        
        Log.i(TAG, "cancle Alarm");
        
        // Zeroing fixedInterval lets the next start pass its time guard, and clearing intervals
        // forces a reload.
        fixedInterval = 0;
        intervals.clear();
        
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        Intent i = new Intent(context, SIPAlarmReceiver.class);        
        i.setData(Uri.parse(TAG));
        am.cancel(PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT));
    }

}
