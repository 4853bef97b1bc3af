/*
 * Holds shared state and lookups for a details screen. onCreate copies the ids from the intent,
 * but only for contact details. initContactInfo resolves those ids to an address book contact or a
 * social contact and picks a title. The three enable checks then use which lookup succeeded to
 * decide whether the screen acts on the native, the chat or the social contact, preferring them in
 * that order.
 */
package com.oblezo.android.pico.upc;

import android.os.Bundle;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.social.SocialContactDB;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.mvutil.Log;

/**
 * Base of the contact and call details screens: it finds the contact the screen is about, an
 * address book contact (by "CONTACT_ID" or JID), a chat contact (JID) or a social contact
 * ("CONTACT_SOCIAL_ID"), and shows its name as the title.
 */
public abstract class BaseDetailsActivity extends BaseToolbarActivity
{
	private static final String TAG = "BaseDetailsActivity";

	/** Set when a contact was edited, so the open details screen reads it again. */
	public static boolean contactEdited = false;

	protected SyncContact contact;
	protected SocialContactDB socialContact;
	protected String recentsPhoneNumber;
	protected String contactId;
	protected String socialId;
	protected String jid;

	/**
	 * True for the contact details, false for the details of a call.
	 */
	public abstract boolean isContactDetails();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (isContactDetails())
		{
			jid = getIntent().getStringExtra(BaseToolbarActivity.JID);
			contactId = getIntent().getStringExtra("CONTACT_ID");
			socialId = getIntent().getStringExtra("CONTACT_SOCIAL_ID");
		}
	}

	/**
	 * @param loadContact read the contact again from the ids (the contact details); the call
	 *                    details set it themselves
	 */
	protected void initContactInfo(boolean loadContact)
	{
		if (loadContact)
		{
			// contact is cleared first, so a failed or missing lookup leaves no stale contact from
			// the previous load.
			contact = null;
			// A contact id takes precedence; the JID is tried only when no id was passed, not when
			// the id lookup fails or the id is unparsable.
			if (contactId != null)
			{
				try
				{
					contact = SyncContactsTable.getInstance().getContactById(Long.parseLong(contactId));
				} catch (NumberFormatException e)
				{
					Log.e(TAG, "bad contact id " + contactId);
				}
			}
			else if (jid != null)
			{
				contact = SyncContactsTable.getInstance().getContactByJid(jid);
			}
			// The flag is cleared whenever the contact is reloaded, even when the lookup found
			// nothing.
			contactEdited = false;
		}
		if (socialId != null)
		{
			socialContact = SocialContactsTable.getInstance().getContactBysocialId(socialId);
		}

		// The title is the first available of the contact name, the social user name, the JID and
		// the recents number; if none is set, the title is empty.
		String title;
		if (contact != null)
		{
			title = contact.displayName;
		}
		else if (socialContact != null)
		{
			title = socialContact.username;
		}
		else if (jid != null)
		{
			title = jid;
		}
		else
		{
			title = recentsPhoneNumber;
		}
		setTitle(title == null ? "" : title);
	}

	protected boolean nativeEnable()
	{
		return contact != null;
	}

	protected boolean xmppEnable()
	{
		return contact == null && jid != null;
	}

	protected boolean socialEnable()
	{
		return contact == null && jid == null && socialContact != null;
	}

	/**
	 * The number as it is dialled: without spaces, dashes and parentheses.
	 */
	protected String fixNumber(String number)
	{
		return PicoUtils.cleanPhoneNumber(number);
	}
}
