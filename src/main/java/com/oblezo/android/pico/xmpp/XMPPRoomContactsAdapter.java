/*
 * Shows the members of a group chat from a list passed in at construction and not changed here.
 * Each row shows the contact's name and a photo from a loader that reads native contact photos
 * when the cmms flag is set and XMPP photos otherwise. getPhotoLoader exposes that loader to the
 * owner.
 */
package com.oblezo.android.pico.xmpp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.photos.XMPPPhotoLoader;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.infra.photoloader.PhotoLoderNative;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;

import java.util.List;

public class XMPPRoomContactsAdapter extends BaseAdapter {

	private ContactPhotoLoader mPhotoLoader;
	private List<XMPPContact> mucContacts;
	private final Context context;
	private boolean nativeContacts;

	public XMPPRoomContactsAdapter(Context context, List<XMPPContact> mucContacts) {
		this.mucContacts = mucContacts;
		this.context = context;
		
		nativeContacts = PicoUtils.getStringBoolean(R.string.cmms_enable);

		mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(), R.drawable.default_contact_list_picture,
				nativeContacts ? new PhotoLoderNative() : new XMPPPhotoLoader());

		mPhotoLoader.setUseRoundImages(PicoUtils.getStringBoolean(R.string.enable_list_round_contact_images));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		XMPPContact contact = mucContacts.get(position);
		View rowView = convertView;

		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Inflated only when no recycled row is given; a recycled row just gets its text and
			// photo replaced.
			rowView = inflater.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.xmpp_muc_contact_row), null, true);
		}

		TextView text = (TextView) rowView.findViewById(R.id.text);

		text.setText(contact.getName());

		ImageView contactImage = (ImageView) rowView.findViewById(R.id.contacts_list_ImageView_picture);

		// The photo key follows the same flag as the loader: the cmms photo id for native
		// contacts, the XMPP record id otherwise.
		long id = nativeContacts ? contact.getCmmsPhotoId() : contact.recordId;
		
		mPhotoLoader.loadPhoto(contactImage, Long.valueOf(id));

		return rowView;
	}

	@Override
	public int getCount() {
		return mucContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return mucContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public ContactPhotoLoader getPhotoLoader() {
		return mPhotoLoader;
	}
}
