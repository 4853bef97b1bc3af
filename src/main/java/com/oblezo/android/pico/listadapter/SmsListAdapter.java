/*
 * Lists SMS entries, one per row, with contact name, message text, a day line, status with time,
 * and a contact photo. Tapping a row opens SmsConversationActivity for that entry's phone number.
 * Data comes from the SmsEntry list passed to the constructor, or from setListItems, which ignores
 * null and otherwise refreshes the view. getView rebinds every field on a reused or newly inflated
 * sms_row, so the adapter keeps no state per row. Photos load through the ContactPhotoLoader that
 * getPhotoLoader returns.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SmsConversationActivity;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.SmsEntry;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.ui.PhotoLoaderPhoneNumber;
import com.oblezo.mvutil.GeneralUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SmsListAdapter extends BaseAdapter {

	private List<SmsEntry> messageList = new ArrayList<SmsEntry>();
	private final Context context;
    private ContactPhotoLoader mPhotoLoader;
	
	public SmsListAdapter(Context context, List<SmsEntry> messageList) {
		this.context = context;
		this.messageList = messageList;

        mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(),
						R.drawable.default_contact_list_picture,new PhotoLoaderPhoneNumber()); 
	}

	/**
	 * Set a new message list
	 * 
	 * @param list
	 */
	public void setListItems(List<SmsEntry> list) {
		if (list != null) {
			this.messageList = list;
			this.notifyDataSetChanged();
		}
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
	public View getView(int index, View view, ViewGroup parent) {

		// It is final so the click listener below can capture it.
		final SmsEntry sms = messageList.get(index);
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.sms_row), null);
		}

		TextView nameTv = (TextView) view.findViewById(R.id.message_name_tv);
		TextView messageTv = (TextView) view.findViewById(R.id.message_msg_tv);
		TextView dateTv = (TextView) view.findViewById(R.id.message_date_tv);
		// The view with id message_unread_tv is given the formatted day.
		TextView dayTv = (TextView) view.findViewById(R.id.message_unread_tv);
		PicoUtils.fitTextView(nameTv, sms.getContactName(), 12);
		PicoUtils.fitTextView(messageTv, sms.message, 12);

		// createTime is read as milliseconds since the epoch, which is what java.util.Date
		// expects.
		Date date = new Date(sms.createTime);

		// The pattern comes from the date_format string resource, so translations can change it.
		String dateFormat = context.getString(R.string.date_format);
		String day = GeneralUtils.getCurrentDate(context, date, dateFormat).toString();
		dayTv.setText(day);

		String time = GeneralUtils.getFormatedTime(context, date);

		String status = SmsTable.getStatusString(sms.status);
		// Status and time are joined with three spaces, so time 10:15 appears three spaces after
		// the status text.
		String statusTime = status + "   " + time;
		dateTv.setText(statusTime);
		
        ImageView profileCircle = (ImageView) view.findViewById(R.id.contact_image);
		mPhotoLoader.loadPhotoByPhoneNumber(profileCircle, AddressBookUtils.ParseNumberToE164(sms.phoneNumber));

		// A new listener is set on every bind, so a recycled row opens the conversation of the
		// entry it now shows.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The conversation screen receives the phone number under the extra key "SMS".
				Intent intent = new Intent(context, SmsConversationActivity.class).putExtra("SMS", sms.phoneNumber);
				context.startActivity(intent);
			}
		});

		return view;
	}

    public ContactPhotoLoader getPhotoLoader() {
         return mPhotoLoader;
     } 
}
