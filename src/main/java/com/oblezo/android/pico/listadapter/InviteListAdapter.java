/*
 * Lists invite candidates with a photo, name, number and checkbox, filtered by a search string.
 * setSearchFilter rebuilds filterList from contactList with a case-insensitive substring match on
 * name or number. The count, items and views all read from filterList. Checking a box writes
 * enabled onto the shared InviteHolder, and getSelectedContacts reads that flag back across the
 * full contactList, including rows the filter hides.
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
import com.oblezo.android.pico.InviteActivity.InviteHolder;
import com.oblezo.android.pico.R;

import java.util.ArrayList;
import java.util.List;

public class InviteListAdapter extends BaseAdapter {

	protected LayoutInflater mInflater;
	private static final String TAG = "InviteListAdapter";
	protected ContactPhotoLoader mPhotoLoader;
	protected List<InviteHolder> contactList;
	/**
	 * The subset of contactList that matches filter, in the same order. It holds the same
	 * InviteHolder objects, so edits made through it also show in contactList.
	 */
	protected List<InviteHolder> filterList = new ArrayList<InviteHolder>();
	/**
	 * Stored in lower case. An empty filter matches every non-null holder that has a name or a
	 * number.
	 */
	protected String filter = "";

	public InviteListAdapter(Context context, List<InviteHolder> list,
			int photoSize) {
		mInflater = LayoutInflater.from(context);
		contactList = list;

		mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(),
				photoSize, new PhotoLoderNative());

		// Running the empty filter here fills filterList, so the list shows every contact before
		// any search.
		setSearchFilter("");
	}

	public ContactPhotoLoader getPhotoLoader() {
		return mPhotoLoader;
	}

	/**
	 * Apply search
	 * 
	 * @param newFilter
	 */
	public void setSearchFilter(String newFilter) {
		if (newFilter == null) {
			newFilter = "";
		}
		// Lower-casing both sides makes the match case-insensitive; for example, "Ann" becomes
		// "ann" and matches the name "Joanna".
		filter = newFilter.toLowerCase();
		filterList.clear();

		for (InviteHolder contact : contactList) {
			if (isInFilter(contact))
				filterList.add(contact);
		}

		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		InviteHolder contact = filterList.get(position);
		View holder = getHolder(convertView,position);
		// getHolder has already bound the checkbox for this position; only the name, number and
		// photo are filled in here.
		final ViewHolder cache = (ViewHolder) holder.getTag();
		cache.displayName.setText(contact.contact.displayName);
		cache.number.setText(contact.phoneNumber);
		mPhotoLoader.loadPhoto(cache.contactImage, Long.valueOf(contact.contact.photoId));
		return holder;
	}

	private boolean isInFilter(InviteHolder contact) {
		boolean isInFilter = false;
		if (contact != null) {

			// The name is tested first, and the number is tested only when the name does not
			// match.
			if (contact.contact.displayName != null) {
				isInFilter = contact.contact.displayName.toLowerCase().contains(
						filter)
						|| contact.contact.displayName.toLowerCase()
								.startsWith(filter);
			}
			if (!isInFilter && contact.phoneNumber != null) {
				isInFilter = contact.phoneNumber.toLowerCase().contains(filter)
						|| contact.phoneNumber.toLowerCase().startsWith(filter);
			}
		}

		return isInFilter;
	}

	private class ViewHolder
	{
		ImageView contactImage;
		ImageView appImage;
		TextView number;			
		TextView displayName;		
		CheckBox checkBox;
	}

	private View getHolder(View convertView, final int position) {
		final ViewHolder cache;
		View holder;
		boolean hasConvertView = convertView != null;
		if (!hasConvertView) {
			holder = createHolder(convertView,position);
			cache = (ViewHolder) holder.getTag();
		} else {
			holder = convertView;
			cache = (ViewHolder) holder.getTag();
		}

		// The handler is replaced before setChecked below. On a reused row, that call therefore
		// writes this position's own value back instead of changing the holder the row showed
		// before.
		cache.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					filterList.get(position).enabled = isChecked;
				}
			});
			
		InviteHolder contact = filterList.get(position);
		// The app image is hidden on every row.
		cache.appImage.setVisibility(View.GONE);
		cache.checkBox.setChecked(contact.enabled);
		return holder;
	}

	private View createHolder(View root,int pos)
	{
		View convertView;
		convertView = mInflater.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.viral_contact_list_item), null);
		final ViewHolder holder = new ViewHolder();
		holder.contactImage = (ImageView) convertView.findViewById(R.id.viral_contact_image);
		holder.appImage = (ImageView) convertView.findViewById(R.id.viral_app_image);
		holder.number = (TextView) convertView.findViewById(R.id.viral_mobile_number);
		holder.displayName = (TextView) convertView.findViewById(R.id.viral_displayname);
		holder.checkBox = (CheckBox) convertView.findViewById(R.id.viral_checkbox);
		convertView.setTag(holder); 
		return convertView;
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
		// Item ids come from the holder's hashCode, not from the position.
		return filterList.get(position).hashCode();
	}
	/**
	 * Collects the number of every enabled holder in contactList, including holders hidden by the
	 * current filter.
	 */
	public ArrayList<String> getSelectedContacts(){
		ArrayList<String>ls=new ArrayList<String>();
		for (InviteHolder invite:contactList){
			if (invite.enabled){
				ls.add(invite.phoneNumber);
			}
		}
		return ls;
	}
}
