/*
 * Shows a contact's phone numbers in a ListView by wrapping the list in a private ArrayAdapter and
 * setting it on the view in the constructor. The ListView then asks that adapter for each row
 * through getView, which fills the type and number fields of the phone row layout. The public
 * phoneNumbers field and the adapter refer to the same list object.
 */
package com.oblezo.android.pico.upc;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.android.pico.R;

import java.util.List;

/**
 * Takes a list of PhoneNumber objects and a listview reference, and binds
 * the list to the view.
 * 
 */
public class AddContactPhonesAdapter {

    public final ListView listView;
    public final List<NativeContactAdapter.PhoneNumber> phoneNumbers;
    
    /**
     * Created over the phoneNumbers list and installed on listView in the constructor, after which
     * the ListView drives it.
     */
    private final PhoneRowAdapter adapter;


    
    public AddContactPhonesAdapter(Activity context,
                                     ListView listView,
                                     List<NativeContactAdapter.PhoneNumber> phoneNumbers) {
        this.listView = listView;
        this.adapter = new PhoneRowAdapter(context, R.layout.upc_phone_row, phoneNumbers, listView);
        this.phoneNumbers = phoneNumbers;

        this.listView.setAdapter(this.adapter);
    }

    /**
     * Stores the context, list and layout id that getView needs to build rows.
     */
    private static class PhoneRowAdapter extends ArrayAdapter<NativeContactAdapter.PhoneNumber> {

        private final Context context;
        private final List<NativeContactAdapter.PhoneNumber> items;
        private final int textViewResourceId;
        

        public PhoneRowAdapter(Context context,
                                 int textViewResourceId,
                                 List<NativeContactAdapter.PhoneNumber> objects,
                                 ListView lv) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.items = objects;
            this.textViewResourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A recycled row from the ListView is filled again as is; a fresh row is inflated from
            // the layout only when none is supplied, and it is inflated without a parent.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(this.textViewResourceId, null);
            }

            // The ListView passes positions from 0 to the list size minus 1, matching the items
            // list.
            NativeContactAdapter.PhoneNumber phoneNumber = this.items.get(position);
            TextView phneType = (TextView)view.findViewById(R.id.phone_type_tv);
            // For example, a number with type "mobile" and number "555 0100" shows "mobile" in the
            // type field and "555 0100" in the number field.
            phneType.setText(phoneNumber.type);

            TextView number = (TextView)view.findViewById(R.id.phone_number_tv);
            number.setText(phoneNumber.number);

            return view;
        }
    }
}
