/*
 * Binds a list of region codes to rows of a single-text layout, and shows each one as the
 * country's display name followed by its calling code. The adapter keeps the caller's list by
 * reference, so the count and the rows follow later changes to that list.
 */
package com.oblezo.android.pico.paltel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PaltelCountryCodeListAdapter extends BaseAdapter {

	private List<String> codes = new ArrayList<String>();
	private final Context context;
	
	public PaltelCountryCodeListAdapter(Context context, List<String> codes) {
		this.context = context;
		this.codes = codes;
	}
	
	@Override
	public int getCount() {
		return codes.size();
	}

	@Override
	public Object getItem(int position) {
		return codes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String countryCode = codes.get(position);
		if(convertView == null){
		        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        // Inflated with a null parent and reused when convertView comes back, so recycled
		        // rows only get their text replaced.
		        convertView = inflater.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.simple_text_row), null);
		}
		
		// An empty language with the region code yields a locale whose display country is shown in
		// the device's default language.
		Locale locale = new Locale("", countryCode);	
		TextView countryCodeTextView = (TextView) convertView.findViewById(R.id.simple_text_row_tv);
		// For "DE" in an English default locale this shows "Germany (+49)"; PhoneNumberUtil
		// returns 0 for a region it does not know, giving "(+0)".
		countryCodeTextView.setText(locale.getDisplayCountry() + " (+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCode) + ")");
		return convertView;
	}

}
