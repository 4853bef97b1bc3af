/*
 * Schedules a repeating wake-up alarm that broadcasts to CmmsKeepAliveAlarm, which starts each
 * keep-alive check. The first object constructed becomes the shared instance, and later
 * constructors write their period and callback into that instance. The intent service reads those
 * values back through getInstance(). startTimer() cancels any existing alarm before setting a new
 * one, so repeated calls leave a single alarm.
 */
package com.oblezo.android.pico.cmms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;

import com.ixlator.android.cmmsclient.data.KeepAliveResponse;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;

public class CmmsKeepAlive {

	public static final String TAG = "CmmsKeepAlive";

	private static CmmsKeepAlive instance;

	public KeepAliveResult keepAliveResult;
	public int keepAlivePeriod;
	/**
	 * Seconds to wait before the single retry; the intent service replaces it with the server
	 * attribute when that attribute is not -1.
	 */
	public int cmmsKeepAliveResubmitInterval = 5;

	public interface KeepAliveResult {
		// called by CmmsKeepAliveIntentService.onHandleWork()
		void onKeepAliveResult(KeepAliveResponse keepAliveResult);
	}

	public static synchronized CmmsKeepAlive getInstance() {
		return instance;
	}

	/**
	 * Only the first object becomes the instance; on later calls this new object's own fields stay
	 * unset.
	 */
	public CmmsKeepAlive(int keepAlivePeriod, KeepAliveResult keepAliveResult) {
		if (instance == null) {
			instance = this;
		}

		instance.keepAlivePeriod = keepAlivePeriod;
		instance.keepAliveResult = keepAliveResult;
	}

	public void startTimer() {
		cancleAlarm();
		// keepAlivePeriod is in minutes: a period of 3 gives 180 seconds, so the alarm fires every
		// 180000 ms.
		int interval = keepAlivePeriod * 60;
		setAlarm(interval);
	}

	/**
	 * @param interval - interval connection check in seconds
	 */
	public void setAlarm(long interval) {
		Log.i(TAG, "set Alarm. interval: " + interval + " seconds.");
		Context context = AndroidAdapter.getContext();
		long alarmMilliseconds = interval * DateUtils.SECOND_IN_MILLIS;
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, CmmsKeepAliveAlarm.class);
		// The fixed data Uri, the same target class and request code 0 make this intent match the
		// one built in cancleAlarm, so cancelling finds this alarm.
		intent.setData(Uri.parse(TAG));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// The first broadcast comes one interval from now, and later ones repeat at that same
		// interval.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmMilliseconds, alarmMilliseconds, pendingIntent);
	}

	/**
	 * Cancels alarm to launch connection check service.
	 */
	public void cancleAlarm() {
		Context context = AndroidAdapter.getContext();
		Log.i(TAG, "cancle Alarm");
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, CmmsKeepAliveAlarm.class);
		intent.setData(Uri.parse(TAG));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.cancel(pendingIntent);
	}
}
