/*
 * Reference-counts three wake locks so that nested acquire and release calls share one platform
 * lock each. Each counted lock is created and acquired on the first acquire and released when its
 * counter drops to zero, with the static state guarded by the class monitor. The Dim variants
 * change screen brightness and the screen-off timeout only on the first acquire and undo them only
 * on the last release, posting that work to a caller-given Handler. A proximity lock is kept
 * separately, without a counter.
 */
package com.oblezo.android.infra;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * Class manages the wake locks and screen settings of the device
 */
public class LockManager {

  /**
   * Number of holders of programRunningLock; meaningful only while the lock is non-null.
   */
  private static int programRunningCounter;
  private static PowerManager.WakeLock programRunningLock;

  /**
   * @return true if this is the only active lock
   */
  public static synchronized boolean acquireProgramRunningLock() {
    String TAG = "LockManager";
    // Two acquires give counter 2 and one held lock. Two releases bring the counter back to 0 and
    // free the lock, and the second release returns true.
    if (programRunningLock == null) {
      PowerManager pm =
          (PowerManager) AndroidAdapter.getContext().getSystemService(Context.POWER_SERVICE);
      programRunningLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "programRunningLock");
      programRunningLock.acquire();
      programRunningCounter = 1;
    } else {
      programRunningCounter++;
    }
    Log.d(TAG, "acquire program-running (" + programRunningCounter + ")");
    return programRunningCounter == 1;
  }

  /**
   * @return true if this is the last lock
   */
  public static synchronized boolean releaseProgramRunningLock() {
    String TAG = "LockManager";
    // A release with no prior acquire does nothing and returns false.
    if (programRunningLock == null) {
      return false;
    }
    programRunningCounter--;
    Log.d(TAG, "release program-running-lock (" + programRunningCounter + ")");
    // Testing <= 0 rather than == 0 lets releaseAllLocks zero the counter first and still free the
    // lock here.
    if (programRunningCounter <= 0) {
      programRunningLock.release();
      programRunningLock = null;
      programRunningCounter = 0;
      return true;
    }
    return false;
  }

  private static int wakeupTimerCounter;
  private static PowerManager.WakeLock wakeupTimerLock;

  /**
   * @return true if this is the only active lock
   */
  public static synchronized boolean acquireWakeupTimerLock() {
    String TAG = "LockManager";
    if (wakeupTimerLock == null) {
      PowerManager pm =
          (PowerManager) AndroidAdapter.getContext().getSystemService(Context.POWER_SERVICE);
      wakeupTimerLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeupTimerLock");
      wakeupTimerLock.acquire();
      wakeupTimerCounter = 1;
    } else {
      wakeupTimerCounter++;
    }
    Log.d(TAG, "acquire wakeup-timer-lock (" + wakeupTimerCounter + ")");
    return wakeupTimerCounter == 1;
  }

  /**
   * @return true if a lock was held
   */
  public static synchronized boolean releaseWakeupTimerLock() {
    String TAG = "LockManager";
    if (wakeupTimerLock == null) {
      return false;
    }
    wakeupTimerCounter--;
    Log.d(TAG, "release wakeup-timer-lock (" + wakeupTimerCounter + ")");
    if (wakeupTimerCounter <= 0) {
      wakeupTimerLock.release();
      wakeupTimerLock = null;
      wakeupTimerCounter = 0;
      return true;
    }
    return true;
  }

  private static int activeCallCounter;
  private static PowerManager.WakeLock activeCallLock;

  /**
   * @return true if this is the only active lock
   */
  @SuppressWarnings("deprecation")
  public static synchronized boolean acquireActiveCallLockEx(boolean pFullLock) {
    String TAG = "LockManager";
    if (activeCallLock == null) {
      PowerManager pm =
          (PowerManager) AndroidAdapter.getContext().getSystemService(Context.POWER_SERVICE);
      int mask;
      // The mask is chosen only when the lock is created. A later call with a different pFullLock
      // just raises the counter and keeps the existing kind of lock.
      if (pFullLock) {
          // build lock that holds the screen on
          mask = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
              | PowerManager.ON_AFTER_RELEASE;
      } else {
          mask = PowerManager.PARTIAL_WAKE_LOCK;
      }
      activeCallLock = pm.newWakeLock(mask, "activeCallLock");
      activeCallLock.acquire();
      activeCallCounter = 1;
    } else {
      activeCallCounter++;
    }
    Log.d(TAG, "acquire active-call-lock (" + activeCallCounter + ")");
    return activeCallCounter == 1;
  }

  /**
   * @return true if this is the last lock
   */
  public static synchronized boolean releaseActiveCallLockEx() {
    String TAG = "LockManager";
    if (activeCallLock == null) {
      return false;
    }
    activeCallCounter--;
    Log.d(TAG, "release active-call-lock (" + activeCallCounter + ")");
    if (activeCallCounter <= 0) {
      activeCallLock.release();
      activeCallLock = null;
      activeCallCounter = 0;
      return true;
    }
    return false;
  }

  /**
   * Zeroing the counters first makes each release below drop to -1 and free its lock at once,
   * whatever the nesting depth. The active-call release also re-enables the keyguard.
   */
  public static synchronized void releaseAllLocks() {
    programRunningCounter = 0;
    activeCallCounter = 0;
    wakeupTimerCounter = 0;
    releaseProgramRunningLock();
    releaseActiveCallLock();
    releaseWakeupTimerLock();
    AndroidAdapter.releaseWifiLock();
  }

  /**
   * Takes a full screen-on lock and disables the keyguard; releaseActiveCallLock undoes both.
   */
  public static synchronized void acquireActiveCallLock() {
    acquireActiveCallLockEx(true);
    GUIUtils.disableKeyguard(AndroidAdapter.getContext());
  }

  public static synchronized void releaseActiveCallLock() {
    releaseActiveCallLockEx();
    GUIUtils.enableKeyguard(AndroidAdapter.getContext());
  }

  public static Window currentWindow;
  public static float currentScreenBrightness;
  public static final String SP_KEY = "SP_KEY";

  public static synchronized void acquireActiveCallLockDim(final Activity activity, Handler handler,
      boolean pScreenDim, boolean pScreenTimeOut) {
    // The screen is changed only when this call created the lock, so nested acquires do not
    // overwrite the saved brightness or timeout.
    if (acquireActiveCallLockEx(false)) {
      if (pScreenDim) {
        setScreenDimming(activity, handler);
      }
      if (pScreenTimeOut) {
        setScreenTimeOut(handler);
      }
    }
  }

  public static synchronized void setScreenDimming(final Activity activity, Handler handler) {
    // The window change runs on the handler's thread. The previous brightness is kept in static
    // fields for releaseScreenDimming.
    handler.post(new Runnable() {
      @Override
      public void run() {
        String TAG = "LockManager";
        currentWindow = activity.getWindow();

        WindowManager.LayoutParams lp = currentWindow.getAttributes();
        currentScreenBrightness = lp.screenBrightness;
        Log.i(TAG, "Current brightness is " + currentScreenBrightness);

        lp.screenBrightness = 0.1f;
        currentWindow.setAttributes(lp);
        Log.i(TAG, "Set brightness to 10%");
      }
    });
  }

  private final static String SCREEN_TIME_OUT = "screen_time_out";

  public static synchronized void setScreenTimeOut(Handler handler) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        String TAG = "LockManager";
        try {
          // read the current screen off timeout
          int stayOnWhilePluggedIn =
              Settings.System.getInt(AndroidAdapter.getContext().getContentResolver(),
                  Settings.System.SCREEN_OFF_TIMEOUT);
          // A timeout already at 0 is left alone and the stored value is not overwritten, so a
          // later restore uses what was saved before. Otherwise the old value is saved before 0 is
          // written, so releaseScreenTimeOut can put it back.
          if (stayOnWhilePluggedIn == 0) {
            return;
          }
          // store screen off timeout in shared preference
          setScreenTimeOutSharedPreferences(stayOnWhilePluggedIn);
          Log.i(TAG, "Current SCREEN_OFF_TIMEOUT is " + stayOnWhilePluggedIn);

          Settings.System.putInt(AndroidAdapter.getContext().getContentResolver(),
              Settings.System.SCREEN_OFF_TIMEOUT, 0);
          Log.i(TAG, "Set SCREEN_OFF_TIMEOUT to 0");
        } catch (Exception e) {
          Log.e(TAG, "Oops", e);
        }
      }
    });
  }

  public static synchronized void releaseActiveCallLockDim(Handler handler, boolean pScreenDim,
      boolean pScreenTimeOut) {
    // The screen is restored only when the last holder releases the lock.
    if (releaseActiveCallLockEx()) {
      if (pScreenDim) {
        releaseScreenDimming(handler);
      }
      if (pScreenTimeOut) {
        releaseScreenTimeOut(handler);
      }
    }
  }

  public static synchronized void releaseScreenDimming(Handler handler) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        String TAG = "LockManager";
        // Relies on setScreenDimming having run first to set currentWindow and
        // currentScreenBrightness.
        WindowManager.LayoutParams lp = currentWindow.getAttributes();
        lp.screenBrightness = currentScreenBrightness;
        try {
          Log.i(TAG, "Set brightness back to " + currentScreenBrightness);
          currentWindow.setAttributes(lp);
        } catch (Exception e) {
          Log.e(TAG, "Oops", e);
        }
      }
    });
  }

  public static synchronized void releaseScreenTimeOut(Handler handler) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        String TAG = "LockManager";
        try {
          // Falls back to 60 when no timeout was ever saved.
          int screenOffTimeOut = getScreenTimeOutSharedPreferences();
          Log.i(TAG, "Set SCREEN_OFF_TIMEOUT back to " + screenOffTimeOut);
          Settings.System.putInt(AndroidAdapter.getContext().getContentResolver(),
              Settings.System.SCREEN_OFF_TIMEOUT, screenOffTimeOut);
        } catch (Exception e) {
          Log.e(TAG, "Oops", e);
        }
      }
    });
  }

  @SuppressWarnings("deprecation")
  public static int getScreenTimeOutSharedPreferences() {
    SharedPreferences pref =
        AndroidAdapter.getContext().getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
    return pref.getInt(SCREEN_TIME_OUT, 60);

  }

  @SuppressWarnings("deprecation")
  public static void setScreenTimeOutSharedPreferences(int pValue) {
    SharedPreferences pref =
        AndroidAdapter.getContext().getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putInt(SCREEN_TIME_OUT, pValue);
    // commit writes synchronously, so the value is stored before the caller goes on to overwrite
    // the setting.
    editor.commit();
  }

  public static final int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;
  private static PowerManager.WakeLock proximityWakeLock = null;

  public static void acquireProximitySensorScreenLock() {
    String TAG = "LockManager";
    Log.d(TAG, "acquireProximitySensorScreenLock");
    if (proximityWakeLock == null) {
      Log.d(TAG, "proximityWakeLock == null, create new lock");
      PowerManager powerManager =
          (PowerManager) AndroidAdapter.getContext().getSystemService(Context.POWER_SERVICE);
      proximityWakeLock =
          powerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, "SpeakerProximity");
    }
    // Not counted: repeated acquires while the lock is held do nothing, and one release frees it.
    if (!proximityWakeLock.isHeld()) {
      Log.d(TAG, "acquire proximity lock");
      proximityWakeLock.acquire();
    } else {
      Log.d(TAG, "do not acquire proximity lock, it is held already");
    }
  }

  public static void releaseProximitySensorScreenLock() {
    String TAG = "LockManager";
    Log.d(TAG, "releaseProximitySensorScreenLock");
    // The lock object is kept after release and reused by the next acquire.
    if (proximityWakeLock != null) {
      if (proximityWakeLock.isHeld()) {
        Log.d(TAG, "release proximity lock");
        proximityWakeLock.release();
      }
    }
  }
}
