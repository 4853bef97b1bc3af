/*
 * Restarts the app at its splash screen through a one-shot alarm. setAlarm schedules an exact
 * wake-up broadcast one second ahead that targets this receiver, and onReceive then launches
 * SplashActivity.
 */
package com.oblezo.android.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.mvutil.Log;

public class RestartAlarm extends BroadcastReceiver {

    private static final String TAG = "RestartAlarm";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive RestartAlarm");
        Intent myIntent = new Intent(context, SplashActivity.class);
        // NEW_TASK is required because the activity is started from a receiver context, not from
        // an activity; CLEAR_TOP closes any activities stacked above an existing splash instance.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myIntent);             
    }
    
    public static void setAlarm() { 

        Context context = AndroidAdapter.getContext();
        
        Log.i(TAG, "set restart Alarm");    
        // get a reference to the alarm manager.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, RestartAlarm.class);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending restart, so
        // repeated calls leave a single alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pi);
    }
}
