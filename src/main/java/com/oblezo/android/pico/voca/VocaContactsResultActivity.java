/*
 * Shows the contacts whose ids arrive in the CONTACT_IDS extra and listens for a spoken name among
 * them. onCreate turns each id into a SyncContact, skipping unknown ones, binds them through
 * VocaContactsAdaper and starts dynamic contact recognition. Tapping a row, or a recognition
 * result naming exactly one contact, opens DirectYourCallActivity with that contact's id. onPause
 * cancels a running recognition and records it in recognitionCancelled so onResume restarts it,
 * and onDestroy stops the photo loader.
 */
package com.oblezo.android.pico.voca;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixlator.android.media.acnlp.data.AcNlpRecognitionResult;
import com.ixlator.android.media.acnlp.data.AcNlpUserOption;
import com.ixlator.android.media.acnlp.data.AcNlpUserResult;
import com.ixlator.android.media.interfaces.IAcNlpRecognitionCallback;
import com.ixlator.android.media.service.AcNlpServiceConnection;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.vocanom.VocanomManager;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

public class VocaContactsResultActivity extends BaseToolbarActivity {

	private static final String TAG = "VocaContactsResultActivity";
	/**
	 * The key's text equals DirectYourCallActivity.CONTACT_ID; here it carries a list of id
	 * strings rather than one string.
	 */
	public static final String CONTACT_IDS = "CONTACT_ID";

	private List<SyncContact> list;

	private VocaContactsAdaper listAdapter;

	private boolean recognitionCancelled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voca_contacts_results);
		final ListView listView = (ListView) findViewById(R.id.listView);
		list = new ArrayList<SyncContact>();
		Log.d(TAG, "onCreate");
		List<String> ids = null;
		if (getIntent().getExtras() != null) {
			ids = getIntent().getExtras().getStringArrayList(CONTACT_IDS);
		}
		for (int i = 0; i < ids.size(); i++) {
			// Long.valueOf throws NumberFormatException for an id that is not a decimal number.
			long id = Long.valueOf(ids.get(i));
			
				// getContactById may give null for an unknown id; such ids are skipped so the
				// adapter does not fail on that row.
				SyncContact contact = SyncContactsTable.getInstance().getContactById(id);
				if (contact != null) {
					list.add(contact);
				}
		}

		listAdapter = new VocaContactsAdaper(this, list);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View convertView, int position,
					long itemId) {
				// position indexes list, which the adapter shows in the same order.
				SyncContact contact = list.get(position);
				selectContact(contact);
				// Finished after starting the call screen, so Back does not return to this list.
				finish();
			}
		});
		((ImageView) findViewById(R.id.btn_end_result)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
				
			}
		});
		//start listening
		VocanomManager.recognizeDynamicContacts();
		
		
	}

	@Override
	public void onResume() {
		AcNlpServiceConnection.getInstance().setRecognitionCallback(
				acNlpRecognitionCallback);
		// Restarted only when onPause cancelled a running recognition; the first start is in
		// onCreate.
		if (recognitionCancelled) {
			recognitionCancelled = false;
			VocanomManager.recognizeDynamicContacts();
		}
		super.onResume();
	}

	IAcNlpRecognitionCallback acNlpRecognitionCallback = new IAcNlpRecognitionCallback() {

		@Override
		public void listening() {
			Log.d(TAG , "Listening");
		}

		@Override
		public void recognizedDevices(UICallbackError error, String devices) {
			// Do nothing.
			
		}

		@Override
		public void recognizedDynamic(UICallbackError error,
				AcNlpRecognitionResult recognitionResult) {
			
			// Null or empty results change nothing.
			if (recognitionResult != null
					&& recognitionResult.getResults() != null
					&& recognitionResult.getResults().size() > 0) {
				ArrayList<String> ids = new ArrayList<String>();
				for (AcNlpUserResult uResult : recognitionResult.getResults()) {
					for (AcNlpUserOption uOption : uResult.options) {
						try {
							// Options under a result of type "E" are only logged; all others add
							// their contact id. An exception for one option is swallowed so the
							// remaining options are still read.
							if (uResult.type.equals("E")) {
								Log.d(TAG, "We are getting enterpise results");
							}
							else {
								ids.add(uOption.contactId);
							}
						} catch(Throwable t) {
						}
					}
				}
				// Exactly one id opens the call screen directly; zero or several leave the list on
				// screen. The same contact named in two options gives two ids, so the list stays.
				// This path does not finish this activity.
				if( ids.size() == 1) {
					Intent intent = new Intent(AndroidAdapter.getContext(),DirectYourCallActivity.class);
					intent.putExtra(DirectYourCallActivity.CONTACT_ID, ids.get(0));
					startActivity(intent);
				}
			}
			
		}

		@Override
		public void recognizedContacts(UICallbackError error,
				AcNlpRecognitionResult result) {

		}

		@Override
		public void prepared(boolean prepared, UICallbackError error) {

		}

	};

	/**
	 * The id is sent as a string because DirectYourCallActivity reads it with getStringExtra and
	 * parses it.
	 */
	private void selectContact(SyncContact contact) {
		startActivity(new Intent(this, DirectYourCallActivity.class).putExtra(DirectYourCallActivity.CONTACT_ID, String.valueOf(contact.id)));
	}
	
	@Override
	protected void onDestroy() {
		if (AcNlpServiceConnection.getInstance().isInRecognizeState()) {
			VocanomManager.cancelRecognition();
		}
		Log.d(TAG, "onDestroy");
		AcNlpServiceConnection.getInstance().removeRecognitionCallbackListener(
				acNlpRecognitionCallback);
		super.onDestroy();
		// The photo loader is stopped after super.onDestroy, and only once an adapter exists.
		if (listAdapter != null) {
			listAdapter.getPhotoLoader().stop();
		}
	}

	@Override
	public void onPause() {
		if (AcNlpServiceConnection.getInstance().isInRecognizeState()) {
			VocanomManager.cancelRecognition();
			// Set only when a recognition was actually running at pause, so onResume does not
			// start one that was never active.
			recognitionCancelled = true;
		}
		Log.d(TAG, "onPause");
		AcNlpServiceConnection.getInstance().removeRecognitionCallbackListener(
				acNlpRecognitionCallback);
		if (listAdapter != null) {
			listAdapter.getPhotoLoader().pause();
		}
		super.onPause();
	}
}
