/*
 * Handles an outgoing call request like CallInterceptionActivity, but always parses the number and
 * marks the broadcast with remote.call set to true. The number is the data URI's scheme-specific
 * part with formatting characters removed, sent as EXTRA_PHONE_NUMBER under the
 * com.android.intent.outgoingcall action, after which the activity finishes. Unlike that activity
 * it logs through android.util.Log and leaves the GSM preference unchanged.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class CallVideoInterceptionActivity extends Activity {

	private static final String TAG = "CallInterceptionActivity2";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		Log.d(TAG, "call catched send to call reciver");

		Intent intent = new Intent();

		String phoneNumber = "";
		try {
            phoneNumber = getIntent().getData()
                    .getSchemeSpecificPart();
            phoneNumber = cleanPhoneNumber(phoneNumber);
        } catch (Exception e) {
            Log.e(TAG, "oops " + e);
            finish();
            return;
        }

		intent.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);
		// Marks the broadcast as coming from this path; CallInterceptionActivity sends the same
		// action without this extra.
		intent.putExtra("remote.call", true);

		intent.setAction("com.android.intent.outgoingcall");

		sendBroadcast(intent);
		finish();
	}

	/**
	 * Same stripping as in CallInterceptionActivity: spaces, dashes and all bracket kinds are
	 * deleted, so "[555] 123" becomes "555123".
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
