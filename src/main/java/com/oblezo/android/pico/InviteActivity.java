/*
 * Lets the user pick contacts to invite by SMS or email, then passes the selection to
 * ViralDistributionHandler. The INVITE_METHOD extra picks the mode. A background task builds one
 * InviteHolder per phone number or email address of each contact without an xmppJid. Back on the
 * UI thread, the task creates the list adapter and applies the current search text. The search
 * field, the send button and the lifecycle callbacks all reach that adapter through the shared
 * vcla field, which stays null until loading ends.
 */
package com.oblezo.android.pico;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.oblezo.android.pico.distribution.ViralDistributionHandler;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncEmailsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.listadapter.InviteListAdapter;

import java.util.ArrayList;
import java.util.List;

public class InviteActivity extends BaseToolbarActivity {
    private final static String TAG = "InviteActivity";

    /**
     * Intent extra key whose String value must be an InviteMethod constant name, "SMS" or "EMAIL".
     * Enum valueOf throws on any other value, and a missing extra gives null, which it also
     * rejects.
     */
    public static final String INVITE_METHOD = "INVITE_METHOD";

    private ListView contactListView;
    /**
     * Appended to by GetContactsFromCms on a background thread, then handed to the adapter in
     * onPostExecute; this class never clears it.
     */
    private List<InviteHolder> viralContactList = new ArrayList<InviteHolder>();
    /**
     * Adapter for the contact list, null until GetContactsFromCms reaches onPostExecute.
     */
    private InviteListAdapter vcla=null;
    /**
     * Latest search text, kept so that a query typed while contacts are still loading is applied
     * once the adapter exists.
     */
    private String searchText="";
    private InviteMethod method;

    public enum InviteMethod {SMS, EMAIL}

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viral_distribution);
        initGUI();
    }

    private void initGUI() {
        String methodString = getIntent().getStringExtra(INVITE_METHOD);
        // The mode must be set before refreshData, because the background task branches on it.
        method = InviteMethod.valueOf(methodString);

        contactListView = (ListView)findViewById(R.id.viral_contact_list_lv);
        refreshData();

        final EditText searchEditText = (EditText) findViewById(R.id.viral_contact_list_search_et);
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing here
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing here
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is stored even when the adapter is still null, so onPostExecute can
                // apply it later.
                searchText = searchEditText.getText().toString();
                if (vcla != null) {
                    vcla.setSearchFilter(searchText);
                }
            }
        });
        Button sendButton = (Button) findViewById(R.id.viral_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the adapter's selected entries to the handler method that matches the
                // mode, then closes the screen.
                ArrayList<String> selectedContactsList = vcla.getSelectedContacts();
                if (method == InviteMethod.SMS) {
                    ViralDistributionHandler.getInstance().sendSMS(selectedContactsList);
                } else {
                    ViralDistributionHandler.getInstance().sendEmail(selectedContactsList);
                }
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

    @Override
    protected void onDestroy() {
        super.onDestroy();        

        // The photo loader exists only once the adapter has been created, so an activity destroyed
        // during loading has nothing to stop.
        if (vcla != null) {
            vcla.getPhotoLoader().stop();           
        }
    }

    @Override
    public void onPause() {
        // Pauses and, in onResume, resumes the adapter's photo loader along with the activity,
        // skipped while the adapter is not yet built.
        if (vcla != null) {
            vcla.getPhotoLoader().pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (vcla != null) {
            vcla.getPhotoLoader().resume();
        }
        super.onResume();
    }   

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity explicitly and still passes the event on to the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            finish();      
        }
        return super.onKeyDown(keyCode, event);
    }

    private void refreshData() {
        new GetContactsFromCms().execute();
    }

    /**
     * One list row: a contact paired with one of its addresses. In EMAIL mode the phoneNumber
     * field holds an email address, and enabled is never set here.
     */
    public class InviteHolder {
        public InviteHolder(SyncContact contact, String number) {
            this.contact = contact;
            this.phoneNumber = number;
        }

        public SyncContact contact;
        public String phoneNumber;
        public boolean enabled;
    }

    private class GetContactsFromCms extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... unused) {
            // Lists only contacts whose xmppJid is null or empty. A contact with two numbers gives
            // two rows, and one with no numbers gives none.
            if (method == InviteMethod.SMS) {
                for (SyncContact syncContact : SyncContactsTable.getInstance().getContacts(false)) {
                    if (syncContact.xmppJid == null || syncContact.xmppJid.equals("")) {
                        for (SyncPhonesTable.SyncPhone syncPhone : syncContact.getPhones()) {
                            viralContactList.add(new InviteHolder(syncContact, syncPhone.getNumber()));
                        }
                    }
                }
            } else {
                for (SyncContact syncContact : SyncContactsTable.getInstance().getContacts(false)) {
                    if (syncContact.xmppJid == null || syncContact.xmppJid.equals("")) {
                        for (SyncEmailsTable.SyncEmail syncEmail : syncContact.getEmails()) {
                            viralContactList.add(new InviteHolder(syncContact, syncEmail.email));
                        }
                    }
                }
            }
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        /**
         * Runs on the UI thread after loading, so creating the adapter and setting it on the view
         * is done here rather than in doInBackground.
         */
        protected void onPostExecute(Void result) {
            vcla = new InviteListAdapter(InviteActivity.this, viralContactList, R.drawable.default_contact_list_picture);
            contactListView.setAdapter(vcla);
            vcla.setSearchFilter(searchText);         
            hideProgressDialog();
            super.onPostExecute(result); 
        }
    }
}
