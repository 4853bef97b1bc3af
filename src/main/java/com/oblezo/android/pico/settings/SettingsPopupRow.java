/*
 * Settings row with a title, an optional subtitle and an active flag. Active rows use the main
 * text colors and pass taps to SettingsButtonListener. Inactive rows use the non-active colors and
 * have no click handler.
 */
package com.oblezo.android.pico.settings;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

public class SettingsPopupRow  extends SettingsBaseRow{

	
	/**
	 * Receives the tapped row itself, so the handler can tell which row fired.
	 */
	public interface  SettingsButtonListener {
		public void onClick(SettingsPopupRow settingsPopupRow); 
	}

	private String title;
	private String subtitle;
	private boolean active;
	private SettingsButtonListener buttonListener;
	
	public SettingsPopupRow(String title, boolean active,SettingsButtonListener buttonListener) {
		
		// Passes an empty subtitle rather than null, so setRow sets blank text and leaves the
		// subtitle view's visibility unchanged.
		this(title,"", active, buttonListener);
	}
	
	public SettingsPopupRow(String title, String subtitle, boolean active,SettingsButtonListener buttonListener) {
		
		
		super(R.layout.settings_popup_row);
		this.title = title;
		this.subtitle=subtitle;
		this.active = active;
		
		// The listener is stored only for active rows. An inactive row keeps it null, which makes
		// setRow clear the click handler.
		if(active)
		{
			this.buttonListener=buttonListener;
		}
		
		
	}

	

	@Override
	public void setRow(View view) {

		TextView settings_popup_title = (TextView) view.findViewById(R.id.settings_popup_title);
		
		TextView settings_popup_subtitle = (TextView) view.findViewById(R.id.settings_popup_subtitle);
		
		if(active)
		{
			settings_popup_title.setTextColor(Color.parseColor(AndroidAdapter.getContext().getString(R.color.switch_setting_main_text_color)));

			settings_popup_subtitle.setTextColor(Color.parseColor(AndroidAdapter.getContext().getString(R.color.switch_setting_subtext_color)));

		}
		else
		{
			settings_popup_title.setTextColor(Color.parseColor(AndroidAdapter.getContext().getString(R.color.switch_setting_main_text_color_nonactive)));

			settings_popup_subtitle.setTextColor(Color.parseColor(AndroidAdapter.getContext().getString(R.color.switch_setting_subtext_color_nonactive)));

		}
		
		LinearLayout viewById =(LinearLayout) view.findViewById(R.id.settings_button_layout2);
		if(buttonListener!=null)
		{
			viewById.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					buttonListener.onClick(SettingsPopupRow.this);
					
				}
			});
			
		}
		else
		{
			// Clearing matters because a recycled view may still hold the handler of an earlier
			// active row.
			viewById.setOnClickListener(null);
		}

		if(title != null) {
			settings_popup_title.setText(title);
		}else{
			settings_popup_title.setText("");
		}

		// A null subtitle gets empty text and is set to GONE, so it takes no space in the row.
		if(subtitle != null) {
			settings_popup_subtitle.setText(subtitle);
		}else{
			settings_popup_subtitle.setText("");
			settings_popup_subtitle.setVisibility(View.GONE);
		}

	}



}
