/*
 * Feeds a list of settings rows to an Android list view and lets each row object both create and
 * fill its own view. A recycled view is reused only when its tag equals the row's tag; otherwise
 * the row inflates a new one, so rows with different layouts don't share views.
 */
package com.oblezo.android.pico.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends BaseAdapter  {

	private List<SettingsBaseRow> rows = new ArrayList<SettingsBaseRow>();
	private final Context context;
	
	public SettingsAdapter(Context context, List<SettingsBaseRow> rows) {
		this.context = context;
	    this.rows = rows;
	}
	
	/**
	 * Only swaps the list reference, so the caller still has to call notifyDataSetChanged before
	 * the list view shows the new rows.
	 */
	public void updateList(List<SettingsBaseRow> rows) {
		this.rows = rows;
	}
	
    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

 
    	SettingsBaseRow row = rows.get(position);
    	View view = convertView;
    	
    	
    	// If the view is null or is not the same type as row then inflate it. 
    	if(view == null || !view.getTag().equals(row.getTAG()))
    	{
    		view = row.inflate(context);
    		view.setTag(row.getTAG());
    	}
    	// Binding runs on fresh and recycled views alike, so each setRow must set every view field
    	// it touches and not rely on what an earlier row left there.
    	row.setRow(view);

        return view;
    }
}
