/*
 * Catches an outgoing call request, takes the number from the intent's data URI, rebroadcasts it
 * under the com.android.intent.outgoingcall action, then closes itself. Before extraction it
 * resets the next-call-to-GSM preference to false. With the use_phone_parser flag on, it takes the
 * scheme-specific part and strips formatting characters; otherwise it uses the text after the
 * first colon as is. Any failure while reading the URI finishes the activity without broadcasting.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;

public class CallInterceptionActivity extends Activity {

	private static final String TAG = "CallInterceptionActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		Log.d(TAG, "call catched send to call reciver");

		Intent intent = new Intent();
		String phoneNumber = "";
		Prefs.setSPNextCallToGsm(false);

		if (PicoUtils.getStringBoolean(R.string.use_phone_parser)) {
			try {
				phoneNumber = getIntent().getData()
						.getSchemeSpecificPart();
				phoneNumber = cleanPhoneNumber(phoneNumber);
			} catch (Exception e) {
				Log.e("CallInterceptionActivity",
						"oops " + e);
				finish();
				return;
			}

		} else {
			try {
				// Takes the second colon-separated piece, so tel:555-1234 gives 555-1234 with the
				// dash kept. A URI with no colon throws ArrayIndexOutOfBoundsException and ends in
				// the catch.
				phoneNumber = getIntent().getData().toString().split(":")[1];
			} catch (Exception e) {
				Log.e("CallInterceptionActivity",
						"oops " + e);
				finish();
				return;
			}
		}

		Log.d("CallInterceptionActivity", "phoneNumber " + phoneNumber);

		intent.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);

		intent.setAction("com.android.intent.outgoingcall");

		sendBroadcast(intent);
		finish();
	}

	/**
	 * Removes every space, dash and round, curly and square bracket, one character type at a time,
	 * so "(555) 123-4567" becomes "5551234567". Other characters, such as + or dots, are kept.
	 */
	private String cleanPhoneNumber(String phoneNumber) {

		StringBuilder sb = new StringBuilder(phoneNumber);

		int index = 0;

		// get rid of the spaces
		while ((index = sb.indexOf(" ")) != -1) {
			sb = sb.deleteCharAt(index);
		}

		// get rid of the dashes
		while ((index = sb.indexOf("-")) != -1) {
			sb = sb.deleteCharAt(index);
		}

		while ((index = sb.indexOf("(")) != -1) {
			sb = sb.deleteCharAt(index);
		}

		while ((index = sb.indexOf(")")) != -1) {
			sb = sb.deleteCharAt(index);
		}

		while ((index = sb.indexOf("{")) != -1) {
			sb = sb.deleteCharAt(index);
		}

		while ((index = sb.indexOf("}")) != -1) {
			sb = sb.deleteCharAt(index);
		}

		while ((index = sb.indexOf("[")) != -1) {
			sb = sb.deleteCharAt(index);
		}

		while ((index = sb.indexOf("]")) != -1) {
			sb = sb.deleteCharAt(index);
		}

		return sb.toString();
	}
}
