/*
 * Shows the outgoing call layout and registers for call termination. When a number is given on a
 * fresh start with no outgoing session, it dials that number with the optional prefix; otherwise
 * it shows the current call's number. A failed dial releases the call lock and closes the screen.
 * Termination is handled on the main thread: with no sessions left the screen closes, otherwise
 * the details are refreshed.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.view.KeyEvent;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.message.SipResponse;

/**
 * The outgoing call screen: it dials the number it is given ("phone_number", after
 * "call_prefix", as a video call when "video_enabled") and shows the number and the ringing state
 * until the call is answered (the engine then opens ConnectedActivity) or ends. Opened without a
 * number it shows the call being made.
 */
public class CallingActivity extends BaseCallActivity {

	private static final String TAG = "CallingActivity";
	public static final String PHONE_NUMBER = "phone_number";
	public static final String CALL_PREFIX = "call_prefix";
	public static final String VIDEO_ENABLED = "video_enabled";

	private String phoneNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_layout);
		PhApp.setCurrentActivity(this);
		CallBackHandler.registerTerminatedCallCallBack(terminatedCallCallBack);

		setCallState(ScreenType.OUTGOING);
		initCallButtons();
		updateButtonsState();

		phoneNumber = getIntent().getStringExtra(PHONE_NUMBER);
		Log.d(TAG, "onCreate number: " + phoneNumber);
		// Saved state or an existing outgoing session means the call is already placed, so a
		// recreated screen or one opened during a call does not dial again.
		if (phoneNumber != null && savedInstanceState == null && MVPhoneCommands.getOutgoingSessionId() == null) {
			initContactInfo(phoneNumber);
			String prefix = getIntent().getStringExtra(CALL_PREFIX);
			// E.g. prefix "00" and number "123" dial "00123", while "123" is still passed
			// separately as the number to show.
			String toNumber = prefix != null ? prefix + phoneNumber : phoneNumber;
			boolean video = getIntent().getBooleanExtra(VIDEO_ENABLED, false);
			// The lock is taken before dialing and released here only when call returns false.
			acquireActiveCallLock();
			if (!MVPhoneCommands.call(toNumber, phoneNumber, video)) {
				Log.d(TAG, "call failed");
				releaseActiveCallLock();
				setCallState(ScreenType.ENDED);
				finish();
			}
		} else {
			initContactInfo(getCurrentPhoneNumber());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves the call going and sends the screen to the background.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Unregistering keeps a destroyed screen from receiving later terminations.
		CallBackHandler.unregisterTerminatedCallCallBack(terminatedCallCallBack);
		super.onDestroy();
	}

	private final CallBackHandler.TerminatedCallCallBack terminatedCallCallBack = new CallBackHandler.TerminatedCallCallBack() {
		@Override
		public void terminatedCall(final SipResponse response, final int sipCode) {
			Log.i(TAG, "terminatedCall " + sipCode);
			// Posting through the handler moves the work to the main thread; without a handler the
			// event is only logged.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// the far end's refusal (a response only for a refused call)
						PicoUtils.displayToastWithSipStatusCode(response);
						if (MVPhoneCommands.getSessions().isEmpty()) {
							setCallState(ScreenType.ENDED);
							// buttonClickEnalbed is cleared so the buttons ignore taps while the
							// screen closes.
							buttonClickEnalbed = false;
							ConnectedActivity.closeCurrentScreen(CallingActivity.this);
						} else {
							setDetails();
						}
					}
				});
			}
		}
	};
}
