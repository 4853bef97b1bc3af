/*
 * Starts the app once the permission check is done. With microphone and phone permission already
 * held, it goes straight to startNextScreen. Otherwise it asks for both and moves on from the
 * answer to the last request, granted or not, so a denial never stops the start. startNextScreen
 * records this process as the main one and makes sure the GUI handler exists. It then picks the
 * tabs or the vendor login from LoginManager's app state, forwards the extras and finishes.
 */
package com.oblezo.android.pico;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.fragments.PicoStartTabFragment.TabItem;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.android.pico.permission.PermissionRequest;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.permission.PermissionManagerType;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. It asks for the permissions the phone cannot work without, then opens the main
 * tabs when the application is already logged in, or else the login screen of the vendor. The
 * tab to show ("first_activity_to_display") and a notification's message are handed on.
 */
public class SplashActivity extends BaseToolbarActivity {

	private static final String TAG = "SplashActivity";
	public static final String FIRST_ACTIVITY_TO_DISPLAY = "first_activity_to_display";

	/**
	 * The microphone and the phone state are needed for any call.
	 */
	public static boolean checkBasicPermissions() {
		// Both must be granted; if either is missing, onCreate takes the request path.
		return PermissionManager.getInstance().checkPermission(PermissionManagerType.MICROPHONE)
				&& PermissionManager.getInstance().checkPermission(PermissionManagerType.PHONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		// Off only while the splash layout is set, so the toggle affects just this setContentView
		// call.
		showTitleBar = false;
		setContentView(R.layout.splash);
		showTitleBar = true;

		if (checkBasicPermissions()) {
			startNextScreen();
			return;
		}

		// Paired with PHONE, this is the only request that moves on, and it does so on grant and
		// denial alike.
		PermissionRequest last = new PermissionRequest() {
			@Override
			public void granted(boolean lastRequest) {
				if (lastRequest) {
					startNextScreen();
				}
			}

			@Override
			public void revoked(boolean lastRequest) {
				if (lastRequest) {
					startNextScreen();
				}
			}
		};
		// Paired with MICROPHONE; its answer is reported but never acted on.
		PermissionRequest none = new PermissionRequest() {
			@Override
			public void granted(boolean lastRequest) {
			}

			@Override
			public void revoked(boolean lastRequest) {
			}
		};
		List<PermissionManagerType> types = new ArrayList<PermissionManagerType>();
		types.add(PermissionManagerType.MICROPHONE);
		types.add(PermissionManagerType.PHONE);
		// Kept in the same order as types: request i answers permission i.
		List<PermissionRequest> requests = new ArrayList<PermissionRequest>();
		requests.add(none);
		requests.add(last);
		PermissionManager.getInstance().requestPermission(this, types, requests);
	}

	/**
	 * Reports each answer to the request PermissionManager kept for it, the last one with
	 * lastRequest set.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != PermissionManager.REQUEST_CODE_ASK_PERMISSIONS) {
			return;
		}
		List<PermissionRequest> requests = PermissionManager.getInstance().getPermissionRequestList();
		// With no stored requests there is nothing to report, so the app starts at once.
		if (requests == null || requests.isEmpty()) {
			startNextScreen();
			return;
		}
		for (int i = 0; i < requests.size(); i++) {
			boolean lastRequest = i == requests.size() - 1;
			// An index past grantResults counts as revoked. For example, results [GRANTED, DENIED]
			// call none.granted(false) and then last.revoked(true), which starts the next screen.
			// An empty array makes both revoked and still reaches startNextScreen.
			if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				requests.get(i).granted(lastRequest);
			} else {
				requests.get(i).revoked(lastRequest);
			}
		}
	}

	private void startNextScreen() {
		// Stops a second call, made after this activity already finished, from opening another
		// screen.
		if (isFinishing()) {
			return;
		}
		// this is the main process; its phone, data and contacts listeners are set once
		Prefs.setMainProcessId(android.os.Process.myPid());
		if (PhApp.getGuiHandler() == null) {
			PhApp.setGuiHandler();
		}
		Intent intent;
		// Only an ACTIVE app state skips the login; the tab item may be null and is handed to
		// getIntentForTabItem as is.
		if (LoginManager.getAppState() == LoginManager.AppLoginState.ACTIVE) {
			TabItem tabItem = (TabItem) getIntent().getSerializableExtra(FIRST_ACTIVITY_TO_DISPLAY);
			Log.d(TAG, "logged in, open the main tabs: " + tabItem);
			intent = PicoStartTab.getIntentForTabItem(tabItem, null);
		} else {
			Class<?> loginActivity = LoginClassification.getLoginActivity();
			Log.d(TAG, "open the login: " + loginActivity.getSimpleName());
			intent = new Intent(this, loginActivity);
			// Passed on only when present, so the login receives the requested tab.
			if (getIntent().hasExtra(FIRST_ACTIVITY_TO_DISPLAY)) {
				intent.putExtra(FIRST_ACTIVITY_TO_DISPLAY, getIntent().getSerializableExtra(FIRST_ACTIVITY_TO_DISPLAY));
			}
		}
		String message = getIntent().getStringExtra(NotificationUtils.NOTIFICATION_MESSAGE);
		if (message != null) {
			intent.putExtra(NotificationUtils.NOTIFICATION_MESSAGE, message);
		}
		startActivity(intent);
		// Finished so that Back from the next screen does not return to the splash.
		finish();
	}
}
