/*
 * Binds the calls in progress to a ListView, one row per call showing the number, a name or
 * voicemail label, and a status or time text. The outer class holds the time strings and call
 * quality, and setListItems copies them into the inner row adapter before giving it the new list,
 * so callers set those fields first and then call setListItems. For each row the adapter picks
 * texts and colours by call state: the active call gets the active time string, outgoing, incoming
 * and conference calls show their status resource, and any other state is drawn as on hold.
 * CallContact carries the per-call data the rows read.
 */
package com.oblezo.android.pico.listadapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.List;

public class ActiveCallListAdapter 
{

	/**
	 * Log tag used by the row adapter when it meets a null contact.
	 */
	private static final String TAG = "CallListAdapter";
	private CallRowAdapter adapter;
	/**
	 * Stays -1 until setCallQuality accepts a value, and is pushed to the row adapter on every
	 * setListItems.
	 */
	private int callQuality = -1;
	public static int position=0;
	/**
	 * Shown in the duration field of the active call's row, but only after the next setListItems
	 * copies it across.
	 */
	public String timeStrActive = "";
	/**
	 * Put in the duration field of non-active rows only when the tda_ui_flag resource is true, and
	 * it can then be overwritten by status text.
	 */
	public String timeStrPassive = "";
	
	public ActiveCallListAdapter(final Activity a, final ListView listView, final List<CallContact> list)
	{
		// Passes the field's current value, -1, as the quality.
		this.adapter = new CallRowAdapter(a, R.layout.call_top_row, list ,callQuality);
		listView.setAdapter(adapter);
	}
	
	public ActiveCallListAdapter(final Activity a, final ListView listView, final List<CallContact> list, final int quality)
	{
		// The row adapter gets the quality unfiltered, while setCallQuality keeps it only if
		// quality settings are enabled. For example, with settings off, a quality of 3 becomes -1
		// at the first setListItems.
		this.adapter = new CallRowAdapter(a, R.layout.call_top_row, list ,quality);
		setCallQuality(quality);
		listView.setAdapter(adapter);
	}
	
	/**
	 * Copies the shared state before swapping the list, because the row adapter's setListItems
	 * triggers the redraw that reads these fields.
	 */
	public void setListItems(final List<CallContact> list) {
		adapter.timeStrActive = timeStrActive;
		adapter.timeStrPassive = timeStrPassive;
		adapter.setCallQuality(callQuality);
		adapter.setListItems(list);
	}
	
	/**
	 * When call quality settings are disabled, the call is ignored and the previous value stays.
	 */
	public void setCallQuality(int quality){
		if ((CmsAttributeWrapper.getInstance().getCallQualitySettings().isEnableCallQualitySettings()))
			callQuality = quality;
	}
	
	/************* CallRowAdapter *************/
	private static class CallRowAdapter extends ArrayAdapter<CallContact> 
	{
		/**
		 * Rows are drawn from this list; setListItems replaces the reference rather than copying
		 * the list.
		 */
		private List<CallContact> contactList;
		private final Context context;
		private final int textViewResourceId;
		private int callQuality = -1;
		public String timeStrActive = "";
		public String timeStrPassive = "";
		
		
		public CallRowAdapter(Context context, int textViewResourceId, List<CallContact> contactList, int quality) 
		{
			// The superclass keeps its own reference to the first list; a later setListItems
			// replaces only contactList, so getCount is overridden to report contactList's size.
			super(context, textViewResourceId, contactList);
			this.context = context;
			this.contactList = contactList;
			this.textViewResourceId = textViewResourceId;
			setCallQuality(quality);
		}
		
		public void setCallQuality(final int quality){
			this.callQuality = quality;
		}
		
		/**
		 * A null list keeps the current one but still notifies, so the rows redraw with the latest
		 * time strings and quality.
		 */
		public void setListItems(final List<CallContact> list){
			if (list != null)
				this.contactList = list;
			
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return contactList.size();
		}
		
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) 
		{
			View row = convertView;
			CallContact item = contactList.get(pos);
			
			if (item == null){
				Log.d(TAG, "Oops contact is null");
				return null;
			}
			
			// Reuses the recycled row if there is one; otherwise inflates the row layout without a
			// parent.
			if (row == null) 
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(textViewResourceId, null);
			}
			
			
			if (row != null) 
			{
				final TextView statusText = (TextView) row.findViewById(R.id.call_top_status);
				final TextView durationText = (TextView) row.findViewById(R.id.call_top_duration);
				final TextView timeText = (TextView) row.findViewById(R.id.call_top_time);
				final TextView nameText = (TextView) row.findViewById(R.id.call_top_name);
				final Resources r = AndroidAdapter.getContext().getResources();
				
			
			
			
				
				// Colours are reset on every bind because a recycled row may still carry the
				// on-hold background and text colours of an earlier call.
				row.setBackgroundColor(Color.TRANSPARENT);
				statusText.setTextColor(r.getColor(R.color.call_text_colors_status));
				durationText.setTextColor(r.getColor(R.color.call_text_colors_duration));
				timeText.setTextColor(r.getColor(R.color.call_text_colors_time));
				nameText.setTextColor(r.getColor(R.color.call_text_colors_name));
				
				
				ImageView iv = (ImageView) row.findViewById(R.id.call_quality_iv);
				
				if (item.isActiveCall){
					timeText.setText("");
					timeText.setVisibility(View.GONE);
					durationText.setText(timeStrActive);
					iv.setVisibility(View.GONE);
				}else{
					// With the flag on, the passive time string is set first. Outgoing, incoming
					// and conference rows then overwrite it with their status, while held rows
					// keep it and show the on-hold label in the time field.
					if(PicoUtils.getStringBoolean(R.string.tda_ui_flag))
					{
						durationText.setText(timeStrPassive);
					}
					// callStatus is a string resource id, resolved through the context.
					if ((item.callStateEnum == CallContact.CallStateEnum.OUTGOING_CALL) || 
						(item.callStateEnum == CallContact.CallStateEnum.INCOMING_CALL) ||
						(item.callStateEnum == CallContact.CallStateEnum.CONFERENCE_CALL)){
						timeText.setText("");
						timeText.setVisibility(View.GONE);
						durationText.setText(context.getString(item.callStatus));
					}else{
						if(PicoUtils.getStringBoolean(R.string.tda_ui_flag))
						{
							timeText.setText(context.getString(R.string.call_on_hold));
							timeText.setVisibility(View.VISIBLE);	
						}
						else
						{
							timeText.setText("");
							timeText.setVisibility(View.GONE);
							durationText.setText(context.getString(R.string.call_on_hold));
						}
						row.setBackgroundColor(r.getColor(R.color.onhold_background));
						statusText.setTextColor(r.getColor(R.color.onhold_call_text_colors));
						durationText.setTextColor(r.getColor(R.color.onhold_call_text_colors));
						timeText.setTextColor(r.getColor(R.color.onhold_call_text_colors));
						nameText.setTextColor(r.getColor(R.color.onhold_call_text_colors));
					}
					//Call Quality
					
					iv.setVisibility(View.GONE);
				
				}
				statusText.setText(item.number);
				
				// This is the same view as nameText, since both look up call_top_name.
				final TextView secondLine = (TextView) row.findViewById(R.id.call_top_name);
 				String voiceMailName = "";
				// A name is shown only when it is non-null and differs from the number. Otherwise
				// the number line is hidden but keeps its space, and the second line shows the
				// number or the voicemail label.
				if (item.name != null
						&& !item.name.equals(item.number)){
					secondLine.setText(item.name);
					statusText.setVisibility(View.VISIBLE);
				}else{
					statusText.setVisibility(View.INVISIBLE);
					voiceMailName = context.getString(R.string.voice_mail_name);
					
					// Takes the voicemail number from the CMS attributes and falls back to the
					// string resource when it is absent.
					String vmNumber = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.CMS_VOICE_MAIL_NUMBER);
					if (vmNumber == null)
						vmNumber = context.getString(R.string.voice_mail_number);
					
					// For example, if the number equals vmNumber and the label is non-empty, the
					// row reads as the voicemail label instead of the digits.
					if (item.number.equals(vmNumber) && !voiceMailName.equals(""))
						secondLine.setText(voiceMailName);
					else{
						secondLine.setText(item.number);
					}
				}
			}
			return row;
		}
	}

  /**
   * Data for one call. The name, number and photo are fixed at construction; the state, status
   * resource and active flag are set afterwards.
   */
  public static class CallContact
  {
	    /**
	     * OTHER is drawn as a held call unless isActiveCall is set.
	     */
	    public CallStateEnum callStateEnum = CallStateEnum.OTHER;
	    public final String name;
	    public final byte photo[];
	    public final String number;
	    /**
	     * String resource id shown for outgoing, incoming and conference rows.
	     */
	    public int callStatus;
	    public boolean isActiveCall;
	    
	    public CallContact(final String name, final String number, final byte[] photo) {
	        this.name = name;
	        this.number = number;
	        this.photo = photo;
	    }
	    
	    public enum CallStateEnum
	    {
	    	OUTGOING_CALL,
	    	INCOMING_CALL,
	    	CONNECTED_CALL,
	    	CONFERENCE_CALL,
	    	OTHER,
	    }
 }
}
