/*
 * About screen that shows the app name and version, plus a link that opens in a viewer only when
 * it is an http or https URL. Tapping the logo quickly reveals the build number. The first tap
 * starts a thread that waits CLICK_TIME milliseconds, and later taps raise counter. Once counter
 * passes MAX_CLICKS, the thread is interrupted and maxClickReached posts setAppNameText to the UI
 * thread. If the wait ends first, counter goes back to 0.
 */
package com.oblezo.android.pico;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class UPCAboutContentActivity extends BaseToolbarActivity {
protected static final int MAX_CLICKS = 4;
protected static final int CLICK_TIME = 4000;
private int counter = 0;
private volatile Boolean counterThreadRunning = false;
private boolean showBuildNumber = false;
private Thread counterThread = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upc_about);

		setAppNameText();
		TextView linkTextView = (TextView) findViewById(R.id.upc_about_link);
		String link = getString(R.string.url_about);

		if (checkUrl(link)) {
			SpannableString content = new SpannableString(link);
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			linkTextView.setText(content);

			// Adding the on click on the link
			linkTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {

						// startActivity throws when no app can view the URL; the catch only prints
						// the stack trace.
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_about)));
						startActivity(i);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		
		ImageView logo = (ImageView) findViewById(R.id.gvt_new_user_logo_imageview);
		logo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Once the build number is shown, further logo taps are ignored.
				if (showBuildNumber == true) {
					return;
				}
				updateCounterThread();
			}
		});
	}

	private void setAppNameText() {

		TextView appNameTextView = (TextView) findViewById(R.id.upc_about_app_name);
		// Add the build number
		String buildNumber = "";
		// The build number is added when revealed or when tda_ui_flag is set; "117" becomes
		// ".117", and an empty value adds nothing.
		if (showBuildNumber || PicoUtils.getStringBoolean(R.string.tda_ui_flag)) {
			buildNumber = getResources().getString(R.string.BUILD_NUMBER_RES);
			if ((buildNumber == null) || (buildNumber.equals(""))) {
				buildNumber = "";
			} else {
				buildNumber = "." + buildNumber;

			}

		}
		String appVersion = getString(R.string.app_name) + " v${V}" + buildNumber;

		if (PicoUtils.getStringBoolean(R.string.show_only_version_in_about_screen)) {
			appVersion = " v${V}" + buildNumber;
			((TextView) findViewById(R.id.upc_about_copyright)).setVisibility(View.GONE);
		}
		appNameTextView.setText(PicoUtils
				.replaceKeyPhrasesWithAppInfo(appVersion));
	}

	/**
	 * A link with any other scheme keeps the layout's text and gets no click action.
	 */
	private boolean checkUrl(String link) {

		if (link.startsWith("http://")) {
			return true;
		} else if (link.startsWith("https://")) {
			return true;
		} else {
			return false;
		}
	}
	

	
	/**
	 * implemented to support the build number hidden change
	 */
	private void updateCounterThread() {
		// Example: tap 1 starts the timer with counter at 0, and taps 2 to 6 raise it to 5; that
		// sixth tap within 4000 ms passes MAX_CLICKS and reveals the build number.
		synchronized (counterThreadRunning) {

			if (counterThreadRunning) {
				// thread already running so just update the counter and if over the max
				// clicks, stop the thread

				counter = counter + 1;

				if (counter > MAX_CLICKS) {

					if (counterThread != null) {
						counterThread.interrupt();
						maxClickReached();
					}
				}
			} else {
				try {
					// start the counting thread

					counterThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// put all clicks in to CLICK_TIME
								Thread.sleep(CLICK_TIME);

								// Runs on the counter thread after the wait; a count still at or
								// below MAX_CLICKS is reset so a new round starts from zero.
								if (counter > MAX_CLICKS) {
									// show build number
									maxClickReached();
								} else {
									counter = 0;
								}

							} catch (InterruptedException e) {
								// just leave
							}
							synchronized (counterThreadRunning) {
								counterThreadRunning = false;
							}
						}
					});
					counterThreadRunning = true;
					counterThread.start();
				} catch (Throwable t) {
					counterThreadRunning = false;
				}
			}

		}
	}

	/**
	 * Can run on the counter thread, so the view refresh is posted through handler instead of
	 * being done here.
	 */
	private void maxClickReached() {
		showBuildNumber = true;
		handler.post(new Runnable() {

			@Override
			public void run() {
				setAppNameText();

			}
		});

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
