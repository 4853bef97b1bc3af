/*
 * Counts started activities through the lifecycle callbacks and notifies listeners only on the
 * edge transitions. get creates the single instance lazily and registers it once, so a listener
 * added later hears about changes from then on. Only start and stop events change the count.
 */
package com.ixlator.android.media;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the audio layer when the application's activities come to the foreground or all go to
 * the background. One instance per process, registered on the Application for activity lifecycle
 * events; a change is reported when the count of started activities goes from 0 to 1 or from 1
 * to 0.
 */
class ForegroundDetectAC implements Application.ActivityLifecycleCallbacks
{
	/**
	 * Receives foreground and background changes.
	 */
	interface Listener
	{
		void onBecameForeground();
		void onBecameBackground();
	}

	/**
	 * Created by get under the class lock, so two threads cannot register two instances.
	 */
	private static ForegroundDetectAC instance;

	/**
	 * Copy-on-write, so a listener may add or remove listeners while being notified.
	 */
	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	/**
	 * Changed only from lifecycle callbacks. For example, A started, B started, then A stopped
	 * leaves 1, so no background event fires.
	 */
	private int startedActivities = 0;

	/**
	 * Returns the process instance, registering it with the context's Application on first use.
	 */
	static synchronized ForegroundDetectAC get(Context context)
	{
		if (instance == null)
		{
			instance = new ForegroundDetectAC();
			((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(instance);
		}
		return instance;
	}

	void addListener(Listener listener)
	{
		listeners.add(listener);
	}

	void removeListener(Listener listener)
	{
		listeners.remove(listener);
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
		if (++startedActivities == 1)
		{
			for (Listener listener : listeners)
				listener.onBecameForeground();
		}
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
		// The guard keeps the count from going negative when a stop arrives for an activity
		// started before registration.
		if (startedActivities > 0 && --startedActivities == 0)
		{
			for (Listener listener : listeners)
				listener.onBecameBackground();
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

	@Override
	public void onActivityResumed(Activity activity) {}

	@Override
	public void onActivityPaused(Activity activity) {}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

	@Override
	public void onActivityDestroyed(Activity activity) {}
}
