/*
 * Singleton that shares the app invite text, read from resources once when the instance is first
 * created, by starting an SMS or send intent for another app to handle. The no-argument overloads
 * pass null, which leaves the recipients unfilled.
 */
package com.oblezo.android.pico.distribution;

import android.content.Intent;
import android.net.Uri;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

import java.util.List;

public class ViralDistributionHandler {

	private static ViralDistributionHandler instance = null;
	private String text;

	private ViralDistributionHandler() {
		text = AndroidAdapter.getContext().getString(R.string.app_invite_text);
	}

	public static ViralDistributionHandler getInstance() {
		if (instance == null) {
			instance = new ViralDistributionHandler();
		}

		return instance;
	}

	public void sendSMS() {
		sendSMS(null);
	}

	/**
	 * With a list, each number is appended followed by a semicolon, so ["123","456"] gives
	 * "smsto:123;456;" for ACTION_SENDTO; with null, a bare "sms:" view intent is used instead.
	 */
	public void sendSMS(List<String> phones) {
		Intent intent;
		if (phones == null) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("sms:") );
		} else {
			String uri = "smsto:";
			for (String phone : phones) {
				uri += phone + ";";
			}
			Uri u = Uri.parse(uri);
			intent = new Intent(Intent.ACTION_SENDTO, u);
		}

		intent.putExtra("sms_body", text);
		// NEW_TASK lets startActivity run from a context that need not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AndroidAdapter.getContext().startActivity(intent);
	}

	public void sendEmail() {
		sendEmail(null);
	}

	public void sendEmail(List<String> emails) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		if (emails != null) {
			// EXTRA_EMAIL takes a String array, so the list is copied into one of the same size.
			intent.putExtra(Intent.EXTRA_EMAIL, emails.toArray(new String[emails.size()]));
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AndroidAdapter.getContext().startActivity(intent);
	}
}
