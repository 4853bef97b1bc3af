package com.oblezo.android.pico.logout;

import android.app.Activity;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.SIPAlarmReceiver;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.BaseActionBarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.intentservice.CallForegroundService;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;

/**
 * Closes the application. Stand-by only closes the screens and leaves the phone engine running;
 * shutdown also stops the engine's alarms and services, unregisters from SIP (unless the
 * registration is static) and ends the process, or restarts the application.
 */
public class LogoutManager {

	private static final String TAG = "LogoutManager";

	/**
	 * How long, in milliseconds, the SIP unregister may take before the application closes anyway;
	 * the CMS attribute overrides it when set.
	 */
	public static int sipUnregisterTimeout = 3000;

	public static void closeApplication() {
		closeApplication(true);
	}

	public static void closeApplication(boolean shutdown) {
		closeApplication(shutdown, true);
	}

	public static void closeApplication(boolean shutdown, boolean killProcess) {
		closeApplication(shutdown, killProcess, false, shutdown, false, false);
	}

	/**
	 * @param shutdown           stop the engine as well, not only the screens
	 * @param killProcess        end the process once closed
	 * @param staticRegistration the registrar holds a static binding, so no unregister is sent
	 * @param unregister         unregister from SIP before closing
	 * @param silentRestart      a restart logs in again without showing the login
	 * @param restart            start the application again once closed
	 */
	public static void closeApplication(boolean shutdown, final boolean killProcess, boolean staticRegistration,
			boolean unregister, final boolean silentRestart, final boolean restart) {
		Log.d(TAG, "closeApplication shutdown: " + shutdown + " kill: " + killProcess + " restart: " + restart);
		killAllActivities();
		if (!shutdown) {
			return;
		}

		Prefs.setAppOpen(false);
		LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);
		SIPAlarmReceiver.stop();
		CallForegroundService.stopService(AndroidAdapter.getContext());
		NotificationUtils.getInstance().clearAll();

		Runnable afterUnregister = new Runnable() {
			@Override
			public void run() {
				if (restart) {
					PicoUtils.restartApplication(false, silentRestart);
				} else if (killProcess) {
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		};

		if (unregister && !staticRegistration) {
			// The callback is set before logout() so that a fast unregister cannot be missed.
			MVPhoneCommands.setLogoutCallback(sipUnregisterTimeout, afterUnregister);
			MVPhoneCommands.logout();
		} else {
			afterUnregister.run();
		}
	}

	/**
	 * After boot the application was not meant to run: nothing is shown yet, so only the process
	 * ends.
	 */
	public static void closeApplicationFromBoot() {
		Log.d(TAG, "closeApplicationFromBoot");
		Prefs.setAppOpen(false);
		SIPAlarmReceiver.stop();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Finishes every screen of the application that is still alive, except those that asked to
	 * stay open (closeActivity false).
	 */
	public static void killAllActivities() {
		for (Activity activity : BaseActionBarActivity.getLiveActivities()) {
			if (activity instanceof BaseActionBarActivity && !((BaseActionBarActivity) activity).closeActivity) {
				continue;
			}
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
