/*
 * Backs the subscription ListView with one row per subscription contact, showing its jid and a
 * checkbox. Selection state lives on each contact object through isSelected/setSelected, not in
 * the views. Because of that, getView re-syncs recycled rows from the contact, and getList hands
 * the same contacts, with their flags, back to the caller. The constructor keeps the caller's list
 * reference, so addItem and clearList change that same list.
 */
package com.oblezo.android.pico.xmpp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.contact.XMPPSubscriptionContact;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

public class XMPPSubscriptionsListAdapter extends BaseAdapter {

	private final Context context;

	private List<XMPPSubscriptionContact> contactList = new ArrayList<XMPPSubscriptionContact>();

	private static final String TAG = "SubscrListAdp";


	public XMPPSubscriptionsListAdapter(Context context, List<XMPPSubscriptionContact> contactList) {

		this.context = context;

		this.contactList = contactList;

	}


	public void addItem(XMPPSubscriptionContact item) {
		contactList.add(item);

	}

	public void clearList() {
		contactList.clear();

	}


	/**
	 * A null argument is ignored and the previous list kept; this method does not notify the view.
	 */
	public void setListItems(List<XMPPSubscriptionContact> list) {

		if (list != null) {
			contactList = list;
		}

	}

	@Override
	public int getCount() {
		return contactList.size();

	}

	@Override
	public Object getItem(int position) {
		return contactList.get(position);

	}

	@Override
	public long getItemId(int position) {
		// Ids are just row positions, so they shift whenever the list changes.
		return position;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final XMPPSubscriptionContact contact = contactList.get(position);

		if (contact == null) {
			Log.d(TAG, "Oops contact is null");
			return null;

		}

		final LayoutInflater inflater = LayoutInflater.from(context);

		// A given convertView is reused; only a fresh row is inflated, with parent used for layout
		// params but not attached.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.xmpp_subscription_cell,parent,false);
			
		}

		TextView nameTv = (TextView)convertView.findViewById(R.id.subscription_row_name_tv);

		final CheckBox chkBox = (CheckBox)convertView.findViewById(R.id.subscription_row_chk);

		// The checkbox is set from the contact on every bind because a recycled row still shows
		// the previous contact's state.
		chkBox.setChecked(contact.isSelected());

		// The checkbox and the whole row each flip the same contact flag and then set the checkbox
		// from it. For example, an unchecked box clicked becomes checked, the flag goes false to
		// true, and the box is set to true. Listeners are replaced on each bind, so a recycled row
		// acts on its current contact.
		chkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				contact.setSelected(!contact.isSelected());

				chkBox.setChecked(contact.isSelected());

				Log.d(TAG, "contact item clicked: " + contact.getJid());

			}

		});

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				contact.setSelected(!contact.isSelected());

				chkBox.setChecked(contact.isSelected());

				Log.d(TAG, "contact item clicked: " + contact.getJid());

			}

		});

		nameTv.setText(contact.getJid());

		return convertView;

	}

	/**
	 * Marks every contact selected, then notifyDataSetChanged rebinds visible rows so their
	 * checkboxes show checked.
	 */
	public void setAllItemsSelected() {

		for (XMPPSubscriptionContact c : contactList) {
			c.setSelected(true);

		}

		this.notifyDataSetChanged();

	}

	public boolean isSelectable(int position) {
		return false;

	}

	/**
	 * Returns the adapter's own list object, so callers see and share its selection flags.
	 */
	public List<XMPPSubscriptionContact> getList() {
		return contactList;

	}

	public boolean areAllItemsSelectable() {
		return false;

	}


}
