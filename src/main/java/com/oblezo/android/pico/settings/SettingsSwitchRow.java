/*
 * Holds one toggle row's state for the settings list and binds it to a view inflated from
 * settings_switch_row, using the switch_settings_* view ids. Construction takes a title (string,
 * resource, or CharSequence with buffer type) and an optional click listener. Subtitle and switch
 * state come from chained setters that return the row itself. setRow pushes the stored state into
 * the view, resetting text, visibility and listeners each time, so the view reflects only the
 * current row.
 */
package com.oblezo.android.pico.settings;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.ui.ACSwitch;

public class SettingsSwitchRow extends SettingsBaseRow {
	public interface SettingsButtonListener {
		void onClick(SettingsSwitchRow settingsRow);
	}

	public interface SettingsSwitchListener {
		void onChange(SettingsSwitchRow settingsRow, boolean checked);
	}

	private String title;

	private String subtitle;
	/**
	 * -1 is the marker for keeping whatever text color the subtitle view already has.
	 */
	private int subtitleColor = -1;
	private CharSequence sequence;
	private TextView.BufferType buffer;
	private boolean switchChecked;
	private boolean switchEnable;
	private SettingsButtonListener buttonListener;
	private SettingsSwitchListener switchListener;

	/**
	 * No plain title is set here, so setRow falls back to sequence rendered with buffer.
	 */
	public SettingsSwitchRow(CharSequence sequence, TextView.BufferType buffer, SettingsButtonListener buttonListener) {
		super(R.layout.settings_switch_row);
		this.sequence = sequence;
		this.buffer = buffer;
		this.buttonListener = buttonListener;
	}

	public SettingsSwitchRow(String title, SettingsButtonListener buttonListener) {
		super(R.layout.settings_switch_row);
		this.title = title;
		this.buttonListener = buttonListener;
	}

	public SettingsSwitchRow(String title) {
		this(title, null);
	}

	public SettingsSwitchRow(int titleRes) {
		this(titleRes, null);
	}
	

	public SettingsSwitchRow(int titleRes, SettingsButtonListener listener) {
		// The string is looked up immediately through AndroidAdapter's context, not at bind time.
		this(AndroidAdapter.getContext().getString(titleRes), listener);
	}

	/**
	 * Chainable, e.g. new SettingsSwitchRow(titleRes).subtitle(subtitleRes).acSwitch(false, true,
	 * listener) gives a disabled, checked switch.
	 */
	public SettingsSwitchRow subtitle(String subtitle, int color) {
		this.subtitle = subtitle;
		this.subtitleColor = color;

		return this;
	}

	public SettingsSwitchRow subtitle(String subtitle) {
		return subtitle(subtitle, -1);
	}
	
	public SettingsSwitchRow subtitle(int subtitleRes) {
		return subtitle(AndroidAdapter.getContext().getString(subtitleRes), -1);
	}	

	public SettingsSwitchRow acSwitch(boolean checked, SettingsSwitchListener switchListener) {
		// This form always leaves the switch enabled.
		return acSwitch(true, checked, switchListener);
	}

	public SettingsSwitchRow acSwitch(boolean enable, boolean checked, SettingsSwitchListener switchListener) {
		this.switchChecked = checked;
		this.switchEnable = enable;
		this.switchListener = switchListener;

		return this;
	}

	@Override
	public void setRow(View v) {
		// init title
		TextView titleView = (TextView) v.findViewById(R.id.switch_settings_title);
		// A plain title wins over sequence, and an empty title is shown when neither exists.
		if (this.title != null) {
			titleView.setText(this.title);
		} else if (this.sequence != null) {
			titleView.setText(this.sequence, this.buffer);
		} else {
			titleView.setText("");
		}

		// init subtitle
		TextView subtitleView = (TextView) v.findViewById(R.id.switch_settings_subtitle);
		if (this.subtitle != null) {
			subtitleView.setText(this.subtitle);
			subtitleView.setVisibility(View.VISIBLE);

			// setTextColor is skipped for -1, so a color from the layout or from an earlier setRow
			// on this view remains.
			if (this.subtitleColor != -1) {
				subtitleView.setTextColor(this.subtitleColor);
			}
		} else {
			subtitleView.setText("");
			subtitleView.setVisibility(View.GONE);
		}

		ACSwitch acSwitch = (ACSwitch) v.findViewById(R.id.switch_settings_ac);
		// Clearing the listener first stops setChecked from calling a stale or new listener while
		// the stored state is restored.
		acSwitch.setOnCheckedChangeListener(null);
		acSwitch.setChecked(this.switchChecked);
		acSwitch.setEnabled(this.switchEnable);
		// init onCheckedListener
		if (this.switchListener != null) {
			acSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					switchListener.onChange(SettingsSwitchRow.this, isChecked);
					
				}
			});
			acSwitch.setVisibility(View.VISIBLE);
		} else {
			acSwitch.setVisibility(View.GONE);
			acSwitch.setOnCheckedChangeListener(null);
		}


		// init button listener
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.switch_settings_button_layout);
		// Clearing the click listener stops a reused layout from calling a previous row's handler.
		if (this.buttonListener != null) {
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					buttonListener.onClick(SettingsSwitchRow.this);
				}
			});
		} else {
			layout.setOnClickListener(null);
		}
	}
}
