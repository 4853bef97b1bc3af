/*
 * Composes one text message for several recipients. Numbers come from the NUMBER_LIST extra, from
 * the contact picker result, or from the number field on Enter or when it loses focus. Each number
 * is shown through SmsComposeAdapter, with the display name of a matching synced contact when one
 * exists. If the VoIP policy allows it, send hands the trimmed text to SendMessageTask, which
 * records an SMS row for each recipient and then sends to each. The screen then finishes, opening
 * the conversation when there is exactly one recipient. contactslist is shared by the adapter, the
 * input handlers and the background task.
 */
package com.oblezo.android.pico;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.fragments.ContactListFragment;
import com.oblezo.android.pico.keypad.SmsEntry;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.listadapter.SmsComposeAdapter;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.paltel.CmmsCmsUtils;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;

public class SmsComposeActivity extends BaseToolbarActivity {
	public final static String MESSAGE_TEXT = "TEXT";
	public final static String NUMBER_LIST = "LIST";

	/**
	 * The same list object is given to the adapter and read by SendMessageTask on its worker
	 * thread.
	 */
	private List<SmsComposeAdapter.SmsComposeHolder> contactslist = new ArrayList<>();
	private SmsComposeAdapter sca;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_compose);
		String initialText = getIntent().getStringExtra(MESSAGE_TEXT);

		final EditText messageEt = (EditText) findViewById(R.id.conversation_message_et);
		messageEt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		if (initialText != null) {
			messageEt.setText(initialText);
		}

		Button sendBtn = (Button) findViewById(R.id.conversation_send_btn);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// check voip policy - sending is only allowed when permitted
				if (ConnectionManager.checkVoipPolicy() == ConnectionManager.VoipPolicyResult.ALLOWED) {
					String message = messageEt.getText().toString().trim();
					// Empty or whitespace-only text is not sent; with no recipients the button
					// does nothing and the screen stays open.
					if (message.equals("")) {
						return;
					}
					if (!contactslist.isEmpty()) {

						new SendMessageTask().execute(message);

						// The conversation screen opens only for a single recipient, keyed by its
						// number under the extra SMS.
						if (contactslist.size() == 1) {
							String number = contactslist.get(0).phoneNumber;
							startActivity(new Intent(SmsComposeActivity.this, SmsConversationActivity.class).putExtra("SMS", number));
						}

						// finish runs right after execute, so sending goes on in the background
						// after the screen closes.
						finish();
					}

				} else {
					// Any policy result other than ALLOWED shows the error dialog instead of
					// sending.
					handleSmsError();
				}
			}
		});

		final ImageButton addContact = (ImageButton) findViewById(R.id.add_contacts_btn);
		addContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(SmsComposeActivity.this, ContactListStandAloneActivity.class);
				intent.putExtra("contact_result_type", ContactListFragment.ResultType.PHONE_NUMBER);
				intent.putExtra("screenType", ContactListFragment.ContactScreenType.NATIVE.toString());
				startActivityForResult(intent, ContactListStandAloneActivity.PHONE_NR_SELECTION);
			}
		});

		final EditText newNumberEt = (EditText) findViewById(R.id.new_number_et);
		newNumberEt.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Only the key-down of Enter with a non-empty field adds the number; returning
				// true consumes that event.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {

						String number = newNumberEt.getText().toString();
						if (!number.equals("")) {
							addNumber(number);
							newNumberEt.setText("");
							GUIUtils.closeKeyBoard(SmsComposeActivity.this, addContact);
							return true;
						}
					}
				}
				return false;
			}
		});

		newNumberEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the field also commits a typed number, so it is kept when the user moves
				// to another control.
				if (!hasFocus) {
					String number = newNumberEt.getText().toString();
					if (!number.equals("")) {
						addNumber(number);
						newNumberEt.setText("");
						GUIUtils.closeKeyBoard(SmsComposeActivity.this, addContact);
					}
				}
			}
		});


		ListView contacts = (ListView) findViewById(R.id.contacts_listview);
		sca = new SmsComposeAdapter(this, contactslist);

		contacts.setAdapter(sca);


		List<String> numbersList = getIntent().getStringArrayListExtra(NUMBER_LIST);

		if (numbersList != null) {
			addNumberList(numbersList);
		}
	}

	/**
	 * Shows an alert whose single OK button just cancels the dialog.
	 */
	public void handleSmsError() {
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		GUIUtils.createAlertDialog(SmsComposeActivity.this, getString(R.string.sms_country_error_title), getString(R.string.sms_country_error_message), click, getString(R.string.ok_button), null, null, android.R.drawable.ic_dialog_alert);
	}


	/**
	 * Ignores a number that equals one already in the list as a string, so 050 1 and 0501 count as
	 * different. Otherwise it uses the contact's display name or falls back to the number itself.
	 */
	private void addNumber(String number) {
		for (SmsComposeAdapter.SmsComposeHolder sms : contactslist)
		{
			if (sms.phoneNumber.equals(number))
				return;
		}
		SyncContact contact = SyncContactsTable.getInstance().getContactByPhoneNumber(number);
		String displayName = number;
		if (contact != null)
			displayName = contact.getDisplayName();

		contactslist.add(sca.createItem(displayName, number));
		sca.setListItems(contactslist);
	}

	/**
	 * Unlike addNumber, adds every number without a duplicate check and refreshes the adapter once
	 * at the end.
	 */
	private void addNumberList(List<String> numbers) {
		for (String number : numbers) {
			SyncContact contact = SyncContactsTable.getInstance().getContactByPhoneNumber(number);
			String displayName = number;
			if (contact != null)
				displayName = contact.getDisplayName();
			contactslist.add(sca.createItem(displayName, number));
		}
		sca.setListItems(contactslist);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			// PHONE_NR_SELECTION is the request code used to start the contact picker above.
			if (requestCode == ContactListStandAloneActivity.PHONE_NR_SELECTION) {
				String number = data.getStringExtra("phone_number");
				if (number != null && !number.equals("")) {
					addNumber(number);
				}
			}
		}

	}

	@Override
	public void onDestroy() {
		// The adapter's photo loader follows the activity lifecycle: paused in onPause, resumed in
		// onResume and stopped here.
		sca.getPhotoLoader().stop();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		sca.getPhotoLoader().pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		sca.getPhotoLoader().resume();
		super.onResume();
	}

	/**
	 * First stores an outgoing SmsEntry for every recipient and keeps the returned id on its
	 * holder. It then sends each message with that id and notifies SmsTable for that number.
	 */
	class SendMessageTask extends AsyncTask<String, Void, Boolean> {
		String message;
		boolean res = true;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!res) {
				// Reads res rather than result, since doInBackground always returns true; uses the
				// application context because the activity may already have finished.
				GUIUtils.createToast(AndroidAdapter.getContext(), AndroidAdapter.getContext().getString(R.string.sms_send_error));
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			message = params[0];
			for (SmsComposeAdapter.SmsComposeHolder holder : contactslist) {
				holder.id = SmsTable.getInstance().addSMS(new SmsEntry(holder.phoneNumber, System.currentTimeMillis(), true, true, message));
			}

			boolean currentRes;
			for (SmsComposeAdapter.SmsComposeHolder holder : contactslist) {
				currentRes = CmmsCmsUtils.sendSms(holder.phoneNumber, message, holder.id);
				// A failed send does not stop later ones; res only records that at least one send
				// failed.
				if (res && !currentRes)
					res = false;
				SmsTable.onSmsChanged(holder.phoneNumber);
			}
			return true;
		}

	}


}
