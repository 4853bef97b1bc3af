/*
 * Edits the local user's presence: one of six show types plus free status text, saved on a
 * background thread when the user taps save, after which the screen closes. The selected type
 * lives in currentSelectedStatus, and setStatusText uses the old value to decide whether the text
 * field still holds a default label. A roster listener registered in onCreate and removed in
 * onDestroy keeps the subscriptions button visible only while there are subscription entries.
 * Other buttons open the subscription and add-contact screens and a ringtone picker whose choice
 * is stored as the incoming message sound.
 */
package com.oblezo.android.pico.xmpp;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.engine.xmpp.contact.XMPPLocalUser;
import com.oblezo.android.engine.xmpp.contact.XMPPSubscriptionContact;
import com.oblezo.android.engine.xmpp.extras.XMPPUtils;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs2;

import java.util.List;

public class XMPPProfileActivity extends BaseToolbarActivity
{

	protected static final String TAG = "XMPPProfileActivity";
	
	/**
	 * Show type picked on screen; setStatusText compares the text field to this old value before
	 * overwriting the field, so the value must be updated last.
	 */
	private XMPPUtils.XMPPShowType currentSelectedStatus;
	private EditText statusTv;
	private Button subscribes;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xmpp_profile);
		initGui();
		
		// Paired with the unregister in onDestroy; the listener keeps the subscriptions button in
		// step with roster changes while this screen exists.
		XMPPAdapter.getInstance().getContactRoster().registerOnContactChangedListener(xmppContactChange);
	}
	
	protected void initGui()
	{
		final XMPPLocalUser userInfo = XMPPAdapter.getInstance().getLocalUser();
		// currentSelectedStatus and the saved text are set before setStatusText runs, because it
		// reads both; with old and new type equal, it only fills in the type's label when the text
		// is empty.
		currentSelectedStatus = userInfo.getShowType();
		statusTv = (EditText) findViewById(R.id.my_status_edit_status);
		statusTv.setText(userInfo.getStatusText());
		setStatusText(currentSelectedStatus);
		
		ImageButton deleteBtn = (ImageButton) findViewById(R.id.my_status_delete_btn);
		deleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String current = statusTv.getText().toString();
				// Removes one trailing character per tap; an empty field is left alone.
				if (current.equals("") == false) {
					statusTv.setText(current.substring(0,current.length()-1));
				}
			}
		});
		
		deleteBtn.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				statusTv.setText("");
				// Returning false reports the long press as not handled.
				return false;
			}
		});
		

		Button saveBtn = (Button) findViewById(R.id.my_status_save_btn);
		saveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// setStatus runs on a worker thread with the type and text as they stand when it
				// runs, and its result goes to showXmppError; the screen finishes right away
				// without waiting.
				new Thread(new Runnable(){
					public void run() {
						boolean success = userInfo.setStatus(currentSelectedStatus, statusTv.getText().toString());
						showXmppError(success, R.string.connection_error_message);
					}
				}).start();
				
				finish();
			}
		});
		
		
		LinearLayout statusAvailableLayout = (LinearLayout) findViewById(R.id.my_status_available_layout);
		LinearLayout statusOfflineLayout = (LinearLayout) findViewById(R.id.my_status_offline_layout);
		LinearLayout statusAwayLayout = (LinearLayout) findViewById(R.id.my_status_away_layout);
		LinearLayout statusDNDLayout = (LinearLayout) findViewById(R.id.my_status_dnd_layout);
		LinearLayout statusBRBLayout = (LinearLayout) findViewById(R.id.my_status_brb_layout);
		LinearLayout statusInvisibleLayout = (LinearLayout) findViewById(R.id.my_status_invisible_layout);

		// Each row only changes the selection and icon; nothing is sent until save.
		statusAvailableLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setStatusText(XMPPUtils.XMPPShowType.AVAILABLE);
			}
		});
		statusOfflineLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setStatusText(XMPPUtils.XMPPShowType.OFFLINE);
			}
		});
		statusAwayLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setStatusText(XMPPUtils.XMPPShowType.AWAY);
			}
		});
		statusDNDLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setStatusText(XMPPUtils.XMPPShowType.DND);
			}
		});
		statusBRBLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setStatusText(XMPPUtils.XMPPShowType.BRB);
			}
		});
		statusInvisibleLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setStatusText(XMPPUtils.XMPPShowType.INVISIBLE);
			}
		});
		
		subscribes = (Button)findViewById(R.id.subscribes_btn);
		subscribes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(XMPPProfileActivity.this, XMPPSubscriptionsActivity.class);
				startActivity(intent);
			}
		});
		// Sets the initial visibility; later changes come through xmppContactChange.
		setSubscribeBtn();
		
		Button addContact = (Button)findViewById(R.id.add_contact);
		addContact.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(XMPPProfileActivity.this, XMPPAddContactActivity.class);
				startActivity(intent);
			}
		});
		
		Button notificationSound = (Button)findViewById(R.id.notification_sound);
		notificationSound.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
			    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
			    // Request code 5 is the one onActivityResult checks; passing a null existing URI
			    // opens the picker with nothing preselected.
			    startActivityForResult(intent, 5);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) { 
	if (resultCode == RESULT_OK && requestCode == 5) {
	    Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
	    // The picker returns a null URI when silent is chosen, which leaves the stored sound
	    // unchanged.
	    if (uri != null) {
	    	Prefs2.setString(Prefs2.PF.XMPP_INCOMING_MESSAGE_SOUND, uri.toString());
	    } 
	} 
	} 
	
	private final XMPPContactRoster.ContactChangedListener xmppContactChange = new XMPPContactRoster.ContactChangedListener()
	{

		@Override
		public void contactsChanged(List<String> changedContacts)
		{
			// The check and button change are posted to handler rather than run inside the roster
			// callback, and act only when the roster reports a subscription change.
			handler.post(new Runnable() {
				
				@Override
				public void run()
				{

					if (XMPPAdapter.getInstance().getContactRoster().isSubscribtionChanged()) {
						setSubscribeBtn();						
					}
					
				}
			});
		}
	};
	
	private void setStatusText(XMPPUtils.XMPPShowType statusType) {
		
		// All six icons are hidden first so that exactly one is visible after the switch.
		ImageView status_available_icon = (ImageView) findViewById(R.id.my_status_available_icon);
		status_available_icon.setVisibility(View.GONE);
		ImageView status_away_icon = (ImageView) findViewById(R.id.my_status_away_icon);
		status_away_icon.setVisibility(View.GONE);
		ImageView status_brb_icon = (ImageView) findViewById(R.id.my_status_brb_icon);
		status_brb_icon.setVisibility(View.GONE);
		ImageView status_dnd_icon = (ImageView) findViewById(R.id.my_status_dnd_icon);
		status_dnd_icon.setVisibility(View.GONE);
		ImageView status_invisible_icon = (ImageView) findViewById(R.id.my_status_invisible_icon);
		status_invisible_icon.setVisibility(View.GONE);
		ImageView status_offline_icon = (ImageView) findViewById(R.id.my_status_offline_icon);
		status_offline_icon.setVisibility(View.GONE);
		
		switch (statusType) {
		case AVAILABLE:
			status_available_icon.setVisibility(View.VISIBLE);
			break;
		case AWAY:
			status_away_icon.setVisibility(View.VISIBLE);
			break;
		case BRB:
			status_brb_icon.setVisibility(View.VISIBLE);
			break;
		case DND:
			status_dnd_icon.setVisibility(View.VISIBLE);
			break;
		case INVISIBLE:
			status_invisible_icon.setVisibility(View.VISIBLE);
			break;
		case OFFLINE:
			status_offline_icon.setVisibility(View.VISIBLE);
			break;
		}
		
		// Text is replaced by the new type's label only if it is empty or still equals the old
		// type's label: with AWAY selected and AWAY's label in the field, tapping DND writes DND's
		// label, while custom text such as at lunch is kept.
		if (statusTv != null) {
			String s = statusTv.getText().toString();
			if (s == null || s.equals("")) {
				s = statusType.getStatusTypeAsString();
			} else if (s.equals(currentSelectedStatus.getStatusTypeAsString())) {
				s = statusType.getStatusTypeAsString();
			} 
			
			statusTv.setText(s);
		}
		
		currentSelectedStatus = statusType;
	}
	
	private void setSubscribeBtn() {
		List<XMPPSubscriptionContact> list = XMPPAdapter.getInstance().getContactRoster().getSubscriptionList();
		// Shown only while the roster's subscription list is non-empty.
		if (list.size() > 0) {
			subscribes.setVisibility(View.VISIBLE);
		} else {
			subscribes.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDestroy() {
		XMPPAdapter.getInstance().getContactRoster().unregisterOnContactChangedListener(xmppContactChange);
		super.onDestroy();
	}
}
