/*
 * Shows a group chat's info screen: the group name and a list of participants built from the muc
 * table, with a final row for the local user. A roster listener is registered in onCreate and
 * removed in onDestroy; it refreshes the displayed group name whenever contacts change. The edit
 * icon opens the group name screen. In phone style, an action-bar Edit button instead passes all
 * participant JIDs to the new message screen and closes this one. The adapter's photo loader is
 * paused in onPause and stopped in onDestroy.
 */
package com.oblezo.android.pico.xmpp;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;

import java.util.ArrayList;
import java.util.List;

public class XMPPMucParticipantsActivity 
extends BaseLangFileActivity
{
	private ListView lv;
	private XMPPMucPaticipantsAdapter listAdapter;
	public final static String GROUP = "GROUP";
	private String groupId;

	/**
	 * Reacts to any contacts change, whichever JIDs are reported, by reloading the group contact
	 * and resetting the name; the view update is posted through handler rather than done inside
	 * the callback.
	 */
	private final XMPPContactRoster.ContactChangedListener contactChangedListener = new XMPPContactRoster.ContactChangedListener()
	{

		@Override
		public void contactsChanged(List<String> jids)
		{
			handler.post(new Runnable()
			{

				@Override
				public void run()
				{
					XMPPContact tempContact = XMPPContactsTable.getInstance().getContact(groupId);
					TextView groupName = (TextView) findViewById(R.id.group_name_tv);
					groupName.setText(tempContact.getName());
				}
			});

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xmpp_muc_paticipants);
		lv = (ListView) findViewById(R.id.listView1);
		// The group id comes from the GROUP extra and is the key for both the participant lookup
		// and the group contact lookup.
		groupId = getIntent().getStringExtra(GROUP);
		final List<String> contacts = XMPPMucsTable.getInstance().getContactsByMuc(groupId);
		XMPPContact groupContact = XMPPContactsTable.getInstance().getContact(groupId);
		setList(contacts);
		TextView groupName = (TextView) findViewById(R.id.group_name_tv);

		// A scrolling movement method lets a long group name scroll inside its TextView.
		groupName.setMovementMethod(new ScrollingMovementMethod());
		groupName.setText(groupContact.getName());

		TextView groupDate = (TextView) findViewById(R.id.group_date_tv);
		groupDate.setVisibility(View.GONE);

		ImageView editBtn = (ImageView) findViewById(R.id.edit_group_name_btn);
		editBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(XMPPMucParticipantsActivity.this, XmppGroupNameActivity.class)
						.putExtra("GROUP", groupId));
			}
		});

		// Registered after the name is first set; the unregister in onDestroy must match this
		// call.
		XMPPAdapter.getInstance().getContactRoster().registerOnContactChangedListener(contactChangedListener);
		View actionBar = setActionBarCustomLayout(R.layout.xmpp_create_room_action_bar, 5, true);
		((TextView) actionBar.findViewById(R.id.xmpp_create_title_tv)).setText(getString(R.string.group_info));
		((TextView) actionBar.findViewById(R.id.xmpp_create_subtitle_tv)).setVisibility(View.GONE);
		LinearLayout btnLayout = ((LinearLayout) actionBar.findViewById(R.id.xmpp_create_btn_layout));
		btnLayout.setVisibility(View.GONE);
		// In phone style, the title block is hidden and the action-bar button is shown with the
		// Edit label.
		if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style))
		{
			findViewById(R.id.title_layout).setVisibility(View.GONE);
			btnLayout.setVisibility(View.VISIBLE);
			TextView btn = (TextView) actionBar.findViewById(R.id.xmpp_create_tv);
			btn.setText(getString(R.string.edit));
			btn.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Copies the participant JIDs loaded in onCreate into an array and sends it
					// under GROUP, the same key that carries a single group id to the name screen.
					String[] iimArray = new String[contacts.size()];
					String[] temp = contacts.toArray(iimArray);
					Intent next = new Intent(XMPPMucParticipantsActivity.this, XmppNewMessageActivity.class);
					next.putExtra("GROUP", temp);
					startActivity(next);
					finish();
				}
			});
		}
	}

	/**
	 * A JID with no roster entry still gets a row, using a placeholder contact built from the id
	 * alone; a null list produces only the local user's row.
	 */
	private void setList(List<String> contacts)
	{
		List<XMPPContact> tempList = new ArrayList<XMPPContact>();

		if(contacts != null)
		{
			for(String id : contacts)
			{
				XMPPContact contact = XMPPAdapter.getInstance().getContactRoster().getContact(id);
				if(contact == null)
				{
					contact = new XMPPContact(id, id);
				}
	
				tempList.add(contact);
			}
		}

		// The local user's row uses the localized you string, which the adapter compares with each
		// row's JID to skip click handling.
		String you = getString(R.string.you);
		tempList.add(new XMPPContact(you, you));
		listAdapter = new XMPPMucPaticipantsAdapter(this, tempList);
		lv.setAdapter(listAdapter);
	}

	@Override
	protected void onDestroy()
	{
		// Unregistered before super.onDestroy so no change callback reaches this activity
		// afterwards; the photo loader is stopped after.
		XMPPAdapter.getInstance().getContactRoster().unregisterOnContactChangedListener(contactChangedListener);
		super.onDestroy();
		if (listAdapter != null)
		{
			listAdapter.getPhotoLoader().stop();
		}
	}

	@Override
	public void onPause()
	{
		if (listAdapter != null)
		{
			listAdapter.getPhotoLoader().pause();
		}
		super.onPause();
	}
}
