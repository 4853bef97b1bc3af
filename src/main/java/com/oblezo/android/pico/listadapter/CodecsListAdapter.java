/*
 * Shows each codec as a checkbox labelled with its name, plus an editable pt field. Ticking the
 * box updates the row's enabled flag, pushes codec settings through
 * MVPhoneCommands.setCodecsForCms and saves them through CodecManager. Pressing Enter in the field
 * parses its text into the codec's pt value, but nothing is pushed or saved at that point.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.codec.CodecManager;
import com.oblezo.android.pico.codec.CodecManager.CodecRow;

import java.util.ArrayList;
import java.util.List;

public class CodecsListAdapter extends BaseAdapter 
{

	/**
	 * The constructor replaces this empty list with the caller's list, which is used directly.
	 */
	private List<CodecRow> codecs = new ArrayList<CodecRow>();
	private final Context context;
	
	
	public CodecsListAdapter(Context context, final List<CodecRow> codecs) 
	{
		this.context = context;
		this.codecs = codecs;
	}
	
	@Override
	public int getCount() {
		return codecs.size();
	}

	@Override
	public Object getItem(int position) {
		return codecs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		final CodecRow item = codecs.get(position);
		
		if (convertView == null) 
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.codec_row), null);			
		}
		
			final CheckBox cb = (CheckBox) convertView.findViewById(R.id.codec_cb);						
			cb.setText(item.codec.getCdc());
			boolean isChecked = item.isEnabled();
			cb.setChecked(isChecked);
			// The listener is replaced on every bind, so a recycled checkbox acts on the codec now
			// shown in that row.
			cb.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{							
					// The click has already toggled the box, so isChecked gives the new state.
					item.setEnable(cb.isChecked());
					MVPhoneCommands.setCodecsForCms();
					CodecManager.getInstance().saveCodecs();
				}
			});
			
			final EditText pt = (EditText) convertView.findViewById(R.id.pt_et);			
			pt.setText(String.valueOf(item.codec.getPt()));
			pt.setOnKeyListener(new View.OnKeyListener() 
	 		{			
			     @Override
			     public boolean onKey(View v, int keyCode, KeyEvent event) 
			     {
			          // If the event is a key-down event on the "Enter" button
			          if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
			              (keyCode == KeyEvent.KEYCODE_ENTER)) 
			          {
			        	  try
			        	  {
			        		  // Text that is not a valid int is ignored and the old pt value
			        		  // stays.
			        		  item.codec.setPt(Integer.parseInt(pt.getText().toString()));
			        	  }
			        	  catch (Throwable t) {}
			        	  
			            // Returning true consumes Enter. Every other key returns false and reaches
			            // the field as usual.
			            return true;
			          }
			          
			          return false;
			     }
			});
			
			
		return convertView;
	}

}
