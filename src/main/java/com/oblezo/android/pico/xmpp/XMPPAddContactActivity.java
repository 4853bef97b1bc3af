/*
 * Lets the user add one chat contact from a form: the typed text is turned into an address,
 * checked against the roster, and then added on a background thread while the screen closes at
 * once.
 */
package com.oblezo.android.pico.xmpp;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.mvutil.ui.GUIUtils;

public class XMPPAddContactActivity extends BaseToolbarActivity
{
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        initGui();
    }
    
    protected void initGui()
    {
        setContentView(R.layout.xmpp_add_contact);
        final EditText jidTv = ((EditText) findViewById(R.id.add_contact_jid_et));
        jidTv.setText("tv-test-");
        final EditText nicknameTv = ((EditText) findViewById(R.id.add_contact_nickname_et));
        
        Button button = (Button) findViewById(R.id.add_contact_add_btn);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Text without an "@" is treated as a phone number and converted with
                // BaseSyncContacts.getJidForPhoneNumber before any lookup.
                String contactId = jidTv.getText().toString().trim();                
                if (!contactId.contains("@"))
                {
                    contactId = BaseSyncContacts.getJidForPhoneNumber(contactId);
                }
                
                // The duplicate check runs on the UI thread before any thread starts. A contact
                // already in the roster only shows a toast and leaves the screen open.
                if (XMPPAdapter.getInstance().getContactRoster().getContact(contactId) != null)
                {
                    GUIUtils.createToast(XMPPAddContactActivity.this, getString(R.string.contact_already_exists));
                    return;
                }
                final String nickname = nicknameTv.getText().toString().trim();
                PhApp.getCurrentActivity();
                // The value is copied into a final local because contactId is reassigned above,
                // and the anonymous Runnable can only capture final variables.
                final String jid = contactId;

                Thread addContactThread = new Thread(new Runnable()
                {
                    public void run() 
                    {
                        // The roster add runs off the main thread. Its boolean result goes to
                        // showXmppError together with the connection error text.
                        boolean success = XMPPAdapter.getInstance().addUser(jid, nickname);
                        showXmppError(success, R.string.connection_error_message);
                    }
                });                    
                addContactThread.start();
                // finish is called right after start, so the screen closes without waiting for
                // addUser to return.
                finish();
            }
        });
    }   
    
}
