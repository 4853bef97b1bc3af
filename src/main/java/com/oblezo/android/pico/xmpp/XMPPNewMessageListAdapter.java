/*
 * Backs a list of contacts for starting a new message, filtered by typed text. setListItems
 * supplies the full list, and setFirst and removeFirst add or drop a synthetic row at index 0 that
 * holds the typed text. Each of these ends in setSearchFilter, which rebuilds the visible list
 * from the full one and refreshes the view. getCount, getItem, getView and getContact all index
 * into that filtered list, not the full one. getView also records the list's first visible
 * position in a static field of XMPPGeneralMessageListAdapter.
 */
package com.oblezo.android.pico.xmpp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.photos.XMPPPhotoLoader;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.social.CombineSocialPhotoLoader;
import com.oblezo.android.pico.social.SocialManager;

import java.util.ArrayList;
import java.util.List;

public class XMPPNewMessageListAdapter extends BaseAdapter {

	private ContactPhotoLoader mPhotoLoader;
	/**
	 * Full list as given to setListItems; setFirst and removeFirst insert into and remove from
	 * this same list object.
	 */
	private List<XMPPContact> messageList = new ArrayList<XMPPContact>();
	/**
	 * Filtered subset that the adapter actually shows; setSearchFilter replaces it as a whole
	 * rather than editing it.
	 */
	private List<XMPPContact> currentContectList = new ArrayList<XMPPContact>();
	private final Context context;
	private String filter;
	private boolean highlightTextEnable;
	/**
	 * JID of the synthetic row that setFirst puts at index 0; getView and getContact recognise
	 * that row by comparing against it.
	 */
	private static final String NEW = "-@-@-@NEW@-@-@-";
	/**
	 * True while messageList holds the synthetic row at index 0, so setFirst replaces it instead
	 * of inserting a second one and removeFirst knows there is something to remove.
	 */
	private boolean addedFirst;
	private boolean nativeContacts;
	private ListView listView;

	public XMPPNewMessageListAdapter(Context context, ListView listView) {
		this.listView = listView;
		messageList = new ArrayList<XMPPContact>();
		highlightTextEnable = PicoUtils.getStringBoolean(R.string.highlight_text_in_search_contact);
		this.context = context;
		
		nativeContacts = PicoUtils.getStringBoolean(R.string.cmms_enable);

		mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(), R.drawable.default_contact_list_picture,
				nativeContacts ? new CombineSocialPhotoLoader() : new XMPPPhotoLoader());
		mPhotoLoader.setUseRoundImages(PicoUtils.getStringBoolean(R.string.enable_list_round_contact_images));

	}

	/**
	 * A null list is ignored and the old one kept. Any synthetic row belonged to the old list, so
	 * the flag is cleared and the filter reset to empty.
	 */
	public void setListItems(List<XMPPContact> list) {
		if (list != null) {
			messageList = list;
			addedFirst = false;
			setSearchFilter("");
		}
	}

	/**
	 * The synthetic row's name is the filter text itself, so it always passes the filter: after
	 * setFirst("ann") position 0 shows a row named ann, followed by contacts whose name or JID
	 * name contains ann in any case.
	 */
	public void setFirst(String filter) {
		XMPPContact contact = new XMPPContact(NEW, filter);

		if (addedFirst) {
			messageList.set(0, contact);
		} else {
			messageList.add(0, contact);
		}

		addedFirst = true;

		setSearchFilter(filter);
	}

	/**
	 * Clears the flag even when nothing was added; the filter is reset only when a row was
	 * actually removed.
	 */
	public void removeFirst() {
		if (addedFirst) {
			messageList.remove(0);
			setSearchFilter("");
		}

		addedFirst = false;
	}

	@Override
	public int getCount() {
		return currentContectList.size();
	}

	@Override
	public Object getItem(int position) {
		return currentContectList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Stores the current scroll position on every row render into a static shared with
		// XMPPGeneralMessageListAdapter.
		if (listView != null) {
			XMPPGeneralMessageListAdapter.listPosition = listView.getFirstVisiblePosition();
		}

		View rowView = convertView;
		XMPPContact contact = currentContectList.get(position);

		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Inflates only when no recycled row is passed, so the code below must set every
			// view's visibility and padding explicitly.
			rowView = inflater.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.xmpp_new_message_row), null, true);
		}

		boolean isNew = contact.getJID().equals(NEW);

		TextView message_name_tv = (TextView) rowView.findViewById(R.id.message_name_tv);
		TextView jid = (TextView) rowView.findViewById(R.id.contacts_list_textview_status);
		String name = contact.getName();
		TextView phone_type = (TextView) rowView.findViewById(R.id.phone_type_tv);

		PicoUtils.fitTextView(message_name_tv, name, 16, context, filter, highlightTextEnable,
				R.color.contacts_list_search_forground_color, R.color.contacts_list_search_background_color, false);
		// From here name holds the name part of the JID; it is shown in the second line and used
		// below to match a phone number.
		name = XMPPAdapter.getInstance().getNameFromJid(contact.getJID());
		PicoUtils.fitTextView(jid, name, 16, context, filter, highlightTextEnable,
				R.color.contacts_list_search_forground_color, R.color.contacts_list_search_background_color, false);
		ImageView contactImage = (ImageView) rowView.findViewById(R.id.contact_image);

		long id;
		String type = "XMPP";

		// With native contacts the photo id comes from the contact's cmms data and the type is the
		// social type or NATIVE; otherwise the XMPP record id is used with type XMPP.
		if (nativeContacts) {
			id = contact.getCmmsPhotoId();
			type = SocialManager.getInstance().isSocialXmppContact(contact) ? SocialManager.getInstance().getPhotoIdType(contact) : "NATIVE";
		} else {
			id = contact.recordId;
		}

		mPhotoLoader.loadPhoto(contactImage, Long.valueOf(id), type, -1);

		// The synthetic row shows only its text, indented, with no JID line or photo; the else
		// branch restores both for a recycled row.
		if (isNew) {
			message_name_tv.setPadding(80, 0, 0, 0);
			jid.setVisibility(View.GONE);
			contactImage.setVisibility(View.GONE);
		} else {
			message_name_tv.setPadding(0, 0, 0, 0);
			jid.setVisibility(View.VISIBLE);
			contactImage.setVisibility(View.VISIBLE);
		}

		if (contact.cmmsData != null) {
			phone_type.setVisibility(View.VISIBLE);

			// Shows the type of the first synced phone whose number equals the JID name; if none
			// match, the label is empty but still visible.
			List<SyncPhonesTable.SyncPhone> phones = SyncPhonesTable.getInstance().getPhones(contact.cmmsData.nativeEntryId);
			String phoneType = "";

			for (SyncPhonesTable.SyncPhone phone : phones) {
				if (phone.getNumber().equals(name)) {
					phoneType = phone.getType();
					break;
				}
			}

			phone_type.setText(phoneType);
		} else {
			phone_type.setVisibility(View.GONE);
		}

		return rowView;
	}

	public ContactPhotoLoader getPhotoLoader() {
		return mPhotoLoader;
	}

	private void setSearchFilter(String constraint) {
		// An empty constraint is replaced by a fixed placeholder before matching, and that
		// placeholder is also what getView passes on as the highlight filter.
		if (constraint.isEmpty()) {
			constraint = "@@@@@@@@@&&&&&@@@&@@@@@@@@@@@@";
		}

		filter = constraint;

		List<XMPPContact> currentList = new ArrayList<XMPPContact>();

		// Matching is case-insensitive against the display name first, then the JID name; each
		// contact is added at most once and in its original order.
		for (XMPPContact contact : messageList) {
			if (contact.getName().toLowerCase().contains(constraint.toLowerCase())) {
				currentList.add(contact);
			} else if (XMPPAdapter.getInstance().getNameFromJid(contact.getJID()).toLowerCase()
					.contains(constraint.toLowerCase())) {
				currentList.add(contact);
			}
		}

		currentContectList = currentList;

		notifyDataSetChanged();
	}

	public XMPPContact getContact(int pos) {
		XMPPContact c = currentContectList.get(pos);

		// The synthetic row is handed out as a new contact whose JID and name are both the typed
		// text, so callers get that text as the address rather than the marker.
		if (c.getJID().equals(NEW)) {
			c = new XMPPContact(c.getName(), c.getName());
		}

		return c;
	}
}
