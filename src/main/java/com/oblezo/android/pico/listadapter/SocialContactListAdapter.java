/*
 * Shows social contacts in a list split into sections by letter, built on BaseContactListAdapter
 * with a SocialPhotoLoader for pictures. The contact list mixes SocialContactDB entries with null
 * entries. Each null entry is drawn as a header showing the first letter of the contact after it.
 * Every other entry is a contact row with a highlighted name, a photo found by record id, and a
 * click passed on to onCreateItemClickListener. No phone data is offered: getPhones returns null
 * and getSinglePhones an empty string.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.social.SocialContactDB;
import com.oblezo.android.pico.social.SocialPhotoLoader;

import java.util.List;

public class SocialContactListAdapter extends BaseContactListAdapter {
	
    public SocialContactListAdapter(Context context, List<SocialContactDB> currentContactList, int type,ListView listView) {
        // Each adapter gets a new SocialPhotoLoader, passed to the base constructor with the list,
        // type and list view.
        super(context,currentContactList,type, new SocialPhotoLoader(),listView);
    }

    public String getName(Object contact) {
        // Any argument that is not a SocialContactDB throws ClassCastException here.
        SocialContactDB socialContact = (SocialContactDB) contact;
        return socialContact.getName();
    }
    
    @Override
    public List<String> getPhones(Object contact) {
        return null;
    }
    
    @Override
    public String getSinglePhones(Object o) {
    	return "";
    }
    

    @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The view returned by the base getView is discarded; the row returned below comes from
		// getHolder.
		super.getView(position, convertView, parent);
		View v = getHolder(convertView,position);
		ViewHolder holder = (ViewHolder) v.getTag();

		// A null entry marks a letter header row
		boolean isHeader = (currentContectList.get(position)==null);
		// Header rows are disabled so they don't act as list items.
		v.setEnabled(!isHeader);
		
		if (isHeader) {
			holder.contactLayout.setVisibility(View.GONE);
			holder.headerLayout.setVisibility(View.VISIBLE);
			
	        // Both listeners are cleared because a recycled contact row still carries the click
	        // listener set in the other branch.
	        v.setOnCreateContextMenuListener(null);
	        v.setOnClickListener(null);		
			
			// A header needs the next entry to be a contact with a non-empty name; a header before
			// "anna" shows "A".
			String nextContactStartingLetter = ((SocialContactDB) currentContectList.get(position + 1)).getName().subSequence(0, 1).toString().toUpperCase();
			holder.textHeader.setText(nextContactStartingLetter);			
			// The divider visibility is set in both branches because the holder's views are reused
			// between headers and contacts.
			holder.contactDivider.setVisibility(View.GONE);
		} else {		
			holder.contactDivider.setVisibility(View.VISIBLE);
			holder.contactLayout.setVisibility(View.VISIBLE);
			holder.headerLayout.setVisibility(View.GONE);
			SocialContactDB socialContactDB= (SocialContactDB) currentContectList.get(position);
			String contactName = socialContactDB.getName();
			
			highLlightText(contactName, holder.text);
			
			// handle image photo
			long recordId = socialContactDB.recordId;
			// The photo is found by the contact's record id, not by a phone number.
			mPhotoLoader.loadPhoto(holder.image, recordId);		
			
		    v.setOnCreateContextMenuListener(null);
	        v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (onCreateItemClickListener != null) {
						// The listener receives a null AdapterView and id 0, so the position is
						// its only link to the row.
						onCreateItemClickListener.onItemClick(null, v, position,0);
					}					
				}
			});
		}
		
		return v;
	}
    
    private class ViewHolder {
		TextView text;
		TextView textHeader;
		ImageView image;
		ImageView xmppIv;
		LinearLayout contactLayout;
		LinearLayout headerLayout;
		LinearLayout contactDivider;
	}

	private View getHolder(View convertView,int position) {
		if (convertView==null) {
			convertView = mInflater.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.facebook_row), null);
			
			ViewHolder holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.contacts_list_ImageView_picture);
			holder.xmppIv = (ImageView) convertView.findViewById(R.id.xmpp_contact_iv);
			// Only row creation makes xmppIv visible, and getView never changes it, so it stays
			// visible on reused rows.
			holder.xmppIv.setVisibility(View.VISIBLE);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.textHeader = (TextView) convertView.findViewById(R.id.text_header);	
			holder.contactLayout = (LinearLayout)convertView.findViewById(R.id.contact_layout);
			holder.headerLayout = (LinearLayout)convertView.findViewById(R.id.header_layout);
			holder.contactDivider = (LinearLayout)convertView.findViewById(R.id.contact_list_divider);
			convertView.setTag(holder);
		}
		return convertView;
	}
}
