/*
 * Backs a group's participant list: each row shows a contact's name and photo. Tapping or
 * long-pressing any row except the local user's opens an action dialog. The dialog's entries
 * depend on whether the contact is already known, through the social manager or the synced
 * contacts table, and on the video call preference. Each choice starts a call, opens a
 * conversation, opens the details screen or opens the add or edit contact screen. The context is
 * cast to Activity when a choice runs, so the adapter must be built with an Activity.
 */
package com.oblezo.android.pico.xmpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.photos.XMPPPhotoLoader;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.social.CombineSocialPhotoLoader;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.android.pico.upc.AddContactActivity;
import com.oblezo.android.pico.upc.ContactDetailsActivity;

import java.util.List;

public class XMPPMucPaticipantsAdapter extends BaseAdapter
{
	private final Context context;
	private List<XMPPContact> mucContacts;

	private boolean nativeContacts;

	private ContactPhotoLoader mPhotoLoader;

	/**
	 * Picks the photo source from the same cmms flag that getView uses to choose photo ids and
	 * types.
	 */
	public XMPPMucPaticipantsAdapter(Context context, List<XMPPContact> mucContacts)
	{
		this.context = context;
		this.mucContacts = mucContacts;

		nativeContacts = PicoUtils.getStringBoolean(R.string.cmms_enable);
		mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(),
				R.drawable.default_contact_list_picture, 
				nativeContacts ? new CombineSocialPhotoLoader() : new XMPPPhotoLoader()
);
		mPhotoLoader.setUseRoundImages(PicoUtils.getStringBoolean(R.string.enable_list_round_contact_images));
	}

	@Override
	public int getCount()
	{
		return this.mucContacts.size();
	}

	@Override
	public Object getItem(int position)
	{
		return this.mucContacts.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final XMPPContact contact = this.mucContacts.get(position);
		View v = null;
		// Recycled rows are reused, so the name, photo and listeners are all set again below.
		if (convertView == null)
		{
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int corectLayout = BaseToolbarActivity.getCorrectLayout(R.layout.xmpp_muc_contact_row);
			v = vi.inflate(corectLayout, null);
		}
		else
		{
			v = convertView;
		}

		TextView name = (TextView) v.findViewById(R.id.text);
		name.setText(contact.getName());

		
		ImageView mMPhotoView = (ImageView) v.findViewById(R.id.contacts_list_ImageView_picture);
	    long photoId;
	    String type;
	    // The photo id and type must match the loader chosen in the constructor, as in the
	    // conversation list adapter.
	    if (nativeContacts)
	    {
	    	photoId = contact.getCmmsPhotoId();
	    	type = SocialManager.getInstance().isSocialXmppContact(contact) 
	    			? SocialManager.getInstance().getPhotoIdType(contact) : "NATIVE";
	    }
	    else
	    {
	    	photoId = contact.recordId;
	    	type = "XMPP";
	    }
		mPhotoLoader.loadPhoto(mMPhotoView, photoId, type);

		// The local user's row is recognised because its JID equals the you string. Its listeners
		// are cleared so that a recycled row does not keep another contact's handlers.
		if(!contact.getJID().equals(context.getString(R.string.you)))
		{
			v.setOnClickListener(new View.OnClickListener()
			{
	
				@Override
				public void onClick(View arg0)
				{
					setDialog(contact);
				}
			});
	
			v.setOnLongClickListener(new View.OnLongClickListener()
			{
	
				@Override
				public boolean onLongClick(View v)
				{
					setDialog(contact);
					// Returning true consumes the long press, so the click listener does not also run.
					return true;
				}
			});

		}
		else
		{
			v.setOnClickListener(null);
			v.setOnLongClickListener(null);
		}

		return v;
	}

	private void setDialog(final XMPPContact contact)
	{
		String options[] = null;
		boolean isVideoCallEnabled = Prefs2.getEnum(
				Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN) == Enums.BooleanExtended.TRUE;
		
		boolean isContact = false;
			
		// A contact counts as known when it is social or has a synced entry for its JID. Known
		// contacts get a details entry instead of add and edit, so their array is one entry
		// shorter.
		if(SocialManager.getInstance().isSocialXmppContact(contact)||
				SyncContactsTable.getInstance().getContactByJid(contact.getJID()) != null)
		{
			options = isVideoCallEnabled
					? new String[4]
					: new String[3];
			isContact = true;
		}
		else
		{
			options = isVideoCallEnabled
					? new String[5]
					: new String[4];
			isContact = false;
		}
		// Example: an unknown contact with video enabled gets call, chat, add, edit and video at
		// indices 0 to 4; a known contact without video gets call, chat and details.
		options[0] = context.getString(R.string.call);
		options[1] = context.getString(R.string.chat);
		if (isContact)
		{
			options[2] = context.getString(R.string.details_title);
		}
		else
		{
			options[2] = context.getString(R.string.upc_add_contact_title);
			options[3] = context.getString(R.string.upc_edit_contact_title);
		}
		if (isVideoCallEnabled)
		{
			if (isContact)
				options[3] = context.getString(R.string.upc_video_call_title);
			else
				options[4] = context.getString(R.string.upc_video_call_title);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Uses the SIP user name when it is present and non-empty, otherwise the name derived from
		// the JID; this value feeds the calls and the add and edit screens.
		final String phoneNumber = contact.cmmsData != null && 
				contact.cmmsData.sipUserName != null && 
				!contact.cmmsData.sipUserName.equals("") 
				? contact.cmmsData.sipUserName 
						: XMPPAdapter.getInstance().getNameFromJid(contact.getJID());
		
		// Final copy of isContact for the click handler, because the meaning of each index depends
		// on it.
		final boolean exist = isContact;
		
		builder.setItems(options, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface arg0, int which)
			{
				switch (which)
				{

				case 0:
					PicoUtils.startCalling((Activity)context, phoneNumber);
					break;
				case 1:
					// Opens the conversation and finishes the hosting activity, so going back does
					// not return to the participant list.
					Intent it = new Intent(context, XMPPConversationActivity.class);
					it.putExtra(BaseToolbarActivity.JID, 
							contact.getJID());
					context.startActivity(it);
					((Activity) context).finish();
					break;
				case 2:
					if (exist)
					{
						Intent intent = new Intent(XMPPMucPaticipantsAdapter.this.context,
								ContactDetailsActivity.class);
						// Social contacts are opened by their social id from the social contacts
						// table; all others are opened by JID.
						if(SocialManager.getInstance().isSocialXmppContact(contact))
								intent.putExtra("CONTACT_SOCIAL_ID", 
									SocialContactsTable.getInstance().getContactByJid(contact.getJID()).socialId);
						else
							intent.putExtra(BaseToolbarActivity.JID, 
									contact.getJID());
						context.startActivity(intent);
					}
					else
					{
						// IS_ADD is true here for adding and false in case 3 for editing; both
						// pass the resolved number.
						Intent intent = new Intent(context, AddContactActivity.class);
						intent.putExtra("CAMARA", true);
						intent.putExtra("NUMBER", phoneNumber);
						intent.putExtra("IS_ADD", true);
						context.startActivity(intent);
					}
					break;
				// Index 3 is edit for unknown contacts and the video call entry for known ones, so
				// both paths share this case.
				case 3:
					if (!exist)
					{
						Intent intent = new Intent(context, AddContactActivity.class);
						intent.putExtra("CAMARA", true);
						intent.putExtra("NUMBER", phoneNumber);
						intent.putExtra("IS_ADD", false);
						context.startActivity(intent);
					}
					else 
					{
						PicoUtils.startCalling((Activity) context, phoneNumber, null,
						true, false,true);
					}
					break;
				// Index 4 exists only for unknown contacts when video is enabled.
				case 4:
					PicoUtils.startCalling((Activity) context, phoneNumber, null,
						true, false, true);
					break;
				default:
					break;
				}
				arg0.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public ContactPhotoLoader getPhotoLoader()
	{
		return mPhotoLoader;
	}

}
