/*
 * Lets the user connect or disconnect a Facebook account from a single button. A tap shows a
 * progress dialog and then either starts the Facebook read-permission login or asks SocialManager
 * to disconnect. A successful login hands its access token to SocialManager. Every outcome ends in
 * onResult: a cancel, an error, or SocialManager's own report through the SocialGuiListener
 * methods. onResult hides the dialog, relabels the button from the stored token and notifies the
 * static callback. The activity registers itself with SocialManager when created and unregisters
 * when destroyed.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.social.SocialGuiListener;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.mvutil.Log;

import java.util.Arrays;

/**
 * Signs in to Facebook and connects the account with the access token it gives, or disconnects
 * it. Opened from the login ("START_APP"), leaving it goes on to the main tabs. The screen that
 * opened it hears of a change through callback.
 */
public class FacebookActivity extends BaseToolbarActivity implements SocialGuiListener {

	private static final String TAG = "FacebookActivity";

	/**
	 * Receives res as the outcome gives it: false for a cancelled or failed login, otherwise the
	 * result SocialManager reported.
	 */
	public interface MVFacebookCallback {
		void onChange(boolean res);
	}

	/** Told when the connection state changed; set by the screen that opens this one. */
	public static MVFacebookCallback callback;

	private Button button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before the button exists, so SocialManager's connect or disconnect result
		// comes back to onConnectToSocial or onDisconnectToSocial here.
		SocialManager.getInstance().setLoginGuiListener(this);
		LoginManager.getInstance().registerCallback(CallbackManager.Factory.create(), new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult result) {
				SocialManager.getInstance().runConnectSocialNetwork(result.getAccessToken().getToken());
			}

			@Override
			public void onCancel() {
				onResult(false);
			}

			@Override
			public void onError(FacebookException error) {
				Log.e(TAG, "Facebook sign-in", error);
				onResult(false);
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		button = new Button(this);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgressDialog();
				// The stored token is read at tap time, so a connected account is disconnected and
				// a missing token starts a new login.
				if (isConnected()) {
					SocialManager.getInstance().runDisconnectSocialNetwork();
				} else {
					LoginManager.getInstance().logInWithReadPermissions(FacebookActivity.this, Arrays.asList("public_profile", "user_friends"));
				}
			}
		});
		layout.addView(button);
		setContentView(layout);
		updateButton();
	}

	/**
	 * Connected means a Facebook token is stored in Prefs2; the button label and the tap action
	 * both follow it.
	 */
	private boolean isConnected() {
		return Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN) != null;
	}

	private void updateButton() {
		button.setText(isConnected() ? R.string.facebook_logout : R.string.facebook_login);
	}

	@Override
	public void onConnectToSocial(boolean res, int errorCode) {
		Log.d(TAG, "onConnectToSocial " + res + " " + errorCode);
		onResult(res);
	}

	@Override
	public void onDisconnectToSocial(boolean res, int errorCode) {
		Log.d(TAG, "onDisconnectToSocial " + res + " " + errorCode);
		onResult(res);
	}

	/**
	 * Common end of every attempt; each outcome must reach it, or the progress dialog shown by the
	 * tap would stay up.
	 */
	private void onResult(boolean res) {
		hideProgressDialog();
		updateButton();
		if (callback != null) {
			callback.onChange(res);
		}
	}

	@Override
	public void finish() {
		// Only when the screen was opened with START_APP set does leaving it go on to the main
		// tabs.
		if (getIntent().getBooleanExtra("START_APP", false)) {
			PicoStartTab.startTabWithBundle(null, null);
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		SocialManager.getInstance().setLoginGuiListener(null);
		super.onDestroy();
	}
}
