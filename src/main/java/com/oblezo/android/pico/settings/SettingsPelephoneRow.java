/*
 * Binds a settings row that starts an activity when tapped and shows an enabled or disabled state
 * from a Prefs2 flag. It shows that state through a title, a text and a background color chosen
 * per state.
 */
package com.oblezo.android.pico.settings;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.pico.PelephoneInActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs2;

public class SettingsPelephoneRow extends SettingsBaseRow{
	
	/**
	 * Kept as an Activity so startActivity can launch the screen without adding a new-task flag.
	 */
	private Activity context;
	
	public SettingsPelephoneRow(Activity context) {
		super(R.layout.settings_pelephone_row);
		this.context=context;
	}

	@Override
	public void setRow(View view) {
		
		
		LinearLayout layout_pelephone_in_layout_color=(LinearLayout) view.findViewById(R.id.pelephone_in_layout_color);
		
		
		LinearLayout layout=(LinearLayout) view.findViewById(R.id.LinearLayout_pelephone_in);
		// The click listener is set again on every bind, replacing whatever a recycled view
		// carried.
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				context.startActivity(new Intent(context,PelephoneInActivity.class));
				
			}
		});
		
		// Read on each bind, so the shown state follows the preference each time the list redraws
		// this row.
		boolean isPelephoneEnabled=Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED);
		
		
		TextView in_screen_color_text =(TextView) view.findViewById(R.id.in_screen_color_text);
		TextView in_screen_color_text_title =(TextView) view.findViewById(R.id.in_screen_color_text_title);
		
		
		TextView button_pelephone_in =(TextView) view.findViewById(R.id.button_pelephone_in);
		button_pelephone_in.setText(context.getString(R.string.settings_pelephone_in));
		
		
		
		
		
		// Both branches set the title, the text and the background color, so a recycled view never
		// keeps the other state's look.
		if(isPelephoneEnabled)
		{
			in_screen_color_text_title.setText(context.getString(R.string.pelephone_in_text_on_title));
			layout_pelephone_in_layout_color.setBackgroundColor(ContextCompat.getColor(context,R.color.pelephone_on_color_bg));
			in_screen_color_text.setText(context.getString(R.string.pelephone_in_text_on));
			
		}
		else
		{
			in_screen_color_text_title.setText(context.getString(R.string.pelephone_in_text_off_title));
			layout_pelephone_in_layout_color.setBackgroundColor(ContextCompat.getColor(context,R.color.pelephone_off_color) );
			in_screen_color_text.setText(context.getString(R.string.pelephone_in_text_off));
		}
			
		
	}
	
	
	

}
