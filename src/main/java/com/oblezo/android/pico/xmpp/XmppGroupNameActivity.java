/*
 * Lets the user rename a group chat. It loads the contact whose jid arrives in the "GROUP" intent
 * extra, pre-fills an edit box with its name, and on save sets the new name as the room subject
 * through the XMPP adapter. Only when that call returns true are the stored contact name, a
 * room-name-changed message and a roster change notification applied, in that order, before the
 * keyboard closes and the screen finishes. A false return keeps the screen open with a connection
 * error toast.
 */
package com.oblezo.android.pico.xmpp;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.ui.GUIUtils;

public class XmppGroupNameActivity extends BaseLangFileActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.xmpp_group_name);

		String jid = getIntent().getStringExtra("GROUP");
		// The extra must name a contact in the table, since the result is dereferenced right away.
		final XMPPContact group = XMPPContactsTable.getInstance().getContact(jid);

		final EditText dateEt = (EditText) findViewById(R.id.group_name_et);
		dateEt.setText(group.getName());

		final Button save = (Button) findViewById(R.id.save_button);

		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String value = dateEt.getText().toString();
				// Only an exactly empty entry is rejected with a toast; text is not trimmed, so
				// whitespace passes.
				if (value.isEmpty()) {
					GUIUtils.createToast(XmppGroupNameActivity.this, getString(R.string.empty_fields_body));
				} else {
					// The local name, the chat notice and the roster notification happen only
					// after a successful subject change, so a failure leaves local data as it was.
					if (XMPPAdapter.getInstance().mvMucSetSubject(group.jid, value)) {
						XMPPContactsTable.getInstance().setContactName(group.jid, value);
						XMPPAdapter.getInstance().addRoomNameChangedMessage(group.jid, value, getString(R.string.you));
						// Tells roster change listeners that this jid changed.
						XMPPAdapter.getInstance().getContactRoster().contactsChanged(group.jid);
						GUIUtils.closeKeyBoard(XmppGroupNameActivity.this, save);
						finish();
					} else {
						GUIUtils.createToast(XmppGroupNameActivity.this, getString(R.string.connection_error_title));
					}
				}
			}
		});

		Button cancle = (Button) findViewById(R.id.cancle_button);
		cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the keyboard as save does, but leaves the edited name unapplied.
				GUIUtils.closeKeyBoard(XmppGroupNameActivity.this, save);
				finish();
			}
		});

		// Reuses the create-room action bar with its subtitle and button row hidden, leaving only
		// the title.
		View customView = setActionBarCustomLayout(R.layout.xmpp_create_room_action_bar, 5, true);
		TextView title = (TextView) customView.findViewById(R.id.xmpp_create_title_tv);
		TextView subtitle = (TextView) customView.findViewById(R.id.xmpp_create_subtitle_tv);
		LinearLayout btnLayout = (LinearLayout) customView.findViewById(R.id.xmpp_create_btn_layout);

		title.setText(getString(R.string.edit_group_name));
		subtitle.setVisibility(View.GONE);
		btnLayout.setVisibility(View.GONE);
	}
}
