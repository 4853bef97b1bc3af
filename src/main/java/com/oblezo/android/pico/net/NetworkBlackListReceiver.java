package com.oblezo.android.pico.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblezo.mvutil.Log;

/**
 * Fired by the alarm set when a network was blocked: its block time is over, so it is freed.
 */
public class NetworkBlackListReceiver extends BroadcastReceiver {

	private static final String TAG = "NetworkBlackListReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "block time over: " + intent.getData());
		WifiManagmentManager.getInstance().handleAlarmIntent(intent);
	}
}
