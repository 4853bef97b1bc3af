/*
 * Base for one settings list row: it keeps a layout resource and a tag, inflates the layout
 * through getCorrectLayout with no parent, and leaves binding to the subclass's setRow.
 */
package com.oblezo.android.pico.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.oblezo.android.pico.BaseToolbarActivity;

public abstract class SettingsBaseRow  {

	
	private final int resoueceId;
	/**
	 * The adapter compares this value to decide whether a recycled view can be reused for the row.
	 */
	private String tag;
	
	public SettingsBaseRow(int resoueceId) {
		this.resoueceId = resoueceId;
    }
	
	public void setTag(String tag){
		this.tag=tag;
	}
	
	public String getTAG() {
		return tag;
	}
	
	public abstract void setRow(View view);

	public View inflate(Context context) {
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		
		return inflater.inflate(BaseToolbarActivity.getCorrectLayout(resoueceId), null);
	}
	
}
