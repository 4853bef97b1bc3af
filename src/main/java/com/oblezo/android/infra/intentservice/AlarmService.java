/*
 * Hands Intents to the JobIntentService framework under one fixed job id, and for each queued
 * Intent calls doExecute on the AlarmScheduledExecutorService instance without reading the Intent.
 */
package com.oblezo.android.infra.intentservice;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.oblezo.android.infra.AlarmScheduledExecutorService;

/**
 * Once executed we ask the AlarmScheduledExecutorService to execute its
 * pending tasks.
 */
public class AlarmService extends JobIntentService {

  static final int JOB_ID = 999;
	static final String TAG = "MVAlarmService";

	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, AlarmService.class, JOB_ID, work);
	}

	@Override
	public void onHandleWork(Intent intent) {
		AlarmScheduledExecutorService.getSelf().doExecute();
	}
}
