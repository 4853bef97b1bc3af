package com.oblezo.android.pico;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.social.SocialGuiListener;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.mvutil.Log;

/**
 * Connects the account to Facebook with the stored access token, or disconnects it. Opened from
 * the login ("START_APP"), leaving it goes on to the main tabs. The screen that opened it hears of
 * a change through callback.
 */
public class FacebookActivity extends BaseToolbarActivity implements SocialGuiListener {

	private static final String TAG = "FacebookActivity";

	public interface MVFacebookCallback {
		void onChange(boolean res);
	}

	/** Told when the connection state changed; set by the screen that opens this one. */
	public static MVFacebookCallback callback;

	private Button button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SocialManager.getInstance().setLoginGuiListener(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		button = new Button(this);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgressDialog();
				if (isConnected()) {
					SocialManager.getInstance().runDisconnectSocialNetwork();
				} else {
					SocialManager.getInstance().runConnectSocialNetwork(Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN));
				}
			}
		});
		layout.addView(button);
		setContentView(layout);
		updateButton();
	}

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

	private void onResult(boolean res) {
		hideProgressDialog();
		updateButton();
		if (callback != null) {
			callback.onChange(res);
		}
	}

	@Override
	public void finish() {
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
