/*
 * Shows a list of phone numbers in a ListView that the hosting Activity owns, and highlights one
 * chosen position. The outer class owns the row list, and the inner ArrayAdapter wraps that same
 * list, so the outer add and clear methods change what the adapter shows. After each change the
 * adapter is set on the list again. setSelectedPosition triggers a redraw so the highlight moves.
 */
package com.oblezo.android.pico.listadapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.PhoneNumberSelectionRow;

import java.util.ArrayList;

public class GVTPhoneNumberSelectionAdapter
{
	public ListView listView; 
	private PhoneNumberSelectionAdapter m_adapter;
	 private ArrayList<PhoneNumberSelectionRow> phoneNumberSelectionList = null;
	 /**
	  * -1 means no row is highlighted; any index outside the list has the same effect.
	  */
	 private int currentSelectedPosition = -1;
	        
	 public GVTPhoneNumberSelectionAdapter(Context context, int listViewId, int listViewLayout) {
		super();
         // The context must be an Activity whose current layout contains listViewId; otherwise the
         // cast or the setAdapter call below fails.
         listView = (ListView)((Activity)context).findViewById(listViewId);
	     phoneNumberSelectionList = new ArrayList<PhoneNumberSelectionRow>();
		 m_adapter = new PhoneNumberSelectionAdapter(context, listViewLayout, phoneNumberSelectionList);
		 listView.setAdapter(m_adapter);
		
		}
		
		public void addListRow(String phoneNumber)
		{
			PhoneNumberSelectionRow row = new PhoneNumberSelectionRow(phoneNumber);
			phoneNumberSelectionList.add(row);
			// Setting the same adapter again makes the ListView rebuild its rows from the changed
			// list.
			listView.setAdapter(m_adapter);
		}
		
		public void clearList()
		{
			phoneNumberSelectionList.clear();
			listView.setAdapter(m_adapter);
		}
		
		/**
		 * Returns the whole row at index, which holds a phone number; an index outside the list
		 * throws IndexOutOfBoundsException.
		 */
		public PhoneNumberSelectionRow getUserNameByIndex(int index)
		{
			return phoneNumberSelectionList.get(index);
		}
	
    public void setSelectedPosition(int pos) {
		currentSelectedPosition = pos;
		m_adapter.notifyDataSetChanged();
	}
	
	private class PhoneNumberSelectionAdapter extends ArrayAdapter<PhoneNumberSelectionRow>
     {
         private ArrayList<PhoneNumberSelectionRow> items;
         private int textViewResourceId;
         private Context context;
         public PhoneNumberSelectionAdapter(Context context, int textViewResourceId, 
        		 ArrayList<PhoneNumberSelectionRow> listOfRows) {
                 super(context, textViewResourceId, listOfRows);
                 this.context = context;
                 this.items = listOfRows;
                 this.textViewResourceId = textViewResourceId;
         }

         @Override
         public View getView(int position, View convertView, ViewGroup parent) {
                 View v = convertView;
                 if (v == null) 
                 {
                     LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                     v = vi.inflate(textViewResourceId, null);
                 }
                 PhoneNumberSelectionRow row = items.get(position);
                 // A null row leaves the view as it is, including any text it showed when it was
                 // last used.
                 if (row == null)
                 {
                	 return v; 
                 }
                 TextView tv = (TextView)v.findViewById(R.id.gvt_phone_number_selection_row_textview);
                 tv.setText(row.getPhoneNumber());
                 if (position == currentSelectedPosition)
                 {
                	 // Only the row at currentSelectedPosition gets the selected color. Every
                	 // other row is reset to transparent, because views are reused.
                	 v.setBackgroundColor(context.getResources().getColor(R.color.contact_list_selected));
                 }
                 else
                 {
                	 v.setBackgroundColor(Color.TRANSPARENT);
                 }
                 return v;
         }
     }
}
