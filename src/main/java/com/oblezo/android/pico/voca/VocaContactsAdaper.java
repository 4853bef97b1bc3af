/*
 * Lists recognized contacts for a ListView, one row per contact with a photo, display name and the
 * row's 1-based position. One ContactPhotoLoader, built in the constructor with the default list
 * picture and the round-image setting, fills each row's icon. getPhotoLoader exposes it so the
 * owning activity can pause and stop loading. Rows reuse convertView when the list offers one.
 */
package com.oblezo.android.pico.voca;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.infra.photoloader.PhotoLoderNative;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncContact;

import java.util.List;

public class VocaContactsAdaper extends BaseAdapter {

	private Activity context;
	private List<SyncContact> contacts;
	private ContactPhotoLoader mPhotoLoader;

	public VocaContactsAdaper(Activity context, List<SyncContact> contacts) {
		this.context = context;
		this.contacts = contacts;

		mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(),
				R.drawable.default_contact_list_picture, new PhotoLoderNative());

		mPhotoLoader.setUseRoundImages(PicoUtils.getStringBoolean(R.string.enable_list_round_contact_images));
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids cannot tell contacts apart; callers go by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflated only when no recycled row is given; the layout id passes through
		// BaseToolbarActivity.getCorrectLayout first.
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(
					BaseToolbarActivity
							.getCorrectLayout(R.layout.voca_contact_row), null);
		}
		// All three fields are set on every call because a recycled row still holds the previous
		// contact's values; the number field gets position + 1, so the first row reads 1.
		final SyncContact contact = contacts.get(position);

		final ImageView icon = (ImageView) convertView
				.findViewById(R.id.icon);
		mPhotoLoader.loadPhoto(icon, contact.photoId, "NATIVE");
		((TextView) convertView.findViewById(R.id.name)).setText(contact
				.getDisplayName());

		((TextView) convertView.findViewById(R.id.number)).setText(String.valueOf(position+1));

		return convertView;
	}

	public ContactPhotoLoader getPhotoLoader() {
		return mPhotoLoader;
	}

}
