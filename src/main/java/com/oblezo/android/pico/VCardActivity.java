/*
 * Displays a vCard received as the VCARD extra: its name, one row per phone and one row per email.
 * The screen closes at once if the card is not valid. If a JID extra is present, the button sends
 * the raw vCard string to that XMPP contact or group. Otherwise it opens a dialog for adding or
 * editing a contact through AddContactActivity.
 */
package com.oblezo.android.pico;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.dbcontacttest.NativeEmail;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.pico.contentsharing.VCard;
import com.oblezo.android.pico.upc.AddContactActivity;

import java.util.List;

public class VCardActivity extends BaseToolbarActivity {
	public static final String VCARD = "VCARD";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vcard_layout);
		final VCard vCard = new VCard(getIntent().getStringExtra(VCARD));
		if (!vCard.isValid()) {
			finish();
			return;
		}

		// A JID extra marks a forward over XMPP; without one the card is offered for the address
		// book.
		final String jid = this.getIntent().getStringExtra(BaseToolbarActivity.JID);
		((TextView) findViewById(R.id.contact_name_et)).setText(vCard.getDisplayName());
		fillInPhones(vCard.getPhones());
		fillInEmails(vCard.getEmails());
		Button btn = (Button) findViewById(R.id.save_button);
		if (jid != null) {// This is coming for forawrd from xMPP.
			btn.setText(getString(R.string.send));
		} else {
			btn.setText(getString(R.string.add));
		}
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (jid != null) {
					XMPPContact input = XMPPContactsTable.getInstance().getContact(jid);
					boolean isGroup = false;
					// A JID with no stored contact is sent to as a single contact, not a group.
					if (input != null) {
						isGroup = input.isGroup;
					}
					ContentSharingMessage.ContentSharingMessageDetails cs = new ContentSharingMessage.ContentSharingMessageDetails("", "", vCard.getVcardStr());
					XMPPAdapter.getInstance().sendMessage(jid, vCard.getVcardStr(), isGroup, cs);
					// Tells the message list that this JID's conversation changed, so the sent
					// card appears there.
					XMPPAdapter.getInstance().getMessageList().messageListChanged(jid, true);
					finish();

				} else {
					addEditContact(vCard.getVcardStr());
				}

			}
		});

	}

	/**
	 * removeAllViews clears any rows already in the container before one vcard_row is inflated per
	 * phone; an empty list hides both the separator and the title.
	 */
	private void fillInPhones(List<NativePhoneNumber> phones) {
		LinearLayout phonesLayout = ((LinearLayout) findViewById(R.id.phones_ll));
		LinearLayout seperator = (LinearLayout) findViewById(R.id.phone_seperator);
		if (phones.isEmpty()) {
			seperator.setVisibility(View.GONE);
		}
		phonesLayout.removeAllViews();
		for (int i = 0; i < phones.size(); i++) {
			NativePhoneNumber phone = phones.get(i);
			LinearLayout elment = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(getCorrectLayout(R.layout.vcard_row), null);
			((TextView) elment.findViewById(R.id.type)).setText(phone.getPhoneTypeStr());
			((TextView) elment.findViewById(R.id.value)).setText(phone.getNumber());
			phonesLayout.addView(elment);
		}
		TextView phonesTitle = ((TextView) findViewById(R.id.phones_title_tv));
		if (phones.isEmpty()) {
			phonesTitle.setVisibility(View.GONE);
		}
	}

	/**
	 * Same steps as fillInPhones, applied to email addresses and the email views.
	 */
	private void fillInEmails(List<NativeEmail> emails) {
		LinearLayout emailsLayout = ((LinearLayout) findViewById(R.id.emails_ll));
		LinearLayout seperator = (LinearLayout) findViewById(R.id.email_seperator);
		if (emails.isEmpty()) {
			seperator.setVisibility(View.GONE);
		}
		emailsLayout.removeAllViews();
		for (int i = 0; i < emails.size(); i++) {
			NativeEmail email = emails.get(i);
			LinearLayout elment = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(getCorrectLayout(R.layout.vcard_row), null);
			((TextView) elment.findViewById(R.id.type)).setText(email.getEmailTypeStr());
			((TextView) elment.findViewById(R.id.value)).setText(email.getEmail());
			emailsLayout.addView(elment);
		}
		TextView emailsTitle = ((TextView) findViewById(R.id.emails_title_tv));
		if (emails.isEmpty()) {
			emailsTitle.setVisibility(View.GONE);
		}
	}

	/**
	 * Offers three choices. Add sets IS_ADD to true and Edit sets it to false; both open
	 * AddContactActivity with CAMARA and the vCard string, then close this screen. Cancel only
	 * closes the dialog and leaves this screen open.
	 */
	public void addEditContact(final String vcardStr) {
		CharSequence[] item = { getString(R.string.upc_add_contact_title), getString(R.string.upc_edit_contact_title),
				getString(R.string.upc_cancel) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.add_to_contacts_title));
		builder.setIcon(BaseToolbarActivity.getPopUpIcon());
		// The intent is built once before the dialog, and the chosen item adds only IS_ADD.
		final Intent intent = new Intent(this, AddContactActivity.class);
		intent.putExtra("CAMARA", true);
		intent.putExtra(VCARD, vcardStr);
		builder.setItems(item, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0: // Add to Contact
					intent.putExtra("IS_ADD", true);
					break;
				case 1: // Edit Contact
					intent.putExtra("IS_ADD", false);
					break;
				case 2:
					dialog.cancel();
					return;
				}
				startActivity(intent);
				dialog.cancel();
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
