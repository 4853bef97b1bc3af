/*
 * Lets the user pick address-book numbers and passes them, together with an invitation text, to
 * SmsComposeActivity. A background task builds one entry per phone number from the synced
 * contacts, asks the CMS which numbers belong to app users and marks them with hasApp. On success
 * it creates the list adapter; otherwise it offers retry or cancel. Search text is kept in a field
 * so a filter typed during loading is applied once the adapter exists, and send does nothing until
 * then.
 */
package com.oblezo.android.pico;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.listadapter.ViralContactListAdapter;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.ArrayList;
import java.util.List;

public class ViralDistributionActivity extends BaseToolbarActivity {
	private static final String TAG = "ViralDistribution";
	
	/**
	 * Built in doInBackground on a worker thread and read in onPostExecute on the UI thread; each
	 * entry is one phone number.
	 */
	private List<BNativeAddressBookEntry> viralContactList;
	private List<BNativeAddressBookEntry> cmsContactDetailsList;
	private ListView contactListView;
	/**
	 * Null until a load succeeds, and every use checks for that.
	 */
	private ViralContactListAdapter vcla = null;
    private String searchText = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viral_distribution);		
		
		initGUI();
	}

	private void initGUI() {
		contactListView = (ListView) findViewById(R.id.viral_contact_list_lv);
		refreshData();

		final EditText searchEditText = (EditText) findViewById(R.id.viral_contact_list_search_et);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {	}

			@Override
			public void afterTextChanged(Editable s) {			
				searchText = searchEditText.getText().toString();
				// the adapter exists only after the contacts were loaded; searchText is applied then
				if (vcla != null) {
					vcla.setSearchFilter(searchText);
				}
			}
		});
		
		final Button sendButton = (Button) findViewById(R.id.viral_send_button);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (vcla == null) {
					return;
				}
				ArrayList<String> checkedContacts = vcla.getSelectedContacts();
				
				// Selected numbers go under "LIST" and the message under "TEXT"; this screen then
				// closes.
				Intent intent = new Intent(ViralDistributionActivity.this, SmsComposeActivity.class);
				intent.putExtra("TEXT", getString(R.string.viral_message));
				intent.putExtra("LIST", checkedContacts);
				startActivity(intent);
				
				finish();
			}
		});
		
		Button cancelButton = (Button) findViewById(R.id.viral_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();				
			}
		});
	}

	private void refreshData() {
		new GetContactsFromCms().execute();
	}

	/**
	 * The CMS call runs off the UI thread; the progress dialog opens in onPreExecute and is hidden
	 * in onPostExecute whatever the outcome.
	 */
	private class GetContactsFromCms  extends AsyncTask<Void, Void, Void> {
		private BApplicationUsersQueryResultWrapper auqrw;

	    @Override
	    protected Void doInBackground(Void... params)  {
	    	viralContactList = nativeAddressBookEntries();
	    	auqrw = CmsWrapper.queryApplicationUsers("IL", viralContactList, false);
	        return null;
	    }

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        showProgressDialog();
	    }

	    @Override
	    protected void onPostExecute(Void nothing)  {
	    	boolean success = true;
	    	if (auqrw!=null) {
	    		// Success needs a failure-reason object with code 200; a null reason counts as
	    		// failure. A null user list still counts as success, with no numbers marked.
	    		if (auqrw.getFailureReason()!=null && auqrw.getFailureReason().getCode()==200) {
	    			cmsContactDetailsList = auqrw.getApplicationUsers();
		    		if (cmsContactDetailsList != null) {
		    			Log.d(TAG, "queryApplicationUsers returned " + cmsContactDetailsList.size() + " users");
		    			// Each CMS number is compared with every local entry by exact string
		    			// equality, so if two local entries share a number, both are marked.
		    			for (BNativeAddressBookEntry cmsEntry : cmsContactDetailsList) {
		    				if (cmsEntry.getPhoneNumber() == null) {
		    					continue;
		    				}
			        		Log.d(TAG, "cms user entry available " + cmsEntry.getPhoneNumber());	    				
		    				for (BNativeAddressBookEntry viralEntry : viralContactList) {
		    					if ((viralEntry.getPhoneNumber() != null) && viralEntry.getPhoneNumber().equals(cmsEntry.getPhoneNumber())) {
		    						viralEntry.setHasApp(true);		    				
		    					}
		    				}					
		    			}						
		    		}
	    		} else  {
	    			success = false;
	    			if (auqrw.getFailureReason() != null) {
	    				Log.d(TAG, "cannot get queryApplicationUsers list from cms reason code: "+ auqrw.getFailureReason().getCode() + 
	    						" reason code msg: " + auqrw.getFailureReason().getMessage());
	    			} else {
	    				Log.d(TAG, "cannot get queryApplicationUsers list from cms");
	    			}
	    		}
	    	} else {
	    		success = false;
	    		Log.d(TAG, "cannot get queryApplicationUsers list from cms");
	    	}
	 
	        BaseToolbarActivity.hideProgressDialog();
	        if (success) {
	        	Log.d(TAG, " viralContactList entries: "+ viralContactList.size());
				vcla = new ViralContactListAdapter(ViralDistributionActivity.this, viralContactList, R.drawable.default_contact_list_picture);
				contactListView.setAdapter(vcla);
				vcla.setSearchFilter(searchText);
	        } else {
	        	// Retry starts a fresh task that rebuilds the whole list; cancel closes the
	        	// screen.
	        	handleConnectionError();
	        }
	 
	        super.onPostExecute(nothing);
	    }
	} 

	public void handleConnectionError() {
		DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				refreshData();
			}
		};
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialog!=null) {
					dialog.cancel();
				}
				finish();
			}
		};
		GUIUtils.createAlertDialog(this,
				AndroidAdapter.getContext().getString(R.string.connection_error_title),
				AndroidAdapter.getContext().getString(R.string.connection_error_message),
				cancelListener, AndroidAdapter.getContext().getString(R.string.cancel_button),
				retryListener, AndroidAdapter.getContext().getString(R.string.upc_retry), 
				android.R.drawable.ic_dialog_alert);
	}
	
	/**
	 * A contact with three numbers yields three entries that share its name, photo and id. The
	 * number serves as both uid and phoneNumber, and hasApp stays false until a CMS match.
	 */
	private static List<BNativeAddressBookEntry> nativeAddressBookEntries() {
		List<SyncContact> contacts = SyncContactsTable.getInstance().getContacts(false);
		List<BNativeAddressBookEntry> nativeAddressBookEntries = new ArrayList<BNativeAddressBookEntry>();
		for (SyncContact contact : contacts) {
			for (SyncPhonesTable.SyncPhone phone : contact.getPhones()) {
				BNativeAddressBookEntry entry = new BNativeAddressBookEntry();
				entry.setUid(phone.getNumber());
				entry.setPhoneNumber(phone.getNumber());
				entry.setHasApp(false);
				entry.setDisplayName(contact.displayName);
				entry.setPhotoId(contact.photoId);
				entry.setContactId(contact.id);
				nativeAddressBookEntries.add(entry);
			}
		}
		return nativeAddressBookEntries;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (vcla!= null) {
			// The photo loader is stopped on destroy, and paused and resumed along with the
			// activity below.
			vcla.getPhotoLoader().stop();
		}
	}

	@Override
	public void onPause() {
		if (vcla!= null) {
			vcla.getPhotoLoader().pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		if (vcla!= null) {
			vcla.getPhotoLoader().resume();
		}
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    // Back closes the screen, and the event is still passed on to the superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	finish();
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
}
