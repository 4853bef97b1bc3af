/*
 * Asks for the password and checks it against the CMS in the background, using the stored username
 * and domain. On success it opens the embedded browser in help settings mode and closes itself. An
 * empty field or a missing stored username fails at once, with no server call. That case and a
 * refused check both show the same wrong-credentials alert.
 */
package com.oblezo.android.pico;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.manager.CmsWrapper;

/**
 * Before the account management page opens, the user confirms the password; the CMS checks it.
 */
public class AuthenticateUserActivity extends BaseToolbarActivity {

	private EditText passwordEt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		passwordEt = new EditText(this);
		passwordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordEt.setHint(R.string.generic_login_password_hint);
		Button ok = new Button(this);
		ok.setText(R.string.ok_button);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = passwordEt.getText().toString();
				// An empty password and a missing username count as wrong credentials, so the user
				// never sees a different message.
				if (password.equals("") || Prefs.getUsername() == null) {
					wrongPassword();
					return;
				}
				// The dialog stays up until onPostExecute hides it, which it does in both
				// outcomes.
				showProgressDialog();
				new AuthenticateTask(Prefs.getUsername(), password).execute();
			}
		});
		layout.addView(passwordEt);
		layout.addView(ok);
		setContentView(layout);
	}

	private void wrongPassword() {
		GUIUtils.createAlertDialog(this, getString(R.string.wrong_credentials_title),
				getString(R.string.wrong_credentials_message), null, getString(R.string.ok_button), null, null,
				getPopUpErrorIcon());
	}

	private class AuthenticateTask extends AsyncTask<Void, Void, Boolean> {
		private final String userName;
		private final String password;

		AuthenticateTask(String userName, String password) {
			this.userName = userName;
			this.password = password;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The username is lowercased before sending, e.g. "User1" goes as "user1". A null
			// wrapper counts as a failed check, the same as a false operation result.
			BAuthenticateResultWrapper arw = CmsWrapper.firstAuthenticate(userName.toLowerCase(), password, Prefs.getDomain());
			return arw != null && arw.isOperationResult();
		}

		@Override
		protected void onPostExecute(Boolean authenticated) {
			hideProgressDialog();
			if (authenticated) {
				Intent intent = new Intent(AuthenticateUserActivity.this, UPCEmbeddedBrowserActivity.class);
				intent.putExtra(UPCEmbeddedBrowserActivity.EMBEDDED_TYPE,
						UPCEmbeddedBrowserActivity.EmbeddedType.HELP_SETTINGS.toString());
				startActivity(intent);
				// finish removes this screen, so going back from the browser does not return to
				// the password prompt.
				finish();
			} else {
				wrongPassword();
			}
		}
	}
}
