/*
 * Connects the platform alarm clock to the wake-up job queue in AlarmScheduledExecutorService.
 * setAlarm arms one exact wake-up broadcast aimed back at this receiver. onReceive passes the
 * firing either to AlarmService or straight to the queue's doExecute, depending on the flag given
 * to AndroidAdapter.init. cancel disarms the broadcast and empties the queue.
 */
package com.oblezo.android.infra;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.oblezo.android.infra.intentservice.AlarmService;
import com.oblezo.mvutil.Log;

public class AlarmReceiver extends BroadcastReceiver {
  static final String TAG = "MVAlarm";

  @Override
  public void onReceive(Context pContext, Intent pIntent) {
    Log.d(TAG, "Alarm event received");
    try {
      if (AndroidAdapter.useIntentService()) {
        Log.d(TAG, "Using intent service for handling alarm");
        AlarmService.enqueueWork(pContext, pIntent);
      } else {
        Log.d(TAG, "Using scheduler for handling alarm");
        AlarmScheduledExecutorService.getSelf().doExecute();
      }
    } catch (Exception e) {
      Log.e(TAG, "exception in alarm", e);
    }
  }

  protected static void setAlarm(long time) {
    Log.d(TAG, "Alarm set");
    Context pContext = AndroidAdapter.getContext();
    Intent intent = new Intent(pContext, AlarmReceiver.class);
    // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending broadcast, so at most
    // one alarm from this class is armed at a time.
    PendingIntent pendingIntent =
        PendingIntent.getBroadcast(pContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    AlarmManager alarmManager = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);
    // From KitKat on, plain set() may be deferred by the system, so setExact is used to fire on
    // time.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time,
          pendingIntent);
    } else {
      alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time,
          pendingIntent);
    }
  }

  public static void cancel() {
    Log.d(TAG, "Alarm canceled");
    Context pContext = AndroidAdapter.getContext();
    Intent intent = new Intent(pContext, AlarmReceiver.class);
    // An intent to the same receiver with request code 0 matches the one armed in setAlarm, which
    // lets AlarmManager.cancel find it.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(pContext, 0, intent, 0);
    AlarmManager alarmManager = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(pendingIntent);
    // Dropping the queued entries and the armed record means the next schedule call arms a fresh
    // alarm.
    AlarmScheduledExecutorService.getSelf().clearQueue();
  }
}
