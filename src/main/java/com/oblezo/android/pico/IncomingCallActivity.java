/*
 * Drives the incoming call screen from MVPhoneCommands' incoming session id. A tap and the remote
 * account's answer both go through answer and reject. These share the static answeredOrRejected
 * guard, so only the first of them acts. A terminated-call event closes the screen once the
 * incoming session is gone. Callback events are posted to handler, so their work runs there and
 * not on the caller's thread. resetParams must run before each new call, or a guard left set by
 * the previous call blocks answering.
 */
package com.oblezo.android.pico;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.pico.remote.RemoteSipMessageObject;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.message.SipResponse;

/**
 * The incoming call screen: it shows the caller ("callee", "callee_number") while the call rings,
 * and answers (on to ConnectedActivity) or rejects it. It closes when the caller gives up.
 */
public class IncomingCallActivity extends BaseCallActivity {

	private static final String TAG = "IncomingCallActivity";

	/** True while this screen is shown for a ringing call. */
	public static boolean active = false;
	/**
	 * Set once this process showed an incoming call, so a push call state stored by a process that
	 * crashed is not taken for a call in progress.
	 */
	public static boolean appNotCrashedForPush = false;
	/** Set once the user answered or rejected, so a second tap does nothing. */
	private static boolean answeredOrRejected = false;

	/**
	 * Called by the engine before it opens the screen for a new call.
	 */
	public static void resetParams() {
		answeredOrRejected = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		active = true;
		appNotCrashedForPush = true;
		setContentView(R.layout.incoming_call_layout);
		PhApp.setCurrentActivity(this);
		// Registered here and unregistered in onDestroy; the two sets of calls must stay balanced.
		CallBackHandler.registerTerminatedCallCallBack(terminatedCallCallBack);
		CallBackHandler.registerRemoteSipMessageIncomingCallResultCallBack(remoteAnswerCallBack);
		setCallState(ScreenType.INCOMING);

		// Prefers callee_number and falls back to callee; with both extras missing,
		// initContactInfo receives null.
		String number = getIntent().getStringExtra("callee_number");
		if (number == null) {
			number = getIntent().getStringExtra("callee");
		}
		Log.d(TAG, "incoming call from " + number);
		initContactInfo(number);

		Button answer = (Button) findViewById(R.id.incoming_call_answer_btn);
		answer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer();
			}
		});
		Button reject = (Button) findViewById(R.id.incoming_call_reject_btn);
		reject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reject();
			}
		});

		if (MVPhoneCommands.getIncomingSessionId() == null) {
			// The call ended before the screen came up.
			ConnectedActivity.closeCurrentScreen(this);
		}
	}

	private void answer() {
		String sessionId = MVPhoneCommands.getIncomingSessionId();
		// The session id is read fresh on every call. A null id means the call already ended, and
		// that or an earlier answer or reject makes the call do nothing.
		if (answeredOrRejected || sessionId == null) {
			return;
		}
		// Set before accept runs, so a second tap or a remote answer arriving meanwhile is
		// ignored. It is cleared again when accept fails, so the user can retry.
		answeredOrRejected = true;
		Log.d(TAG, "answer " + sessionId);
		if (MVPhoneCommands.accept(sessionId)) {
			// Cleared before ConnectedActivity starts, since this screen no longer shows a ringing
			// call.
			active = false;
			startActivity(new Intent(this, ConnectedActivity.class));
			finish();
		} else {
			answeredOrRejected = false;
		}
	}

	private void reject() {
		String sessionId = MVPhoneCommands.getIncomingSessionId();
		if (answeredOrRejected || sessionId == null) {
			return;
		}
		answeredOrRejected = true;
		Log.d(TAG, "reject " + sessionId);
		// Ringing stops before the reject is sent, and the state turns ENDED before the screen
		// closes.
		RingManager.stopIncomingCallRinging(false);
		MVPhoneCommands.reject(sessionId);
		setCallState(ScreenType.ENDED);
		active = false;
		ConnectedActivity.closeCurrentScreen(this);
		// closeCurrentScreen runs in every case; when other sessions are still going, this screen
		// also finishes itself.
		if (!MVPhoneCommands.getSessions().isEmpty()) {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the whole task to the background instead of finishing, so the call keeps
		// ringing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		active = false;
		CallBackHandler.unregisterTerminatedCallCallBack(terminatedCallCallBack);
		CallBackHandler.unregisterRemoteSipMessageIncomingCallResultCallBack(remoteAnswerCallBack);
		super.onDestroy();
	}

	private final CallBackHandler.TerminatedCallCallBack terminatedCallCallBack = new CallBackHandler.TerminatedCallCallBack() {
		@Override
		public void terminatedCall(final SipResponse response, final int sipCode) {
			// With no handler the event is dropped.
			if (handler != null) {
				// The check inside runs on the handler after the post. An event for some other
				// session leaves the incoming id set and changes nothing.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The ringing call is gone: the screen closes, or hands back to the call
						// still going.
						if (MVPhoneCommands.getIncomingSessionId() == null) {
							active = false;
							setCallState(ScreenType.ENDED);
							if (MVPhoneCommands.getSessions().isEmpty()) {
								ConnectedActivity.closeCurrentScreen(IncomingCallActivity.this);
							} else {
								finish();
							}
						}
					}
				});
			}
		}
	};

	/**
	 * The remote account's answer to the ringing call: accept (with video where the user's video
	 * state allows it, as accept reads it) or reject, as this screen's buttons do.
	 */
	private final CallBackHandler.RemoteSipMessageIncomingCallResultCallBack remoteAnswerCallBack = new CallBackHandler.RemoteSipMessageIncomingCallResultCallBack() {
		@Override
		public void remoteSipMessageIncomingCallResultEvent(final RemoteSipMessageObject.RemoteSipResponseType type) {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Any response other than REJECT is treated as an answer.
						if (type == RemoteSipMessageObject.RemoteSipResponseType.REJECT) {
							reject();
						} else {
							answer();
						}
					}
				});
			}
		}
	};
}
