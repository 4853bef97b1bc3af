/*
 * Lists VideoCodec objects and edits them in place. The check box writes the enabled flag and the
 * text field writes the payload type straight into the codec object, so the caller's list holds
 * the edits with no save step. A new row is inflated for every position.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.oblezo.android.media.VideoCodec;
import com.oblezo.android.pico.R;

import java.util.List;

/**
 * The video codecs in their order: each row switches a codec on or off and shows its payload type,
 * which can be changed.
 */
public class VideoCodecAdapter extends BaseAdapter {

	/**
	 * Not final: setCodecsList swaps the list and redraws.
	 */
	private List<VideoCodec> codecsList;
	private final LayoutInflater inflater;
	private final int layoutId;

	public VideoCodecAdapter(List<VideoCodec> codecsList, Context context, int layoutId) {
		this.codecsList = codecsList;
		this.inflater = LayoutInflater.from(context);
		this.layoutId = layoutId;
	}

	public void setCodecsList(List<VideoCodec> codecsList) {
		this.codecsList = codecsList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return codecsList == null ? 0 : codecsList.size();
	}

	@Override
	public Object getItem(int position) {
		return codecsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused, so each row's listeners are bound only to its own codec.
		// Reusing it would leave old listeners writing to the wrong codec.
		View row = inflater.inflate(layoutId, parent, false);
		final VideoCodec codec = codecsList.get(position);
		CheckBox enabled = (CheckBox) row.findViewById(R.id.codec_cb);
		enabled.setText(codec.getCodecMime() + " " + codec.getCodecResolution());
		// The checked state is set before the listener is added, so filling the row does not write
		// back to the codec.
		enabled.setChecked(codec.isEnabled());
		enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				codec.setEnabled(isChecked);
			}
		});
		EditText pt = (EditText) row.findViewById(R.id.pt_et);
		// The text is likewise set before the watcher, so showing the value does not call
		// setVideoPt.
		pt.setText(String.valueOf(codec.getVideoPt()));
		pt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Every edit that leaves a whole number is stored. For example, typing 9 then
					// 6 stores 9 and then 96, and clearing the field afterwards leaves 96.
					codec.setVideoPt(Integer.parseInt(s.toString()));
				} catch (NumberFormatException e) {
					// keeps the last valid payload type
				}
			}
		});
		return row;
	}
}
