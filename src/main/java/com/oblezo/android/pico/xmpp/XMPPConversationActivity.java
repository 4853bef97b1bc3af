/*
 * Shows and drives one chat conversation. onCreate lowercases the JID, looks it up as a contact to
 * decide the group mode and the title, binds the conversation's messages to the list adapter, and
 * wires up the text box and the send button. Between onResume and onPause the screen sets the
 * callback handler's current JID and listens for message list changes; each relevant change is
 * posted to the main thread, where the conversation is reloaded and its unread count cleared.
 * Sends run on new threads, off the UI thread.
 */
package com.oblezo.android.pico.xmpp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.XMPPCallbackHandler;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.engine.xmpp.messages.XMPPMessageList;
import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.contentsharing.ContentType;

import java.util.List;

/**
 * One conversation, with a contact or a group, named by the JID extra: its messages, newest
 * last, and a text box whose text is sent on the send button; where content sharing is on, the
 * menu attaches a picture, and in a group it opens the participants. While it is open its
 * messages count as read and raise no notification. Without a JID the new message screen opens
 * instead.
 */
public class XMPPConversationActivity extends BaseLangFileActivity {

	private static final int MENU_DELETE = 1;
	private static final int MENU_ATTACH_PICTURE = 2;
	private static final int MENU_PARTICIPANTS = 3;

	/**
	 * Set when shared content got its picture, so an open conversation draws its rows again.
	 */
	public static boolean refreshPhotos;

	/**
	 * Created with the activity on the main thread, so the runnables posted from the list listener
	 * run there.
	 */
	private final Handler handler = new Handler();
	private String jid;
	private boolean isGroup;
	/**
	 * Whether the last notice said the user is typing; it starts false, so the first non-empty
	 * text sends a typing notice.
	 */
	private boolean typing;
	private XMPPMessageListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		jid = getIntent().getStringExtra(BaseToolbarActivity.JID);
		if (jid == null) {
			startActivity(new Intent(this, XmppNewMessageActivity.class));
			finish();
			return;
		}
		// The lowercased form is used for every lookup, send and comparison below, including the
		// equals check in messageListChanged.
		jid = jid.toLowerCase();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.xmpp_conversation);

		XMPPContact contact = XMPPAdapter.getInstance().getContactRoster().getContact(jid);
		// A JID that is not in the roster is treated as a one-to-one chat and titled with the name
		// derived from the JID.
		isGroup = contact != null && contact.isGroup;
		setTitle(contact != null ? contact.getName() : XMPPAdapter.getInstance().getNameFromJid(jid));

		adapter = new XMPPMessageListAdapter(this, XMPPAdapter.getInstance().getMessageList().getConversation(jid),
				new XMPPMessageListAdapter.MessageLongClick() {
					@Override
					public void onClick() {
						// Long clicks change the selection, and the menu shows delete only while
						// something is selected, so the menu must be rebuilt.
						invalidateOptionsMenu();
					}

					@Override
					public void onReClick() {
						invalidateOptionsMenu();
					}

					@Override
					public void onAudioClick(XMPPMessage message) {
						adapter.setPlayingAudioMessageId(message.recordId, true);
					}
				});
		((ListView) findViewById(R.id.conversation_list)).setAdapter(adapter);

		final EditText messageEt = (EditText) findViewById(R.id.conversation_message_et);
		// Typing notices are sent only in one-to-one chats.
		if (!isGroup) {
			messageEt.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Only a change between typing and not typing is sent.
					final boolean isTyping = s.length() > 0;
					if (isTyping != typing) {
						typing = isTyping;
						new Thread(new Runnable() {
							@Override
							public void run() {
								XMPPAdapter.getInstance().sendTypingMessage(jid, isTyping);
							}
						}).start();
					}
				}
			});
		}

		Button sendBtn = (Button) findViewById(R.id.conversation_send_btn);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The text is trimmed before the empty check, so a message of only spaces is not
				// sent. The box is cleared before the send starts, which in a one-to-one chat also
				// sends the not-typing notice.
				final String text = messageEt.getText().toString().trim();
				if (text.isEmpty()) {
					return;
				}
				messageEt.setText("");
				new Thread(new Runnable() {
					@Override
					public void run() {
						XMPPAdapter.getInstance().sendMessage(jid, text, isGroup);
					}
				}).start();
			}
		});
	}

	private final XMPPMessageList.MessageListChangedListener messageListChanged = new XMPPMessageList.MessageListChangedListener() {
		@Override
		public void messageListChanged(String conversationId, boolean notify) {
			// A null conversation id or a pending photo refresh also reloads this screen, whatever
			// conversation changed.
			if (conversationId == null || conversationId.equals(jid) || refreshPhotos) {
				// Posting moves the reload onto the handler's thread instead of the listener's
				// caller.
				handler.post(new Runnable() {
					@Override
					public void run() {
						refresh();
					}
				});
			}
		}
	};

	private void refresh() {
		refreshPhotos = false;
		// Every reload marks the conversation read, so messages that arrive while it is open are
		// cleared as they come in.
		XMPPAdapter.getInstance().getMessageList().resetUnreadMessages(jid);
		adapter.setListItems(XMPPAdapter.getInstance().getMessageList().getConversation(jid));
	}

	@Override
	public void onResume() {
		super.onResume();
		// The current JID is set together with registering and cleared together with
		// unregistering, so only the visible conversation is marked current.
		XMPPCallbackHandler.CurrentJid = jid;
		XMPPAdapter.getInstance().getMessageList().registerMessageListChangedListener(messageListChanged);
		// Reloading on resume picks up any changes made while the listener was unregistered.
		refresh();
	}

	@Override
	public void onPause() {
		XMPPCallbackHandler.CurrentJid = null;
		XMPPAdapter.getInstance().getMessageList().unregisterMessageListChangedListener(messageListChanged);
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		// adapter is null when onCreate returned early for lack of a JID.
		if (adapter != null && !adapter.getSelectedMessages().isEmpty()) {
			menu.add(0, MENU_DELETE, 0, R.string.delete);
		} else {
			if (CSUtils.CSEnable()) {
				menu.add(0, MENU_ATTACH_PICTURE, 0, R.string.xmpp_attach_picture);
			}
			if (isGroup) {
				menu.add(0, MENU_PARTICIPANTS, 0, R.string.group_info);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_DELETE) {
			List<XMPPMessage> selected = adapter.getSelectedMessages();
			XMPPAdapter.getInstance().getMessageList().deleteMessage(jid, selected);
			// The selection is cleared and the menu rebuilt, so the delete item disappears.
			adapter.clearSelectedMessages();
			invalidateOptionsMenu();
			return true;
		}
		if (item.getItemId() == MENU_ATTACH_PICTURE) {
			// the picker, a preview and the upload through content sharing
			startActivity(new Intent(this, XmppAttachingActivity.class).putExtra(BaseToolbarActivity.JID, jid)
					.putExtra(XmppAttachingActivity.ATTACHMENT_TYPE, ContentType.IMAGE.name()));
			return true;
		}
		if (item.getItemId() == MENU_PARTICIPANTS) {
			// the members, and through its edit button the group's name
			startActivity(new Intent(this, XMPPMucParticipantsActivity.class).putExtra(XMPPMucParticipantsActivity.GROUP, jid));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
