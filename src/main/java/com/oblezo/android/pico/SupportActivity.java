/*
 * Lets the user send a support request: an optional contact email, a description of at least
 * MINIMUM_DESCRIPTION_CHARACTERS characters and, if the checkbox allows, account details. onCreate
 * picks the subject and sets up the layout and checkbox. The send button checks the input, puts
 * the getDeviceInfo report before the description, and hands both to
 * DebugInstructions.readAndSendLog before closing the screen. The recipient comes from the CMS
 * support email attribute, or from the support_email resource when that attribute is empty.
 */
package com.oblezo.android.pico;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.policy.DebugInstructions;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class SupportActivity extends BaseToolbarActivity {
	public static final String EMAIL_SUBJECT = "email_subject";
	public static final String REMOTE_EMAIL = "remote_email";
	static String TAG = "MVSupport";
	static final int MINIMUM_DESCRIPTION_CHARACTERS = 5;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String supportRemoteEmail = getIntent().getStringExtra(REMOTE_EMAIL);
		String CMSSupportEmail = CmsAttributeWrapper.getInstance().getString(
				CmsCmmsAttribute.CMS_SUPPORT_EMAIL);
		if ((supportRemoteEmail == null || supportRemoteEmail.equals(""))
				&& (CMSSupportEmail == null || CMSSupportEmail.equals(""))) {
			supportRemoteEmail = getString(R.string.support_email);
		}
		// A missing or empty EMAIL_SUBJECT extra falls back to the send_email_subject resource
		// string.
		String emailSubject = getIntent().getStringExtra(EMAIL_SUBJECT);
		if (emailSubject == null || emailSubject.equals("")) {
			emailSubject = AndroidAdapter.getContext().getString(R.string.send_email_subject);
		}

		setContentView(R.layout.support);

		TextView tv = (TextView) findViewById(R.id.TextView_header);
		// The layout's header text may hold key phrases, which replaceKeyPhrasesWithAppInfo fills
		// in before the text is shown.
		tv.setText(PicoUtils.replaceKeyPhrasesWithAppInfo(tv.getText().toString()));

		final Button button = (Button) findViewById(R.id.support_send_email);
		final EditText supportEmail = (EditText) findViewById(R.id.support_email);
		final EditText supportDescription = (EditText) findViewById(R.id.support_description);
		final CheckBox supportAddUserInfo = (CheckBox) findViewById(R.id.support_add_user_info_cb);

		setSendAccountInfoState(supportAddUserInfo);

		// emailSubject is reassigned above, so this final copy is the one the anonymous click
		// listener captures.
		final String subject = emailSubject;
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String providedSupportEmail = supportEmail.getText().toString();
				// The contact email is optional: an empty field passes, and only a non-empty value
				// that validateEmail rejects stops the send with a toast.
				if (!GeneralUtils.validateEmail(providedSupportEmail) && (!providedSupportEmail.equals(""))) {
					GUIUtils.createToast(SupportActivity.this, getString(R.string.label_support_invalid_email));
					return;
				}
				// With a minimum of 5, a description such as "help" (4 characters) is refused with
				// a toast, while "help!" is accepted.
				if (supportDescription.getText().toString().length() < MINIMUM_DESCRIPTION_CHARACTERS) {
					GUIUtils.createToast(SupportActivity.this,
							SupportActivity.this.getString(R.string.support_mandatory_description_error));
					return;
				}

				String info = getDeviceInfo(supportAddUserInfo.isChecked(), supportEmail.getText().toString());
				String body = info + supportDescription.getText().toString();

				// The CMS attribute is read again at click time; if it is null or empty, the
				// support_email resource becomes the recipient.
				String CMSSupportEmail = CmsAttributeWrapper.getInstance().getString(
						CmsCmmsAttribute.CMS_SUPPORT_EMAIL);
				String toEmail;
				if ((CMSSupportEmail == null || CMSSupportEmail.equals(""))) {
					toEmail = getString(R.string.support_email);
				} else {
					toEmail = CMSSupportEmail;
				}
				DebugInstructions.getInstance().readAndSendLog(toEmail, body, subject);
				finish();
			}
		});
	}

	/**
	 * The support_always_send_acount_info resource sets the checkbox: "1" forces it on and "2"
	 * forces it off. Both hide the user-info row with INVISIBLE, so its space stays in the layout.
	 * Any other value leaves the checkbox as the layout defines it and visible.
	 */
	private void setSendAccountInfoState(Checkable supportAddUserInfoCheck) {
		LinearLayout usertInfo = (LinearLayout) findViewById(R.id.LinearLayout_user_info);
		String cmsProperty = getString(R.string.support_always_send_acount_info);
		if ("1".equals(cmsProperty)) {
			supportAddUserInfoCheck.setChecked(true);
			usertInfo.setVisibility(android.view.View.INVISIBLE);
		} else if ("2".equals(cmsProperty)) {
			supportAddUserInfoCheck.setChecked(false);
			usertInfo.setVisibility(android.view.View.INVISIBLE);
		}
	}

	/**
	 * Builds a plain-text report with one "Label: value" per line. The contact line appears only
	 * for a non-empty email, the customer id only when Prefs returns one, and the SIP parameters
	 * only when withAccountInfo is true.
	 */
	private String getDeviceInfo(boolean withAccountInfo, String email) {
		StringBuilder sb = new StringBuilder();
		if (!email.equals("")) {
			sb.append("Email for Contact: ").append(email).append("\n");
		}
		String buildNumber = getString(R.string.BUILD_NUMBER_RES);
		if ((buildNumber == null) || (buildNumber.equals(""))) {
			buildNumber = "";
		}
		if ((buildNumber == null) || (buildNumber.equals(""))) {
			buildNumber = "";
		}
		// A version name V and build number B give "Application Version: V Build: B"; an empty
		// build number leaves nothing after "Build: ".
		sb.append("Platform: Android").append("\n").append("OS: ").append(Build.VERSION.RELEASE).append("\n")
				.append("SDK: ").append(Build.VERSION.SDK_INT).append("\n").append("Application Version: ")
				.append(DeviceUtils.getVersionName(this) + " Build: " + buildNumber).append("\n");

		String customerId = Prefs.getCustomerId();
		if (customerId != null) {
			sb.append("Customer Id: ").append(customerId).append("\n");
		}
		// The Tags line has no newline of its own; the newlines appended below end it.
		sb.append("Brand: ").append(Build.BRAND).append("\n").append("Model: ").append(Build.MODEL).append("\n")
				.append("Device Build: ").append(Build.DISPLAY).append("\n").append("Device Resolution: ")
				.append(DeviceUtils.getDeviceResolution(this)).append("\n").append("Screen Resolution: ")
				.append(DeviceUtils.getScreenResolution(this)).append("\n").append("Kernel version: ")
				.append(DeviceUtils.getKernelVersion()).append("\n").append("Architecture: ")
				.append(DeviceUtils.getArchitecture()).append("\n").append("Network: ")
				.append(DeviceUtils.getNetwork(this)).append("\n").append("Carrier: ")
				.append(DeviceUtils.getCarrierName(this)).append("\n").append("Rooted: ")
				.append(DeviceUtils.isDeviceRooted()).append("\n").append("Tags: ").append(Build.TAGS);

		// If getSipParams returns null, sp.toString() throws, the catch logs it, and the account
		// section adds only its two newlines.
		SipParams sp = LoginManager.getSipParams();
		if (withAccountInfo) {
			sb.append("\n").append("\n");
			try {
				sb.append(sp.toString());
			} catch (Exception e) {
				// the sip params may be null
				Log.d(TAG, "the sip Params are null");
			}
		}
		// This trailing blank line separates the report from the description the caller appends.
		sb.append("\n").append("\n");

		return sb.toString();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle the back button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
