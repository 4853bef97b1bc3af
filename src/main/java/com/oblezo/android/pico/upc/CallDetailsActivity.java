/*
 * Shows the details screen for one phone number taken from the launching intent. It resolves that
 * number to an address-book contact, or failing that to a social contact id, then lets the base
 * class fill the contact area and lists every stored call for the number. A contacts-changed
 * listener is registered in onCreate and removed in onDestroy, and it re-runs the same lookup
 * through the inherited handler whenever synced contacts change.
 */
package com.oblezo.android.pico.upc;

import android.os.Bundle;
import android.widget.ListView;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.social.SocialContactDB;
import com.oblezo.android.pico.social.SocialContactsTable;

import java.util.List;

public class CallDetailsActivity extends BaseDetailsActivity
{

	@Override
	public boolean isContactDetails()
	{
		return false;
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.upc_call_details);

		// Must be set before make(), which keys every lookup on it; a missing extra leaves it
		// null.
		recentsPhoneNumber = getIntent().getStringExtra("PHONE_NUMBER");

		make();
		BaseSyncContacts.registerContactsChangedListener(contactChangedListener);
	}

	private void make()
	{
		// The address book wins; the social table is consulted only when no contact matches. A
		// found contact's numeric id is stored as text, e.g. 42 becomes "42".
		contact = AddressBookUtils.getContactsByPhoneNumber(recentsPhoneNumber);
		if (contact == null)
		{
			SocialContactDB social = SocialContactsTable.getInstance()
					.getContactByPhoneNumber(recentsPhoneNumber);
			if (social != null)
			{
				socialId = social.socialId;
			}
		}
		else
		{
			contactId = "" + contact.id;
		}

		initContactInfo(false);
		// A fresh adapter is set on each run, so a refresh replaces the list instead of appending
		// to it.
		initRecents();
	}

	private void initRecents()
	{
		List<CallEntry> rec = CallsTable.getInstance().getCallsByPhoneNumber(recentsPhoneNumber);
		CallInfoAdapter adapter = new CallInfoAdapter(this, rec);
		ListView list = (ListView)findViewById(R.id.listView1);
		list.setAdapter(adapter);
	}

	@Override
	protected void onDestroy()
	{
		// Pairs with the registration in onCreate; without it the listener, which calls back into
		// this activity, stays registered after the screen is gone.
		BaseSyncContacts.unregisterContactsChangedListener(contactChangedListener);

		super.onDestroy();
	}

	BaseSyncContacts.SyncContactsChangedListener contactChangedListener = new BaseSyncContacts.SyncContactsChangedListener()
	{
		@Override
		public void contactsChanged()
		{
			// With no handler the change is dropped; otherwise make() is deferred onto the
			// handler's thread instead of running inside the sync callback.
			if (handler != null)
			{
				handler.post(new Runnable()
				{

					@Override
					public void run()
					{
						make();
					}
				});

			}
		}

	};

}
