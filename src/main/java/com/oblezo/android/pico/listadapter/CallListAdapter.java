/*
 * Adapts a caller-owned list of CallEntry objects to recent call rows. setFilterCallType changes
 * only whether the type label shows; the rows stay those of the list. Each row reuses the recycled
 * view, fills its text and color from the entry, and asks the shared photo loader for the contact
 * picture by E.164 number.
 */
package com.oblezo.android.pico.listadapter;

import android.app.Activity;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.ui.PhotoLoaderPhoneNumber;

import java.util.List;

/**
 * The recent calls, one row per number: the contact's photo and name, the number, the kind of the
 * last call (shown when all kinds are listed; missed calls in red) and when it was.
 */
public class CallListAdapter extends BaseAdapter {

	private final List<CallEntry> calls;
	private final Activity activity;
	private final LayoutInflater inflater;
	private final ContactPhotoLoader mPhotoLoader;
	/**
	 * Starts at ALL, so the type label shows until setFilterCallType picks a kind.
	 */
	private CallEntry.CallType filterCallType = CallEntry.CallType.ALL;

	public CallListAdapter(List<CallEntry> calls, Activity activity) {
		this.calls = calls;
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		mPhotoLoader = new ContactPhotoLoader(activity.getApplicationContext(), R.drawable.default_contact_list_picture,
				new PhotoLoaderPhoneNumber());
	}

	/**
	 * @param mode the kind of calls listed: 0 all, 1 incoming, 2 outgoing, 3 missed
	 */
	public void setFilterCallType(int mode) {
		filterCallType = CallEntry.CallType.getCallType(mode);
		notifyDataSetChanged();
	}

	public ContactPhotoLoader getPhotoLoader() {
		return mPhotoLoader;
	}

	@Override
	public int getCount() {
		// A null list shows no rows, so getItem and getView are never reached with it.
		return calls == null ? 0 : calls.size();
	}

	@Override
	public Object getItem(int position) {
		return calls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is refilled in full, including label visibility and name color, so
		// nothing from its previous call remains.
		View row = convertView != null ? convertView
				: inflater.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.recent_call_row), parent, false);
		CallEntry call = calls.get(position);

		TextView name = (TextView) row.findViewById(R.id.recent_call_name_tv);
		TextView number = (TextView) row.findViewById(R.id.recent_call_number_tv);
		TextView type = (TextView) row.findViewById(R.id.recent_call_type_tv);
		TextView time = (TextView) row.findViewById(R.id.recent_call_time_tv);
		ImageView photo = (ImageView) row.findViewById(R.id.recent_call_photo_iv);

		String contactName = call.getContactName();
		// A null or empty contact name falls back to the number, so both lines then show the
		// number.
		name.setText(contactName != null && !contactName.equals("") ? contactName : call.phoneNumber);
		number.setText(call.phoneNumber);
		if (filterCallType == CallEntry.CallType.ALL) {
			type.setVisibility(View.VISIBLE);
			type.setText(getTypeText(call.callType));
		} else {
			type.setVisibility(View.GONE);
		}
		// Calls that were not missed take the number's current color. The name then matches the
		// number line even when the recycled row was red from a missed call.
		name.setTextColor(call.callType == CallEntry.CallType.MISSED ? Color.RED : number.getCurrentTextColor());
		// Relative time at minute resolution; for example, a call started 90 seconds ago shows as
		// one minute ago.
		time.setText(DateUtils.getRelativeTimeSpanString(call.startTime, System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS));
		// The photo is looked up by the E.164 form of the number, not the raw text shown.
		mPhotoLoader.loadPhotoByPhoneNumber(photo, AddressBookUtils.ParseNumberToE164(call.phoneNumber));
		return row;
	}

	private String getTypeText(CallEntry.CallType callType) {
		switch (callType) {
		case INCOMING:
			return activity.getString(R.string.recent_view_incoming_calls);
		case OUTGOING:
			return activity.getString(R.string.recent_view_outgoing_calls);
		case MISSED:
			return activity.getString(R.string.recent_view_missed_calls);
		// ALL, or any kind without a case, gets an empty label.
		default:
			return "";
		}
	}
}
