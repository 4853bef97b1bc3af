/*
 * Shows the recipients of an SMS being composed, with one row per recipient holding name, number,
 * contact photo and a remove button. Callers can build entries with createItem and swap in a new
 * list with setListItems, which refreshes the view. The remove button deletes its entry from the
 * list the adapter currently holds and refreshes the view, so the caller's list is changed
 * directly. Photos come from a ContactPhotoLoader made with the application context and a default
 * picture, and callers reach it through getPhotoLoader.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.ui.PhotoLoaderPhoneNumber;

import java.util.ArrayList;
import java.util.List;

public class SmsComposeAdapter extends BaseAdapter {

	private List<SmsComposeHolder> messageList = new ArrayList<SmsComposeHolder>();
	private final Context context;
    private ContactPhotoLoader mPhotoLoader;
	public class SmsComposeHolder {
		public String name;
		public String phoneNumber;
		/**
		 * The constructor never sets id, so it stays 0 unless a caller assigns it.
		 */
		public long id;

		public SmsComposeHolder(String name, String phoneNumber) {
			this.name = name;
			this.phoneNumber = phoneNumber;
		}
	}

	public SmsComposeAdapter(Context context, List<SmsComposeHolder> messageList) {
		this.context = context;
		this.messageList = messageList;

        // The loader gets the application context, not the context passed to this adapter.
        mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(),
						R.drawable.default_contact_list_picture,new PhotoLoaderPhoneNumber()); 		
	}

	/**
	 * Set a new message list
	 *
	 * @param list
	 */
	public void setListItems(List<SmsComposeHolder> list) {
		// A null list is ignored and the current list stays in place.
		if (list != null) {
			this.messageList = list;
			this.notifyDataSetChanged();
		}
	}

	public SmsComposeHolder createItem(String name, String phoneNumber) {
		return new SmsComposeHolder(name, phoneNumber);
	}

	@Override
	public int getCount() {
		return messageList.size();
	}

	@Override
	public Object getItem(int index) {
		return messageList.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(final int index, View view, ViewGroup parent) {
		final SmsComposeHolder sms = messageList.get(index);
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.sms_compose_item), null);
		}

		TextView nameTV = (TextView) view.findViewById(R.id.name_tv);
		TextView phoneNumberTV = (TextView) view.findViewById(R.id.number_tv);
		ImageButton removeBtn = (ImageButton) view.findViewById(R.id.remove_btn2);
		// Both the name and the number are fitted with a limit of 15.
		PicoUtils.fitTextView(nameTV, sms.name, 15);
		PicoUtils.fitTextView(phoneNumberTV, sms.phoneNumber, 15);
		
        ImageView profileCircle = (ImageView) view.findViewById(R.id.contact_image);
		// The number is converted with ParseNumberToE164 before the photo lookup, so the loader
		// gets it in that form.
		mPhotoLoader.loadPhotoByPhoneNumber(profileCircle, AddressBookUtils.ParseNumberToE164(sms.phoneNumber));

		removeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener keeps the index from when the row was bound. notifyDataSetChanged
				// rebinds the visible rows, so every remaining button gets a listener with its new
				// index.
				messageList.remove(index);
				notifyDataSetChanged();
			}
		});

		return view;
	}

    public ContactPhotoLoader getPhotoLoader() {
         return mPhotoLoader;
    } 

}
