/*
 * Wraps a ListView on an activity with a list of CountrySelectionRow entries and an inner
 * ArrayAdapter that shows each row's country name and flag. The constructor finds the list view by
 * id, so the context must be an Activity whose content already holds that view. addListRow and
 * clearList change the shared list and then set the same adapter on the list view again, so the
 * list is redrawn from the current content. getUserNameByIndex returns the stored row at an index.
 */
package com.oblezo.android.pico.listadapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.CountrySelectionRow;

import java.util.ArrayList;

public class UPCCountrySelectionAdapter
{
    private ArrayList<CountrySelectionRow> countrySelectionList = null;
    public ListView listView;
    private CountrySelectionAdapter m_adapter;
    private Context context = null;
    
    public UPCCountrySelectionAdapter(Context context, int listViewId, int layoutId)
    {
        // A context that is not an Activity makes this cast throw ClassCastException.
        listView = (ListView)((Activity)context).findViewById(listViewId);
        countrySelectionList = new ArrayList<CountrySelectionRow>();
        this.context = context;
        m_adapter = new CountrySelectionAdapter(context, layoutId, countrySelectionList);
        listView.setAdapter(m_adapter);
    }
    
    public void addListRow(String name, String password, int countryImage)
    {
        // getView reads only getCountryName and getCountryImage from each row.
        countrySelectionList.add(new CountrySelectionRow(name, password, countryImage));
        // Setting the same adapter again makes the list view rebuild its rows from the updated
        // list.
        listView.setAdapter(m_adapter);
    }
    
    public void clearList()
    {
        countrySelectionList.clear();
        listView.setAdapter(m_adapter);
    }
    
    public CountrySelectionRow getUserNameByIndex(int index) {
        return countrySelectionList.get(index);
    }
    
    private class CountrySelectionAdapter extends ArrayAdapter<CountrySelectionRow> {

        private ArrayList<CountrySelectionRow> items;
        /**
         * This holds the layoutId passed to the outer constructor, and getView inflates it for
         * each new row.
         */
        private int textViewResourceId;
        private Context context;

        public CountrySelectionAdapter(Context context, int textViewResourceId, ArrayList<CountrySelectionRow> items) {
                super(context, textViewResourceId, items);
                this.context = context;
                this.items = items;
                this.textViewResourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(textViewResourceId, null);
            }
            
            CountrySelectionRow o = items.get(position);
            // A null row leaves a recycled view showing whatever it showed before.
            if (o != null)
            {
        		TextView countryNameText = (TextView) v.findViewById(R.id.upc_phone_number_selection_row_textview);
        		ImageView flag = (ImageView) v.findViewById(R.id.upc_country_selection_row_iv);

        		countryNameText.setText(o.getCountryName());
        		// getCountryImage must be a drawable resource id, and it is set as the background,
        		// not as the image.
        		flag.setBackgroundDrawable(AndroidAdapter.getContext().getResources().getDrawable(o.getCountryImage()));
            }
            return v;
        }
    }
}
