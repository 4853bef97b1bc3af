/*
 * Binds rows for groups and their member accounts, each one a RingLeaderRow. A RingLeaderGroup row
 * shows its name in bold with a member count. Other rows are indented with spaces and hide the
 * description line. The active state picks the text colors and also decides taps: only active rows
 * forward a tap to the inherited item listener with their position.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.ringleader.RingLeaderGroup;
import com.oblezo.android.pico.ringleader.RingLeaderRow;
import com.oblezo.android.pico.social.SocialPhotoLoader;

import java.util.List;

public class RingLeaderListAdapter extends BaseContactListAdapter
{
   public RingLeaderListAdapter(Context context, List<RingLeaderRow> list, int photoSize, ListView contactList)
   {
      // A new SocialPhotoLoader is created for each adapter and passed up with the list and the
      // ListView.
      super(context, list, photoSize, new SocialPhotoLoader(), contactList, false);   
   }
   @Override
   public View getView(final int position, View convertView, ViewGroup parent) {
   	// Only the side effects of the base call are used, because its returned view is discarded.
   	super.getView(position, convertView, parent);
	           View v = convertView;
	           
	           final RingLeaderRow contactObject = (RingLeaderRow) currentContectList.get(position);
	           
	           // No view holder is kept, so the three child views are looked up on every bind.
	           if (v == null) 
	           {
	              LayoutInflater vi =
	                  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	              v = vi.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.ring_leader_contact_row), null);
	           }
	           TextView titleTV = (TextView) v.findViewById(R.id.name);
	           TextView extensionTV = (TextView) v.findViewById(R.id.extension);
	           TextView descriptionTV = (TextView) v.findViewById(R.id.group_description);
	           extensionTV.setTypeface(null, Typeface.BOLD);
	           // The extension is wrapped in parentheses; for example, 1234 shows as "(1234)".
	           extensionTV.setText("(" + contactObject.getExtension() + ")");
	           String text = null;
	           boolean isGroup = contactObject instanceof RingLeaderGroup;
	           if (isGroup) {
	        	   RingLeaderGroup  group = (RingLeaderGroup)contactObject;
	        	   
	        	   descriptionTV.setVisibility(View.VISIBLE);
	        	   
	        	   // The count is the size of the group's account list; for example, three
	        	   // accounts show as "3 members".
	        	   descriptionTV.setText(group.getAccounts().size() + " members");
	        	   
	        	   titleTV.setTypeface(null, Typeface.BOLD);
	        	   text = contactObject.getName();
	           }
	           else {
	        	   descriptionTV.setVisibility(View.GONE);
	        	   titleTV.setTypeface(null, Typeface.NORMAL);
	        	   // indent group members under their group
	        	   String yes = "   ";
	        	   // Three leading spaces indent a member under its group; for example, a name X
	        	   // is shown as three spaces followed by X.
	        	   text = yes + contactObject.getName();
	               
	           }
	           // Active groups use the active color for their name. Active members use the name
	           // color. Inactive rows use the inactive color for both texts. Each color string
	           // goes through Color.parseColor, which throws IllegalArgumentException on text it
	           // cannot parse.
	           if (contactObject.isActive())
	           {
	        	   if (isGroup) {
	        		   titleTV.setTextColor(Color.parseColor(context.getString(R.color.ring_leader_contact_active)));
	        	   }
	        	   else {
	        		   titleTV.setTextColor(Color.parseColor(context.getString(R.color.ring_leader_name)));
	        	   }
	        	   
	              extensionTV.setTextColor(Color.parseColor(context.getString(R.color.ring_leader_contact_active)));
	           }
	           else
	           {
	              titleTV.setTextColor(Color.parseColor(context.getString(R.color.ring_leader_contact_not_active)));
	              extensionTV.setTextColor(Color.parseColor(context.getString(R.color.ring_leader_contact_not_active)));
	           }
	           // The highlight is applied to the indented text, so the inherited highlighting sees
	           // the leading spaces.
	           highLlightText(text, titleTV);
	           // The tap handler is replaced on every bind, so a recycled view always reports its
	           // current position.
	           v.setOnClickListener(new View.OnClickListener() {
	               @Override
	               public void onClick(View v) {
	                  // isActive is read at tap time, so a row whose state changes after binding
	                  // follows its current state.
	                  if (contactObject.isActive() && onCreateItemClickListener != null)
	                  {
	                      onCreateItemClickListener.onItemClick(null, v, position, 0);
	                  }
	               }
	            });
	           return v;
	}
   @Override
   public String getName(Object contact) {
      return ((RingLeaderRow)contact).getName();
   }
   
   @Override
   public List<String> getPhones(Object contact) {
      return null;
   }

   @Override
   public String getSinglePhones(Object contact) {
      return "";
   }
}
