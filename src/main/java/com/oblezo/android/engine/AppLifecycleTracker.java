/*
 * Counts the activities between onActivityStarted and onActivityStopped and recomputes foreground
 * from that count after each change; the other callbacks do nothing. It sees events only once it
 * is registered with the Application.
 */
package com.oblezo.android.engine;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether the app is in the foreground: it is while at least one of its activities is
 * started.
 */
public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {

	public static boolean foreground = false;

	private static int startedActivities = 0;

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedActivities++;
		foreground = startedActivities > 0;
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// This guard keeps the count from going below zero when a stop arrives without a matching
		// start, e.g. for an activity started before registration.
		if (startedActivities > 0) {
			startedActivities--;
		}
		foreground = startedActivities > 0;
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
