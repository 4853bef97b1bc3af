/*
 * Shows one conversation from SmsTable and keeps it current through SmsTable's change listener.
 * Each refresh marks unread messages as read and rebuilds the list adapter. Sending stores the
 * message, sends it through CmmsCmsUtils on a background task and fires a change. That change
 * comes back through the listener as a refresh. The listener is registered in onCreate and removed
 * in onDestroy.
 */
package com.oblezo.android.pico;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.keypad.SmsEntry;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.listadapter.SmsMessagesListAdapter;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.paltel.CmmsCmsUtils;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * The messages exchanged with one number ("SMS" extra), newest last, and a field to send another.
 * Opening it marks them read.
 */
public class SmsConversationActivity extends BaseToolbarActivity {

	private String phoneNumber;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// May be null when the extra is missing; refresh and send then do nothing.
		phoneNumber = getIntent().getStringExtra("SMS");
		setTitle(phoneNumber);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		listView = new ListView(this);
		// Height 0 with weight 1 lets the list take all the space that the field and the button
		// leave.
		layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		final EditText messageEt = new EditText(this);
		layout.addView(messageEt);
		Button send = new Button(this);
		send.setText(R.string.sms_conversation_send);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked before the text is read, so a blocked send keeps the typed message in
				// the field.
				if (ConnectionManager.checkVoipPolicy() != ConnectionManager.VoipPolicyResult.ALLOWED) {
					GUIUtils.createToast(AndroidAdapter.getContext(), getString(R.string.sms_send_error));
					return;
				}
				String message = messageEt.getText().toString().trim();
				if (message.equals("") || phoneNumber == null) {
					return;
				}
				// The field is cleared before the background send, so a failed send only shows a
				// toast and the text is not restored.
				messageEt.setText("");
				new SendMessageTask().execute(message);
			}
		});
		layout.addView(send);
		setContentView(layout);

		SmsTable.registerSmsChangedListener(smsChangedListener);
		refresh();
	}

	private void refresh() {
		if (phoneNumber == null) {
			return;
		}
		// marking them read tells the listeners, this one too: only when some are unread
		if (SmsTable.getInstance().getMissedSmsCount(phoneNumber) > 0) {
			SmsTable.getInstance().resetReadMissedSms(phoneNumber);
		}
		// A new adapter on each refresh, so every change reloads the whole conversation.
		listView.setAdapter(new SmsMessagesListAdapter(this, SmsTable.getInstance().getSmsByPhoneNumber(phoneNumber)));
	}

	@Override
	protected void onDestroy() {
		SmsTable.unregisterSmsChangedListener(smsChangedListener);
		super.onDestroy();
	}

	private final SmsTable.SmsChangedListener smsChangedListener = new SmsTable.SmsChangedListener() {
		@Override
		public void contactsChanged() {
			// Posted to handler because refresh touches the list view; with no handler the change
			// is dropped.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						refresh();
					}
				});
			}
		}
	};

	private class SendMessageTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// Stored first to get its id, which goes with the send; the entry stays stored even
			// when the send fails.
			long id = SmsTable.getInstance().addSMS(new SmsEntry(phoneNumber, System.currentTimeMillis(), true, true, params[0]));
			boolean res = CmmsCmsUtils.sendSms(phoneNumber, params[0], id);
			// Fires the change listeners, this screen's included, so the new message appears
			// through refresh.
			SmsTable.onSmsChanged(phoneNumber);
			return res;
		}

		@Override
		protected void onPostExecute(Boolean res) {
			if (!res) {
				GUIUtils.createToast(AndroidAdapter.getContext(), getString(R.string.sms_send_error));
			}
		}
	}
}
