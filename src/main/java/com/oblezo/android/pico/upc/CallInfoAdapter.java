/*
 * Turns CallEntry records into list rows showing call duration, number, start date and time, and
 * an icon for the call type. The list given to the constructor is both handed to ArrayAdapter and
 * kept in calls, which getView indexes by position, so both refer to the same list object.
 */
package com.oblezo.android.pico.upc;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.mvutil.GeneralUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class CallInfoAdapter extends ArrayAdapter<CallEntry>
{
	private final Context context;
	/**
	 * The empty initial list is always replaced in the constructor.
	 */
	private List<CallEntry> calls = new ArrayList<CallEntry>();

	public CallInfoAdapter(Activity context, List<CallEntry> calls)
	{
		super(context, R.layout.call_info_row, calls);
		this.context = context;
		this.calls = calls;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		// Recycled rows are reused as is; a row is inflated, without a parent, only when none is
		// offered.
		if (view == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(
					BaseToolbarActivity.getCorrectLayout(R.layout.call_info_row), null);
		}

		CallEntry call = calls.get(position);

		TextView duration_tv = (TextView) view.findViewById(R.id.duration_tv);
		// The elapsed milliseconds are treated as a time after the epoch and formatted in GMT, so
		// they read as a duration: 3,725,000 ms gives "01:02:05". HH is hour of day, so a call of
		// 25 hours shows as "01:…".
		Date dt = new Date(call.endTime - call.startTime);
		SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("HH:mm:ss");
		simpleDateFormat1.setTimeZone(TimeZone.getTimeZone("GMT"));
		String date = simpleDateFormat1.format(dt);
		duration_tv.setText(date);

		TextView number_tv = (TextView) view.findViewById(R.id.number_tv);
		number_tv.setText(call.phoneNumber);

		TextView date_tv = (TextView) view.findViewById(R.id.date_tv);
		String dateString = context.getString(R.string.date_format);
		Date dateValue = new Date(call.startTime);
		String day = GeneralUtils.getCurrentDate(context, dateValue, dateString) + ", "
				+ GeneralUtils.getFormatedTime(context, dateValue);
		date_tv.setText(day);

		ImageView callIV = (ImageView) view.findViewById(R.id.callIV);
		// The missed icon is also the fallback for any call type outside the three cases below.
		int icon = R.drawable.recentmissed;
		switch (call.callType)
		{
			case MISSED: {
				icon = R.drawable.recentmissed;
				// Missed calls overwrite the duration already set above with an empty string.
				duration_tv.setText("");
				break;
			}
			case INCOMING: {
				icon = R.drawable.recentincoming;
				break;
			}
			case OUTGOING: {
				icon = R.drawable.recentoutgoing;
				break;
			}
		}
		// The icon is applied as the view's background, not its image.
		callIV.setBackgroundDrawable(context.getResources().getDrawable(icon));

		return view;
	}

}
