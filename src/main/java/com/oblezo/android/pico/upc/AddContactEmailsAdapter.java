/*
 * Shows a contact's emails in a ListView. The constructor wraps the list in a private ArrayAdapter
 * and installs it on the view, and the view then calls getView for each visible row. Rows reuse
 * the phone row layout: the email's type goes in the type field and its address goes in the number
 * field.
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
 * Takes a list of Email objects and a listview reference, and binds
 * the list to the view.
 */
public class AddContactEmailsAdapter {

    public final ListView listView;
    public final List<NativeContactAdapter.Email> emails;
    
    /**
     * Built over the same list object as emails, so both always refer to the same items.
     */
    private final EmailRowAdapter adapter;

    public AddContactEmailsAdapter(Activity context,
                                     ListView listView,
                                     List<NativeContactAdapter.Email> emails) {
        this.listView = listView;
        this.adapter = new EmailRowAdapter(context, R.layout.upc_phone_row, emails, listView);
        this.emails = emails;
        this.listView.setAdapter(this.adapter);
    }

    /**
     * Keeps its own reference to the list and the layout id so that getView can inflate rows and
     * read items by position.
     */
    private static class EmailRowAdapter extends ArrayAdapter<NativeContactAdapter.Email> {

        private final Context context;
        private final List<NativeContactAdapter.Email> items;
        private final int textViewResourceId;
        

        public EmailRowAdapter(Context context,
                                 int textViewResourceId,
                                 List<NativeContactAdapter.Email> objects,
                                 ListView lv) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.items = objects;
            this.textViewResourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // When the ListView passes back a row it created earlier, that row is refilled; a new
            // row is inflated only when convertView is null.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(this.textViewResourceId, null);
            }

            // Position indexes the list given to the constructor, so it must stay below that
            // list's size.
            NativeContactAdapter.Email email = this.items.get(position);
            // The layout's view ids are named for phones, so the email type goes in phone_type_tv.
            TextView phneType = (TextView)view.findViewById(R.id.phone_type_tv);
            phneType.setText(email.type);

            TextView number = (TextView)view.findViewById(R.id.phone_number_tv);
            number.setText(email.email);

            return view;
        }
    }
}
