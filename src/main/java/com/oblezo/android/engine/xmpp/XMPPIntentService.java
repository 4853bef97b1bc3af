/*
 * Job service for alarm-triggered XMPP work: the string form of the intent's data URI selects
 * either sending a keep-alive or reopening the connection, and any other value is only logged.
 */
package com.oblezo.android.engine.xmpp;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.util.Log;

public class XMPPIntentService extends JobIntentService {

	static final String TAG = "XMPPIntentService";
	/**
	 * Fixed job ID under which JobIntentService queues this service's work; every enqueue for this
	 * class must use the same value.
	 */
	static final int JOB_ID = 1301;

	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, XMPPIntentService.class, JOB_ID, work);
	}

	@Override
	public void onHandleWork(Intent intent) {

		// The intent must carry a data URI whose string form is exactly the action name; a null
		// URI throws here.
		String action = intent.getData().toString();
		Log.d(TAG, action);
		if (action.equals("XMPPAlarmKeepAlive")) {
			XMPPAdapter.getInstance().sendKeepAlive();
		} else if (action.equals("XMPPAlarmFailover")) {
			XMPPAdapter.getInstance().reopenConnection();
		}

	}

}
