/*
 * Backs the list of a contact's other phone numbers on the direct-call screen, one row per
 * SyncPhone showing its type and number. The constructor keeps a reference to the caller's list,
 * so a click handler reading that same list by position gets the row's phone. Rows are inflated
 * through BaseToolbarActivity.getCorrectLayout only when no recycled view is supplied, and both
 * text fields are set on every call so a reused row never keeps old values.
 */
package com.oblezo.android.pico.voca;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncPhonesTable.SyncPhone;

import java.util.List;

public class VocaDirectPhonesAdapter extends BaseAdapter {

	private Context context;
	private List<SyncPhone> phones;

	public VocaDirectPhonesAdapter(Context context, List<SyncPhone> phones) {
		this.context = context;
		this.phones = phones;
	}

	@Override
	public int getCount() {
		return phones.size();
	}

	@Override
	public Object getItem(int position) {
		return phones.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; callers identify rows by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(
					BaseToolbarActivity
							.getCorrectLayout(R.layout.voca_direct_your_call_row), null);
		}
		final SyncPhone phone = phones.get(position);

		((TextView) convertView.findViewById(R.id.type)).setText(phone.getType());
		TextView numberText = ((TextView) convertView.findViewById(R.id.number));
		numberText.setText(phone.getNumber());
		return convertView;
	}

}
