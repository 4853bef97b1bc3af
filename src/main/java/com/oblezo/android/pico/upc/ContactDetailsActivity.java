/*
 * Shows one contact's details, building phone, email and address rows from the contact held by the
 * base class. The screen is rebuilt in onCreate, in onNewIntent after the jid, contact id and
 * social id are copied from the new intent, and in onResume, each time by initContactInfo(true)
 * followed by initPhones. Each fill method clears its container before adding rows, so repeated
 * rebuilds do not duplicate entries. Phone rows offer voice, video and chat actions gated by
 * preferences and configuration flags; email rows open a send intent.
 */
package com.oblezo.android.pico.upc;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.photoloader.ContactPhotoLoaderICS;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.keypad.SyncAddressesTable;
import com.oblezo.android.pico.keypad.SyncEmailsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.LayoutManager;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailsActivity extends BaseDetailsActivity
{
	public static final String TAG = "ContactDetails";

	@Override
	public boolean isContactDetails()
	{
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upc_contact_details);

		// onResume follows onCreate on a fresh start, so the screen is built twice; clearing in
		// the fill methods keeps that harmless.
		initContactInfo(true);
		initPhones();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// The new intent replaces all three identifiers; an absent extra sets the field to null.
		jid = intent.getStringExtra(BaseToolbarActivity.JID);
		contactId = intent.getStringExtra("CONTACT_ID");
		socialId = intent.getStringExtra("CONTACT_SOCIAL_ID");

		initContactInfo(true);
		initPhones();
	}

	private void initPhones()
	{
		LinearLayout phoneTitle = (LinearLayout) findViewById(R.id.phone_title_layout);
		// The short-circuit keeps contact from being read unless the native mode is on, so contact
		// must be non-null only in that case. fillInPhones later sets the same title again from
		// the same list.
		if (nativeEnable() && contact.getPhones().size() > 0)
		{
			phoneTitle.setVisibility(View.VISIBLE);
		}
		else
		{
			phoneTitle.setVisibility(View.GONE);
		}
		if (nativeEnable())
		{
			fillInPhones(contact.getPhones());
			fillInEmails(contact.getEmails());
			fillInAddresses(contact.getAddresses());
		}
		else if (xmppEnable())
		{
			// In the XMPP and social branches the email and address titles are hidden, but their
			// row containers are not cleared.
			LinearLayout addressesTitle = (LinearLayout) findViewById(
					R.id.address_title_layout);
			addressesTitle.setVisibility(View.GONE);

			LinearLayout emailsTitle = (LinearLayout) findViewById(R.id.email_title_layout);
			emailsTitle.setVisibility(View.GONE);
		}
		else if (socialEnable())
		{
			LinearLayout addressesTitle = (LinearLayout) findViewById(
					R.id.address_title_layout);
			addressesTitle.setVisibility(View.GONE);

			LinearLayout emailsTitle = (LinearLayout) findViewById(R.id.email_title_layout);
			emailsTitle.setVisibility(View.GONE);
		}
	}

	private void showContactImage(ImageView iv, byte[] thumbnailBytes)
	{
		Log.d(TAG, "showContactImage");
		// From Ice Cream Sandwich on, the large photo for contact.id replaces the passed thumbnail
		// when one exists; either way the bytes are scaled to 80 by 80 and cropped round only when
		// the resource flag is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			byte[] largePhoto = ContactPhotoLoaderICS.getLargePhoto(contact.id);
			if (largePhoto != null)
			{
				thumbnailBytes = largePhoto;
			}
		}

		Drawable contactNotificationImage = GUIUtils.resizeBitmapFromByte(
				thumbnailBytes, 80, 80);

		if (PicoUtils.getStringBoolean(R.string.enable_round_contact_images))
		{
			iv.setImageDrawable(GUIUtils.convertBitmapToDrawable(this,
					GUIUtils.getCroppedDrawable((contactNotificationImage))));
		}
		else
		{
			iv.setImageDrawable(contactNotificationImage);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		initContactInfo(true);
		initPhones();
	}

	private void fillInPhones(List<SyncPhonesTable.SyncPhone> phones)
	{
		LinearLayout phoneTitle = (LinearLayout) findViewById(R.id.phone_title_layout);
		if (phones.isEmpty())
		{
			phoneTitle.setVisibility(View.GONE);
		}
		else
		{
			phoneTitle.setVisibility(View.VISIBLE);
		}

		final LinearLayout lin = (LinearLayout) findViewById(R.id.phones_layout);
		// Clearing first makes each rebuild replace the rows rather than add to them.
		lin.removeAllViews();

		for (final SyncPhonesTable.SyncPhone phoneNumber : phones)
		{
			final View phoneRowView = LayoutManager.inflateAndParse(
					BaseToolbarActivity.getCorrectLayout(R.layout.upc_phone_row_details));

			TextView typeTV = (TextView) phoneRowView.findViewById(R.id.phone_type_tv);
			typeTV.setText(phoneNumber.getType());

			TextView nameTV = (TextView) phoneRowView.findViewById(R.id.phone_number_tv);
			nameTV.setText(phoneNumber.getNumber());

			ImageView btnImg = (ImageView) phoneRowView.findViewById(R.id.phone_row_btn);
			btnImg.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onPhoneClick(phoneNumber, false);
				}
			});

			final ImageView videoCall = (ImageView) phoneRowView.findViewById(R.id.video_call_btn);

			LinearLayout videoLayout = (LinearLayout) phoneRowView.findViewById(R.id.phone_row_video_layout);

			Enums.BooleanExtended videoEnabled = (Enums.BooleanExtended) Prefs2
					.getEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN);
			// Only an exact TRUE preference shows the video layout, and even then the button
			// itself also needs the resource flag; any other value hides both.
			if (videoEnabled != Enums.BooleanExtended.TRUE)
			{
				videoCall.setVisibility(View.GONE);
				videoLayout.setVisibility(View.GONE);
			}
			else
			{
				if (PicoUtils.getStringBoolean(R.string.show_video_button_contact_details_row))
				{
					videoCall.setVisibility(View.VISIBLE);
				}
				else
				{
					videoCall.setVisibility(View.GONE);
				}
				videoLayout.setVisibility(View.VISIBLE);
			}

			// The listener is attached whatever the visibility; a hidden button gets no taps.
			videoCall.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onPhoneClick(phoneNumber, true);
				}
			});

			final ImageView chat = (ImageView) phoneRowView.findViewById(R.id.chat_btn);
			LinearLayout chatLayout = (LinearLayout)phoneRowView.findViewById(R.id.phone_row_chat_layout);

			chat.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent xmpp = new Intent(ContactDetailsActivity.this,
							XMPPConversationActivity.class);
					Bundle bundle = new Bundle();
					// The jid is looked up at tap time from the stored number, not the one fixed
					// for dialing.
					String jid = BaseSyncContacts.getJidForPhoneNumber(phoneNumber.getNumber());

					bundle.putString(BaseToolbarActivity.JID, jid);
					xmpp.putExtras(bundle);
					startActivity(xmpp);
				}
			});

			// Chat is shown only when both the XMPP phone style flag and the CHAT_ENABLED
			// attribute are true.
			if (!PicoUtils.getStringBoolean(R.string.xmpp_phone_style)
					|| !CmsAttributeWrapper.getInstance()
					.getBooleanDefaultTrue(CmsCmmsAttribute.CHAT_ENABLED))
			{
				chat.setVisibility(View.GONE);
				chatLayout.setVisibility(View.GONE);
			}
			else
			{
				chat.setVisibility(View.VISIBLE);
				chatLayout.setVisibility(View.VISIBLE);
			}

			lin.addView(phoneRowView);
		}
	}

	private void fillInEmails(List<SyncEmailsTable.SyncEmail> emails)
	{
		LinearLayout emailsTitle = (LinearLayout) findViewById(R.id.email_title_layout);
		if (emails.isEmpty())
		{
			emailsTitle.setVisibility(View.GONE);
		}
		else
		{
			emailsTitle.setVisibility(View.VISIBLE);
		}

		final LinearLayout lin = (LinearLayout) findViewById(R.id.emails_layout);
		lin.removeAllViews();

		for (final SyncEmailsTable.SyncEmail email : emails)
		{
			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final LinearLayout phoneRowView = (LinearLayout) LayoutManager.inflateAndParse(
					BaseToolbarActivity.getCorrectLayout(R.layout.upc_email_row_details), null);

			// Email rows reuse the phone_type_tv and phone_number_tv ids from their row layout.
			TextView typeTV = (TextView) phoneRowView.findViewById(R.id.phone_type_tv);
			typeTV.setText(email.getType());

			TextView nameTV = (TextView) phoneRowView.findViewById(R.id.phone_number_tv);
			nameTV.setText(email.email);

			ImageView btnImg = (ImageView) phoneRowView.findViewById(R.id.email_row_btn);

			btnImg.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The single address goes into EXTRA_EMAIL as a one-element String array. The
					// activity is started through AndroidAdapter's context rather than this
					// activity, and NEW_TASK lets that start succeed when the context is not an
					// activity.
					Intent mailintent = new Intent(android.content.Intent.ACTION_SEND);
					mailintent.setType("plain/text");
					List<String> emailAddresses = new ArrayList<String>();
					emailAddresses.add(email.email);
					mailintent.putExtra(android.content.Intent.EXTRA_EMAIL,
							emailAddresses.toArray(new String[emailAddresses.size()]));
					mailintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					AndroidAdapter.getContext().startActivity(mailintent);
				}
			});

			lin.addView(phoneRowView);
		}
	}

	private void fillInAddresses(List<SyncAddressesTable.SyncAddress> addresses)
	{
		LinearLayout addressesTitle = (LinearLayout) findViewById(R.id.address_title_layout);
		if (addresses.isEmpty())
		{
			addressesTitle.setVisibility(View.GONE);
		}
		else
		{
			addressesTitle.setVisibility(View.VISIBLE);
		}

		final LinearLayout lin = (LinearLayout) findViewById(R.id.addresses_layout);
		lin.removeAllViews();

		for (final SyncAddressesTable.SyncAddress address : addresses)
		{
			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Address rows are inflated directly, not through LayoutManager, and have no click
			// action.
			final LinearLayout phoneRowView = (LinearLayout) li.inflate(
					BaseToolbarActivity.getCorrectLayout(R.layout.upc_addresses_row_details), null);

			TextView typeTV = (TextView) phoneRowView.findViewById(R.id.phone_type_tv);
			typeTV.setText(address.getType());

			TextView nameTV = (TextView) phoneRowView.findViewById(R.id.phone_number_tv);
			nameTV.setText(address.address);

			lin.addView(phoneRowView);
		}
	}

	private void onPhoneClick(SyncPhonesTable.SyncPhone syncPhone, boolean videoCall)
	{
		// The number passes through the inherited fixNumber before dialing; video calls use the
		// longer startCalling overload with fixed flag values.
		String phoneNumber = fixNumber(syncPhone.getNumber());
		if (videoCall)
		{
			PicoUtils.startCalling(this, phoneNumber, null, true, false, true);
		}
		else
		{
			PicoUtils.startCalling(this, phoneNumber);
		}
	}
}
