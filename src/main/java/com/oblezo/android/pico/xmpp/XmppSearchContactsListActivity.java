/*
 * Shows the XMPP roster in a searchable list and returns the chosen contact to the caller, or lets
 * the user select several contacts to create a room or to return them as an array. onCreate reads
 * the intent flags, installs an empty adapter and sets up the action bar, then starts
 * updateContactListAdapterTask. That task loads the roster in the background and, on the UI
 * thread, builds a fresh adapter that keeps the current selection, the typed-in phone participants
 * and the search text. Contact, social and roster change listeners rerun the task and are
 * unregistered in onDestroy, which also nulls lv so late task results are dropped.
 */
package com.oblezo.android.pico.xmpp;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster.ContactChangedListener;
import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.ContactListFragment.ContactScreenType;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.listadapter.BaseContactListAdapter.ListOnItemClickListener;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.android.pico.xmpp.XMPPContactListAdapter.SelectedContactsListener;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class XmppSearchContactsListActivity extends BaseLangFileActivity {

	/**
	 * Holds the button layout in the action bar. It starts hidden and is shown when the selection
	 * count goes above zero or after a typed number is added in phone style.
	 */
	private LinearLayout layout_2;
	private EditText searchEditText;
	/**
	 * The "muc" extra switches the screen into multi-select mode. The "muc_remove" extra makes
	 * action() return the selection instead of creating a room.
	 */
	private boolean xmppRosterSelection, xmppRosterRemove;
	/**
	 * When set, a picked contact is returned with ON_TRANSFER instead of ON_RESLUT.
	 */
	private boolean transfer;
	public static final String WITH_GROUPS = "WITH_GROUPS";
	private boolean withGroups;
	public static final String TRANSFER = "TRANSFER";
	/**
	 * Defaults to true, so the typed-number row is allowed unless the caller turns it off.
	 */
	private boolean showNewPhone;
	public static final String SHOW_NEW_PHONE = "SHOW_NEW_PHONE";
	public static final int ON_RESLUT = 222;
	public static final int ON_TRANSFER = 333;

	private TextView tvSubtitle;
	private ListView lv;

	private XMPPContactListAdapter listAdapter;

	/**
	 * Holds the JIDs preselected by the caller through "muc_arr". Every adapter built here gets
	 * this array.
	 */
	private String[] mucContacts;
	private String roomName;
	/**
	 * Holds the participants typed as phone numbers rather than picked from the roster. They are
	 * re-inserted on every reload so they survive an adapter rebuild.
	 */
	private List<XMPPContact> mucsNoContacts = new ArrayList<XMPPContact>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xmpp_contacts_list);

		xmppRosterSelection = getIntent().getBooleanExtra("muc", false);
		xmppRosterRemove = getIntent().getBooleanExtra("muc_remove", false);
		withGroups = getIntent().getBooleanExtra(WITH_GROUPS, false);

		mucContacts = getIntent().getStringArrayExtra("muc_arr");
		roomName = getIntent().getStringExtra("roomName");

		transfer = getIntent().getBooleanExtra(TRANSFER, false);

		showNewPhone = getIntent().getBooleanExtra(SHOW_NEW_PHONE, true);

		lv = (ListView) findViewById(R.id.listView1);
		List<XMPPContact> xmppContactList = new ArrayList<XMPPContact>();

		// The list starts empty. The async task replaces this adapter once the roster has loaded.
		listAdapter = new XMPPContactListAdapter(this, xmppContactList,
				R.drawable.default_contact_list_picture, xmppRosterSelection,
				mucContacts, xmppRosterRemove, null);
		// In single-pick mode, tapping a row returns that contact to the caller.
		if (!xmppRosterSelection) {
			listAdapter.setonCreateItemClickListener(listener);
		}

		XMPPContactListAdapter.resetXmppListPosition();

		View view = setActionBarCustomLayout(
				R.layout.xmpp_create_room_action_bar, 5, true);

		TextView tv = (TextView) view.findViewById(R.id.xmpp_create_title_tv);

		layout_2 = (LinearLayout) view
				.findViewById(R.id.xmpp_create_btn_layout);
		tvSubtitle = (TextView) view.findViewById(R.id.xmpp_create_subtitle_tv);

		// In multi-select mode, the Done text runs action() on the current selection.
		if (xmppRosterSelection) {
			TextView createTxt = (TextView) view
					.findViewById(R.id.xmpp_create_tv);

			createTxt.setText(getString(R.string.done));

			layout_2.setVisibility(View.GONE);

			createTxt.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					action();
				}
			});

			// When creating a room, the create-room intent is handed to setIntentClass and carries
			// the room name.
			if (!xmppRosterRemove) {
				Intent cls = new Intent(this, XMPPCreateRoomActivity.class);
				cls.putExtra("roomName", roomName);
				setIntentClass(cls);
				tv.setText(getString(R.string.create_room));
			} else
				tv.setText(getString(R.string.invite_to_room));

			// The counter starts at zero. The onSelect callback set in onPostExecute keeps it
			// current.
			tvSubtitle.setText("0 " + getString(R.string.selected_title));

		} else {
			tvSubtitle.setVisibility(View.GONE);
			layout_2.setVisibility(View.GONE);
		}

		// Chooses the title by precedence: transfer mode first, then single pick, then room
		// invite.
		if (transfer)
			tv.setText(getString(R.string.forward));
		else if (!xmppRosterSelection)
			tv.setText(getString(R.string.compose_message));
		else
			tv.setText(getString(R.string.invite_to_room));

		searchEditText = ((EditText) findViewById(R.id.contact_list_search_et));

		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			// On every edit, resets the shared list position, refreshes the new-phone row,
			// refilters the adapter and rechecks the empty placeholder.
			@Override
			public void afterTextChanged(Editable s) {
				XMPPContactListAdapter.resetXmppListPosition();
				String name = searchEditText.getText().toString();
				updateNewPhone(name);
				listAdapter.setSearchFilter(name);

				setEmptyListBackground();
			}
		});

		setEmptyListBackground();

		// Each of these three sources reruns the loader. All three registrations must be matched
		// in onDestroy.
		BaseSyncContacts.registerContactsChangedListener(contactChangedListener);
		XMPPAdapter.getInstance().getContactRoster()
				.registerOnContactChangedListener(xmppContactChange);

		SocialManager.getInstance().registerSocialChangedListener(
				socialChangedListener);

		new updateContactListAdapterTask().execute(new ContactScreenType[0]);
	}

	/**
	 * Shows the placeholder when there is no adapter or it reports zero rows, as on first display
	 * before the roster loads.
	 */
	private void setEmptyListBackground() {
		LinearLayout iv = (LinearLayout) findViewById(R.id.iv_no_list_layout);

		if (listAdapter != null && listAdapter.getCount() > 0)
			iv.setVisibility(View.GONE);
		else
			iv.setVisibility(View.VISIBLE);

	}

	/**
	 * Offers the typed text as a phone number. The row appears only when showNewPhone is set, the
	 * text is non-empty and the xmpp_phone_style resource is true; otherwise it is hidden.
	 */
	private void updateNewPhone(String name) {

		List<String> overRideList = Arrays.asList(CmsAttributeWrapper
				.getInstance().getSMSOverrideList());

		final LinearLayout ll = (LinearLayout) findViewById(R.id.new_phone_chat_layout);

		if (showNewPhone && !name.equals("")
				&& PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
			ll.setVisibility(View.VISIBLE);

			final TextView tv = (TextView) findViewById(R.id.new_phone_chat_tv);
			tv.setText(name);

			final String phone = name;

			ll.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// In selection mode the number becomes a contact with JID number@domain, for
					// example "5551234@" plus the adapter's domain. It goes into mucsNoContacts so
					// it is displayed and into the adapter's selection so it counts as chosen.
					// Clearing the text hides the row again through afterTextChanged.
					if (xmppRosterSelection) {

						// Add the typed number as an ad-hoc participant that is not in the roster
						XMPPContact mucContact = new XMPPContact(phone + "@"
								+ XMPPAdapter.getInstance().getDomain(), phone);

						mucsNoContacts.add(mucContact);
						listAdapter.getMucContacts().add(mucContact.jid);
						searchEditText.setText("");

						if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style))
							layout_2.setVisibility(View.VISIBLE);

						new updateContactListAdapterTask()
								.execute(new ContactScreenType[0]);

					} else {
						// In single-pick mode, the number is resolved to a JID through
						// BaseSyncContacts and returned with ON_RESLUT.
						Intent data = new Intent();

						String jid = BaseSyncContacts
								.getJidForPhoneNumber(phone);
						data.putExtra(BaseToolbarActivity.JID, jid);

						Activity parent = getParent();

						// When this activity is embedded in a parent activity, the result is set
						// on the parent; otherwise it is set on itself.
						parent = parent != null ? parent : XmppSearchContactsListActivity.this;

						parent.setResult(ON_RESLUT, data);

						XmppSearchContactsListActivity.this.finish();

					}

				}
			});
		} else {
			ll.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing when no contact is selected. Because array is sized to the selection, toArray
	 * fills it and returns that same array, so array and resArray hold the same JIDs.
	 */
	private void action() {
		List<String> mucContacts = listAdapter.getMucContacts();

		if (mucContacts.isEmpty())
			return;

		String[] array = new String[mucContacts.size()];
		String[] resArray = listAdapter.getMucContacts().toArray(array);

		// In remove mode, the selected JIDs go back to the caller under "muc_arr".
		if (xmppRosterRemove) {

			Intent data = new Intent();
			data.putExtra("muc_arr", array);

			Activity parent = getParent();

			parent = parent != null ? parent : XmppSearchContactsListActivity.this;

			parent.setResult(ON_RESLUT, data);

			finish();
		} else {

			// Creating a room requires a non-empty name; otherwise a toast reports the missing
			// name.
			if (roomName != null && !roomName.equals("")) {
				List<String> arr = new ArrayList<String>();
				if (resArray != null)
					for (String str : resArray) {
						arr.add(str);
					}

				// "roomNamePhoneDesign" marks the phone-style group. That path opens the
				// conversation right after creating the room and inviting, and skips putRoom.
				boolean isPhoneGroup = roomName
						.equals("roomNamePhoneDesign");

				// makeGroup may return null. In that case a plain group named roomName is created
				// with the default group id.
				XMPPMucGroup mucGroup = null;
				if (isPhoneGroup)
					mucGroup = XMPPPhoneUtils.makeGroup(arr);

				if (mucGroup == null) {
					mucGroup = new XMPPMucGroup();
					mucGroup.name = roomName;
				}

				// A null room means creation failed and produces the connection error toast.
				String room = XMPPAdapter.getInstance().mvMucCreateRoom(
						mucGroup.name, mucGroup.groupId);

				if (room != null) {
					// In the phone-group path, the conversation opens whatever mvMucInvite
					// returns.
					if (isPhoneGroup) {
						XMPPAdapter.getInstance().mvMucInvite(room, arr);

						XmppSearchContactsListActivity.this
								.startActivity(new Intent(
										XmppSearchContactsListActivity.this,
										XMPPConversationActivity.class)
										.putExtra(BaseToolbarActivity.JID, room));
						XmppSearchContactsListActivity.this.finish();

					}else if (XMPPAdapter.getInstance().mvMucInvite(room, arr)) {
						XMPPAdapter.getInstance().putRoom(room, roomName, arr);

						XmppSearchContactsListActivity.this
								.startActivity(new Intent(
										XmppSearchContactsListActivity.this,
										XMPPConversationActivity.class)
										.putExtra(BaseToolbarActivity.JID, room));
						XmppSearchContactsListActivity.this.finish();

					} else {
						GUIUtils.createToast(
								XmppSearchContactsListActivity.this,
								getString(R.string.connection_error_title));
					}
				} else {
					GUIUtils.createToast(XmppSearchContactsListActivity.this,
							getString(R.string.connection_error_title));
				}
			} else {
				GUIUtils.createToast(XmppSearchContactsListActivity.this,
						getString(R.string.room_no_name_error));
			}

		}

	}

	/**
	 * Reloads go through handler, so the task starts on the handler's thread rather than the
	 * caller's. The reload is skipped while handler is null.
	 */
	BaseSyncContacts.SyncContactsChangedListener contactChangedListener = new BaseSyncContacts.SyncContactsChangedListener() {
		@Override
		public void contactsChanged() {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						new updateContactListAdapterTask()
								.execute(new ContactScreenType[0]);
					}
				});
			}
		}
	};

	SocialManager.SocialChangedListener socialChangedListener = new SocialManager.SocialChangedListener() {

		@Override
		public void socialChanged() {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						new updateContactListAdapterTask()
								.execute(new ContactScreenType[0]);
					}
				});
			}
		}

	};

	/**
	 * Unlike the other two listeners, this one posts without checking handler for null.
	 */
	private final ContactChangedListener xmppContactChange = new ContactChangedListener() {

		@Override
		public void contactsChanged(List<String> from) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					new updateContactListAdapterTask()
							.execute(new ContactScreenType[0]);
				}
			});
		}
	};

	/**
	 * Loads the roster, with social entries, in doInBackground. onPostExecute rebuilds the adapter
	 * on the UI thread.
	 */
	private class updateContactListAdapterTask extends
			AsyncTask<ContactScreenType, Void, Void> {

		private List<XMPPContact> xmppContactList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(ContactScreenType... params) {
			// Passes null and !withGroups straight to the roster's getContactswithSocial.
			xmppContactList = XMPPAdapter
					.getInstance()
					.getContactRoster()
					.getContactswithSocial(null, !withGroups);

			Log.d("aaa", "xmppContactList: " + xmppContactList.size());

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// lv is null after onDestroy, so a task finishing late leaves the destroyed screen
			// alone.
			if (lv != null) {

				// Each typed contact is inserted at index 0, which reverses their order: adding A
				// and then B lists B, A, then the roster.
				for (XMPPContact mucContact : mucsNoContacts)
					xmppContactList.add(0, mucContact);

				// Keep the current selection across adapter rebuilds
				List<String> mucContacts = new ArrayList<String>();
				if (XmppSearchContactsListActivity.this.listAdapter != null)
					mucContacts = XmppSearchContactsListActivity.this.listAdapter
							.getMucContacts();

				// The new adapter still receives the caller's "muc_arr" preselection.
				// setMucContacts then replaces it with the live selection.
				listAdapter = new XMPPContactListAdapter(
						XmppSearchContactsListActivity.this, xmppContactList,
						R.drawable.default_contact_list_picture,
						xmppRosterSelection, XmppSearchContactsListActivity.this.mucContacts,
						xmppRosterRemove, lv);

				listAdapter.setMucContacts(mucContacts);
				// Reapplies the current search text so a reload does not clear the filter.
				listAdapter.setSearchFilter(searchEditText.getText().toString());
				if (!xmppRosterSelection) {
					listAdapter.setonCreateItemClickListener(listener);
				} else {
					// Keeps the Done layout and the counter in step with the selection. For
					// example, three selected contacts show "3" followed by the selected label,
					// and zero hides the layout.
					listAdapter
							.setSelectedContactsListener(new SelectedContactsListener() {

								@Override
								public void onSelect(int size) {

									if (size == 0) {
										layout_2.setVisibility(View.GONE);
									} else {
										layout_2.setVisibility(View.VISIBLE);
									}
									tvSubtitle.setText(""
											+ size
											+ " "
											+ getString(R.string.selected_title));
								}
							});
				}
				lv.setAdapter(listAdapter);
				listAdapter.notifyDataSetChanged();

				setListPosition();

				setEmptyListBackground();
			}
		}
	}

	/**
	 * pos indexes the adapter's getContectList. The row's JID is returned with ON_TRANSFER in
	 * transfer mode and ON_RESLUT otherwise.
	 */
	private ListOnItemClickListener listener = new ListOnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int pos, long id) {
			Intent data = new Intent();
			String jid = ((XMPPContact) listAdapter.getContectList().get(pos)).jid;
			data.putExtra(BaseToolbarActivity.JID, jid);

			Activity parent = getParent();

			parent = parent != null ? parent : XmppSearchContactsListActivity.this;

			if (transfer) {
				parent.setResult(ON_TRANSFER, data);
			} else {
				parent.setResult(ON_RESLUT, data);
			}

			XmppSearchContactsListActivity.this.finish();
		}
	};

	/**
	 * In room-creation mode, Back reopens the create-room screen with the same room name instead
	 * of just closing. Returning true consumes the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && xmppRosterSelection
				&& !xmppRosterRemove) {

			Intent cls = new Intent(this, XMPPCreateRoomActivity.class);
			cls.putExtra("roomName", roomName);

			startActivity(cls);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	};

	/**
	 * Nulls lv first so pending tasks do nothing, removes the three listeners and stops the
	 * adapter's photo loader.
	 */
	@Override
	protected void onDestroy() {
		lv = null;
		BaseSyncContacts
				.unregisterContactsChangedListener(contactChangedListener);
		XMPPAdapter.getInstance().getContactRoster()
				.unregisterOnContactChangedListener(xmppContactChange);
		SocialManager.getInstance().unregisterSocialChangedListener(
				socialChangedListener);
		if (listAdapter != null)
			listAdapter.getPhotoLoader().stop();
		super.onDestroy();
	}

	/**
	 * Resumes photo loading paused in onPause.
	 */
	public void onResume() {
		super.onResume();
		if (listAdapter != null)
			listAdapter.getPhotoLoader().resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (listAdapter != null)
			listAdapter.getPhotoLoader().pause();
	}

	/**
	 * Scrolls to the shared static position only when it is not -1.
	 */
	private void setListPosition() {

		if (XMPPContactListAdapter.xmppListPosition != -1) {
			lv.setSelection(XMPPContactListAdapter.xmppListPosition);
			lv.invalidate();
		}

	}

}
