/*
 * Three buttons built in code. Stand-by and shutdown both clear the stored customer id and
 * username when remember-me is off. Stand-by then passes the negated remember-me flag to
 * closeApplication, while shutdown always passes true. Sign out hands over to SettingsExit.logout.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.settings.SettingsExit;

/**
 * The exit screen: stand-by (closes the screens; without remember-me the user must log in
 * again), shutdown (closes the application) or sign out (logs the user out).
 */
public class ExitActivity extends BaseToolbarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(button(R.string.exit_warning_standby_title, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Prefs.getRememberMe()) {
					Prefs.setCustomerId(null);
					Prefs.setUserName(null);
				}
				// With remember-me on this passes false; with it off it passes true, the same
				// value shutdown always passes.
				LogoutManager.closeApplication(!Prefs.getRememberMe());
			}
		}));
		layout.addView(button(R.string.exit_warning_shutdown_title, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Prefs.getRememberMe()) {
					Prefs.setCustomerId(null);
					Prefs.setUserName(null);
				}
				LogoutManager.closeApplication(true);
			}
		}));
		layout.addView(button(R.string.exit_warning_signout_title, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsExit.logout();
			}
		}));
		setContentView(layout);
	}

	/**
	 * One button with its text from the string resource and the given click listener.
	 */
	private Button button(int textId, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(textId);
		button.setOnClickListener(listener);
		return button;
	}
}
