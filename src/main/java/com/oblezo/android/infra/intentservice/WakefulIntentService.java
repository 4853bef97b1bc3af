package com.oblezo.android.infra.intentservice;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.oblezo.mvutil.Log;

/**
 * IntentService that releases a shared partial wake lock once its work is done.
 */
public abstract class WakefulIntentService extends IntentService {
	final private static String TAG = "MVWakefull";

	/**
	 * One lock is shared by all subclasses and instances, so acquires in one service are balanced
	 * by releases in any other.
	 */
	private static PowerManager.WakeLock lockStatic = null;

	public WakefulIntentService(String name) {
		super(name);
	}

	/**
	 * Acquires the shared partial wake lock.
	 * 
	 * @param context
	 */
	public static void acquireStaticLock(Context context) {
		Log.d(TAG, "acquire PARTIAL_WAKE_LOCK");
		// The lock is reference counted, so each acquire must be matched by exactly one
		// onHandleIntent release, or the device stays awake.
		getLock(context).acquire();
	}

	/**
	 * We use synchronized, so if someone does use several instances of background work there won't be any race condition
	 * 
	 * @param context
	 * @return
	 */
	synchronized private static PowerManager.WakeLock getLock(Context context) {
		// Lazy creation inside a synchronized method, so concurrent first callers cannot create
		// two separate locks.
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			// Reference counting lets several queued intents each hold the lock; it is freed only
			// when the count returns to zero.
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	/**
	 * Runs the work and releases the wake lock when it finishes.
	 */
	@Override
	final protected void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			try {
				// Release runs in finally so the lock drops even when doWakefulWork throws; a
				// release without a prior acquire throws and is only logged.
				getLock(this).release();
				Log.d(TAG, "release PARTIAL_WAKE_LOCK");
			} catch (Exception e) {
				// There is nothing more that we can do if it fails to release the lock
				Log.e(TAG, "Oops", e);
			}
		}
	}

	public abstract void doWakefulWork(Intent intent);
}
