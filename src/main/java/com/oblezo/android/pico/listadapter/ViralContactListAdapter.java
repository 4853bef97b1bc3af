/*
 * Keeps two views of the caller's address book list: the whole list, read for the checked state by
 * uid, and a filtered copy that backs the rows. setSearchFilter rebuilds the filtered copy from
 * the whole list each time, and getSelectedContacts reads the whole list, so checks survive any
 * search. Rows are recycled, and each binding clears the old check listener before setting the
 * box.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.infra.photoloader.PhotoLoderNative;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The address book entries to invite, filtered by the search text. Entries whose owner already
 * has the app show the app's mark and cannot be picked; the others can be checked.
 */
public class ViralContactListAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private final ContactPhotoLoader mPhotoLoader;
	/**
	 * Held as given, not copied, so changes to the caller's list show after the next
	 * setSearchFilter; it must not be null.
	 */
	private final List<BNativeAddressBookEntry> contactList;
	/**
	 * Rebuilt by setSearchFilter; getCount, getItem and getView index into it.
	 */
	private final List<BNativeAddressBookEntry> filterList = new ArrayList<BNativeAddressBookEntry>();
	/** The uids of the checked entries, kept across filter changes. */
	private final Set<String> selected = new HashSet<String>();
	/**
	 * Kept in lower case so isInFilter compares both sides in one case.
	 */
	private String filter = "";

	public ViralContactListAdapter(Context context, List<BNativeAddressBookEntry> list, int photoSize) {
		mInflater = LayoutInflater.from(context);
		contactList = list;
		mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(), photoSize, new PhotoLoderNative());
		// An empty filter matches every entry whose name or number is not null, since every string
		// contains the empty string.
		setSearchFilter("");
	}

	public ContactPhotoLoader getPhotoLoader() {
		return mPhotoLoader;
	}

	/**
	 * Keeps the entries whose name or number contains the text, ignoring case.
	 */
	public void setSearchFilter(String newFilter) {
		// null counts as the empty filter. For example, Dan becomes dan and matches a name Daniel
		// or DANA.
		filter = newFilter == null ? "" : newFilter.toLowerCase();
		filterList.clear();
		for (BNativeAddressBookEntry entry : contactList) {
			if (isInFilter(entry)) {
				filterList.add(entry);
			}
		}
		notifyDataSetChanged();
	}

	private boolean isInFilter(BNativeAddressBookEntry entry) {
		if (entry == null) {
			return false;
		}
		// A null name or number simply does not match, but the other field still can; for example,
		// the filter 054 matches by number alone.
		return (entry.getDisplayName() != null && entry.getDisplayName().toLowerCase().contains(filter))
				|| (entry.getPhoneNumber() != null && entry.getPhoneNumber().toLowerCase().contains(filter));
	}

	/**
	 * The numbers of the checked entries, also those the search hides now.
	 */
	public ArrayList<String> getSelectedContacts() {
		ArrayList<String> numbers = new ArrayList<String>();
		for (BNativeAddressBookEntry entry : contactList) {
			// Walks the whole list in its order, so hidden entries count and numbers come out in
			// list order. Entries sharing a uid are all returned.
			if (selected.contains(entry.getUid())) {
				numbers.add(entry.getPhoneNumber());
			}
		}
		return numbers;
	}

	@Override
	public int getCount() {
		return filterList.size();
	}

	@Override
	public Object getItem(int position) {
		return filterList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent, so layout params from the row's root are not applied.
			convertView = mInflater.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.viral_contact_list_item), null);
		}
		final BNativeAddressBookEntry entry = filterList.get(position);
		ImageView contactImage = (ImageView) convertView.findViewById(R.id.viral_contact_image);
		ImageView appImage = (ImageView) convertView.findViewById(R.id.viral_app_image);
		TextView number = (TextView) convertView.findViewById(R.id.viral_mobile_number);
		TextView displayName = (TextView) convertView.findViewById(R.id.viral_displayname);
		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.viral_checkbox);

		displayName.setText(entry.getDisplayName());
		number.setText(entry.getPhoneNumber());
		mPhotoLoader.loadPhoto(contactImage, entry.getPhotoId(), PhotoLoderNative.TYPE);

		appImage.setVisibility(entry.isHasApp() ? View.VISIBLE : View.GONE);
		// The old listener is removed before setChecked. Otherwise setting the box for this entry
		// would fire the previous entry's listener and change that entry's selection.
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setVisibility(entry.isHasApp() ? View.GONE : View.VISIBLE);
		checkBox.setChecked(selected.contains(entry.getUid()));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Selection is kept by uid, so entries with the same uid are checked and
					// unchecked together.
					selected.add(entry.getUid());
				} else {
					selected.remove(entry.getUid());
				}
			}
		});
		return convertView;
	}
}
