/*
 * Lists languages with a check mark and a selection highlight. At first the check follows
 * currentLanguageId, except on the login screen. Once setSelectedPosition picks a row, that row
 * gets the selection colour and the check, and every other row loses it. setSelectedPosition does
 * not notify, so rows show the new selection only when they are next bound.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.resource.LanguageManager;

import java.util.List;

public class ChooseLanguageAdapter extends BaseAdapter {

	private List<LanguageManager.DomainLanguage> languageList;
	private final Context context;
	private String currentLanguageId;
	/**
	 * A colour resource id, resolved in getView.
	 */
	private int selectionColor;
	/**
	 * -1 means no row has been picked, so the current-language check stands.
	 */
	private int currentSelectedPosition = -1; 
	private boolean isLoginScreen = false;
	
	public ChooseLanguageAdapter(Context context, final List<LanguageManager.DomainLanguage> languageList, String currentLanguageId, int selectionColor, boolean isLoginScreen) 
	{
		this.context = context;
		this.currentLanguageId = currentLanguageId;
		this.languageList = languageList;
		this.selectionColor = selectionColor;
		this.isLoginScreen = isLoginScreen;
	}
	
	@Override
	public int getCount() {
		return languageList.size();
	}

	@Override
	public Object getItem(int position) {
		return languageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LanguageManager.DomainLanguage item = languageList.get(position);
		
		if (convertView == null) 
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.language_row), null);			
		}
		
			final TextView titleText = (TextView) convertView.findViewById(R.id.language_title);						
			titleText.setText(item.languageDisplayName);
			
			final ImageView checkedImage = (ImageView) convertView.findViewById(R.id.language_checked);
			
			// For example, with current language "en" and no selection, only the "en" row is
			// checked; after position 2 is selected, only row 2 is checked.
			if (this.currentLanguageId.equals(item.languageCode) && !this.isLoginScreen)
				checkedImage.setVisibility(View.VISIBLE);
			else
				checkedImage.setVisibility(View.INVISIBLE);						
			
			// This block sets the check visibility last, so a selected row shows the check
			// and, once a row is selected, every other row hides it, overriding the current-language check above.
			if (position == this.currentSelectedPosition)
			{
				convertView.setBackgroundColor(context.getResources().getColor(this.selectionColor));
				checkedImage.setVisibility(View.VISIBLE);
			}
			else
			{
				// Recycled rows may keep the selection colour, so the background is reset here.
				convertView.setBackgroundColor(Color.TRANSPARENT);
				if (this.currentSelectedPosition != -1)
					checkedImage.setVisibility(View.INVISIBLE);
			}
		
		return convertView;
	}
	
	public void setSelectedPosition(final int position)
	{
		this.currentSelectedPosition = position;
	}
	
	public int getSelectedPosition()
	{
		return this.currentSelectedPosition;
	}

}
