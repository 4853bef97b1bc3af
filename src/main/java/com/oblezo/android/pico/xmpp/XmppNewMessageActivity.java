/*
 * Starts a new conversation with one or more recipients. They can come from a filtered contact
 * list, the contact picker screen, the GROUP intent extra, or free text typed into a tag field.
 * messageList holds the chosen recipients, and refreshText writes it back into the tag field as
 * comma-terminated names; the TagEditText callbacks keep the list in step as tags are entered,
 * removed or validated. One recipient is addressed by its own jid, while several go through
 * XMPPPhoneUtils.makeGroup and the group id is used. The send button also sends the typed text on
 * a background thread, whereas the floating button only opens the conversation.
 */
package com.oblezo.android.pico.xmpp;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.ContactListFragment;
import com.oblezo.android.pico.fragments.XMPPRecentChatsFragment;
import com.oblezo.android.pico.ui.TagEditText;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;

public class XmppNewMessageActivity extends BaseLangFileActivity {

	private XMPPNewMessageListAdapter adapter;
	public static final String GROUP = "GROUP";
	/**
	 * Latest search text from the tag field, passed to the adapter as it changes.
	 */
	private String filter = "";
	/**
	 * Chosen recipients in tag order; onRemoveText removes by tag index, so this order must match
	 * the tags shown.
	 */
	private List<XMPPContact> messageList = new ArrayList<>();
	/**
	 * Written in the AsyncTask's background step and read in onPostExecute on the UI thread.
	 */
	private List<XMPPContact> xmppContactList;
	private TagEditText contactEt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xmpp_new_message);

		View customView = setActionBarCustomLayout(R.layout.xmpp_create_room_action_bar, 5, true);
		TextView title = (TextView) customView.findViewById(R.id.xmpp_create_title_tv);
		LinearLayout btnLayout = (LinearLayout) customView.findViewById(R.id.xmpp_create_btn_layout);
		TextView subtitle = (TextView) customView.findViewById(R.id.xmpp_create_subtitle_tv);


		title.setText(R.string.xmpp_new_message);

		subtitle.setVisibility(View.GONE);
		btnLayout.setVisibility(View.GONE);

		final ImageView contactListBtn = (ImageView) findViewById(R.id.contact_list_iv);
		contactListBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the picker for a result under request code 222, which onActivityResult
				// reads back from the "muc_arr" extra.
				Intent intent = new Intent(XmppNewMessageActivity.this, XmppSearchContactsListActivity.class);
				intent.putExtra("muc", true);
				intent.putExtra("muc_remove", true);
				intent.putExtra("WITH_GROUPS", false);
				intent.putExtra("SHOW_NEW_PHONE", false);
				startActivityForResult(intent, 222);
			}
		});

		contactEt = (TagEditText) findViewById(R.id.contact_list_search_et);
		contactEt.setHandler(handler);
		contactEt.setOnSearchTextChange(new TagEditText.Callback() {
			@Override
			public void onEnter(String text) {
				String trim = text.trim();
				if (trim.isEmpty()) {
					return;
				}
				messageList.add(new XMPPContact(trim, trim));
			}

			@Override
			public void onNewText(String str) {
				filter = str;
				adapter.setFirst(filter);
			}

			@Override
			public void onRemoveText(String s, int index) {
				// An index past the end of the list is ignored, so a tag that never got a list
				// entry removes nothing.
				if (messageList.size() <= index) {
					return;
				}

				messageList.remove(index);
				adapter.removeFirst();
			}

			@Override
			public void validateList(String[] arr) {
				// Only when the field holds more tags than the list is the last tag added; for
				// example, tags [a, b, c] with two recipients adds c, and an equal or smaller
				// count changes nothing.
				if (arr.length > messageList.size()) {
					String name = arr[arr.length - 1];
					messageList.add(new XMPPContact(name, name));
				}
			}
		});

		final EditText chatEt = (EditText) findViewById(R.id.conversation_message_et);

		Button sendButton = (Button) findViewById(R.id.conversation_send_btn);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String msg = chatEt.getText().toString();
				// Needs at least one recipient and non-empty text.
				if (messageList.isEmpty() || msg.isEmpty()) {
					return;
				}
				Intent conversationIntent = new Intent(XmppNewMessageActivity.this, XMPPConversationActivity.class);
				Bundle bundle = new Bundle();
				// With several recipients, their jids go to makeGroup and the group id becomes
				// both the conversation target and the send target, sent with true as the third
				// argument; a single recipient uses its own jid with false.
				if (messageList.size() > 1) {
					List<String> l = new ArrayList<>();
					for (XMPPContact c : messageList) {
						l.add(c.getJID());
					}
					final XMPPMucGroup group = XMPPPhoneUtils.makeGroup(l);
					bundle.putString(BaseToolbarActivity.JID, group.groupId);
					// The send runs on its own thread while this screen opens the conversation and
					// finishes without waiting for the send result.
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							XMPPAdapter.getInstance().sendMessage(group.groupId, msg, true);
						}
					});
					t.start();
				} else {
					bundle.putString(BaseToolbarActivity.JID, messageList.get(0).getJID());
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							XMPPAdapter.getInstance().sendMessage(messageList.get(0).getJID(), msg, false);
						}
					});
					t.start();
				}

				conversationIntent.putExtras(bundle);
				startActivity(conversationIntent);
				finish();
			}
		});

		ListView listView = (ListView) findViewById(R.id.contacts_listview);
		adapter = new XMPPNewMessageListAdapter(this, listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Tapping a row adds that contact unless already present, then rewrites the tag
				// field.
				XMPPContact contact = adapter.getContact(i);
				addToList(contact);
				refreshText();
			}
		});

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.message_float_btn);
		fab.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(0, 0, 0)));
		fab.setBackgroundTintList(ColorStateList.valueOf(XMPPRecentChatsFragment.floatingButtonColor));
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String s = contactEt.getText().toString();
				// Unless the text ends with a comma, the last segment counts as a recipient:
				// "Ann,bo" adds "bo" as a placeholder contact, while an empty field splits into
				// one empty segment and adds nothing.
				if (!s.endsWith(",")) {
					String[] arr = s.split(",");
					if (arr.length > 0) {
						String ss = arr[arr.length - 1];
						Log.d("aaa", "ssss " + ss);
						if (!ss.isEmpty()) {
							messageList.add(new XMPPContact(ss, ss));
						}
					}
				}
				if (messageList.isEmpty()) {
					return;
				}
				Intent conversationIntent = new Intent(XmppNewMessageActivity.this, XMPPConversationActivity.class);
				Bundle bundle = new Bundle();
				// Same recipient handling as the send button, but no message is sent; only the
				// conversation opens.
				if (messageList.size() > 1) {
					List<String> l = new ArrayList<>();
					for (XMPPContact c : messageList) {
						l.add(c.getJID());
					}

					final XMPPMucGroup group = XMPPPhoneUtils.makeGroup(l);
					bundle.putString(BaseToolbarActivity.JID, group.groupId);
				} else {
					bundle.putString(BaseToolbarActivity.JID, messageList.get(0).getJID());
				}

				conversationIntent.putExtras(bundle);
				startActivity(conversationIntent);
				finish();
			}
		});
		// Loads the contact list off the UI thread; doInBackground does not read the empty
		// parameter array.
		new updateContactListAdapterTask().execute(new ContactListFragment.ContactScreenType[0]);

		// Each GROUP entry is passed through getJidFromName before lookup, unknown jids become
		// placeholder contacts, and the tag field is redrawn once after all are added.
		String[] arr = getIntent().getStringArrayExtra(GROUP);
		if (arr != null) {
			for (String jid : arr) {
				jid = XMPPAdapter.getInstance().getJidFromName(jid);
				XMPPContact contact = XMPPContactsTable.getInstance().getContact(jid);
				if (contact == null) {
					contact = new XMPPContact(jid, jid);
				}
				addToList(contact);
			}
			refreshText();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results without data are ignored, whatever the request code.
		if (data == null)
			return;

		if (requestCode == 222) {
			String[] arr = data.getStringArrayExtra("muc_arr");
			if (arr != null) {
				for (String jid : arr) {
					// As with the GROUP extra, a jid with no stored contact gets a placeholder
					// contact.
					XMPPContact contact = XMPPContactsTable.getInstance().getContact(jid);
					if (contact == null) {
						contact = new XMPPContact(jid, jid);
					}
					addToList(contact);
				}
				refreshText();
			}

		}

	}

	private void addToList(XMPPContact contact) {
		// Duplicate detection relies on XMPPContact's equals through contains.
		if (!messageList.contains(contact)) {
			messageList.add(contact);
		}
	}

	private void refreshText() {
		String text = "";
		for (XMPPContact aMessageList : messageList) {
			// Commas in a name become spaces so split(",") on the field cannot break one name into
			// two tags; each entry then ends with a comma.
			text += GUIUtils.fixStringFormat(aMessageList.getName().replace(",", " "), 10) + ",";
		}

		// The field is rewritten only when the rendered text differs from what it already shows.
		if (!text.equals(contactEt.getText().toString())) {
			contactEt.setText(text);
		}
	}

	private class updateContactListAdapterTask extends AsyncTask<ContactListFragment.ContactScreenType, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(ContactListFragment.ContactScreenType... params) {

			// Gets regular contacts list
			xmppContactList = XMPPAdapter.getInstance().getContactRoster().getContactswithSocial(null, true);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after the load and hands the loaded list to the adapter.
			adapter.setListItems(xmppContactList);
		}

	}

}
