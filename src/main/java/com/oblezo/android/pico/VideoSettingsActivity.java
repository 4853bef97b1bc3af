/*
 * Edits the video codec list and the video-enabled preference. initGUI loads the available codecs,
 * clears their selection and shows them. Save writes the list, has the engine reload it, stores
 * the checkbox value and closes. Reset saves null and reloads the list. Checkbox toggles reach
 * VideoCallbacks at once, while the preference itself is written only on Save.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.media.VideoCodec;
import com.oblezo.android.media.VideoCodecList;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.listadapter.VideoCodecAdapter;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.ui.VideoCallbacks;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;

public class VideoSettingsActivity extends BaseToolbarActivity {
	private static String TAG = "VideoSettingsActivity";
	ArrayList<VideoCodec> videoCodecsList;
	
	VideoCodecAdapter videoCodecAdapter;
	
	private boolean isCodecReorderState = false;
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
	     setContentView(R.layout.video_settings);
	     Log.d(TAG, "onCreate");
	     isCodecReorderState = false;
	     initGUI();
	 }

	private void initGUI() {
		videoCodecsList = VideoCodecList.getInstance().getAvailableCodecs();
		
		// Each codec starts unselected whenever the screen opens.
		for (VideoCodec videoCodec : videoCodecsList) {
			videoCodec.setSelected(false);
		}
		
		videoCodecAdapter = new VideoCodecAdapter(videoCodecsList, this, R.layout.video_codec_row);
		ListView codecsList = (ListView) findViewById(R.id.codecs_list);
		codecsList.setAdapter(videoCodecAdapter);
		
		final CheckBox videoCb = (CheckBox) findViewById(R.id.enable_video_cb);
		
		Button codecDoneButton = (Button) findViewById(R.id.save_reorder_button);
		codecDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list is saved before the engine is told to reload it, so the engine sees the
				// new order.
				VideoCodecList.getInstance().saveCodecs(videoCodecsList);
				MVPhoneCommands.updateVideoCodecList();
				Prefs2.setEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN, videoCb.isChecked() ? Enums.BooleanExtended.TRUE : Enums.BooleanExtended.FALSE);
				finish();
			}
		});
		
		Button codecResetButton = (Button) findViewById(R.id.reset_codecs_button);
		codecResetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// null is handed to saveCodecs and the list is read again; the adapter shows
				// whatever VideoCodecList returns afterwards.
				VideoCodecList.getInstance().saveCodecs(null);
				videoCodecsList = VideoCodecList.getInstance().getAvailableCodecs();
				videoCodecAdapter.setCodecsList(videoCodecsList);
			}
		});
		
		// The initial value is set before the listener is attached, so it does not fire
		// videoStateChanged.
		videoCb.setChecked(Prefs2.getEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN) == Enums.BooleanExtended.TRUE);
		
		videoCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Fires on every toggle, even if the user leaves without saving.
				VideoCallbacks.videoStateChanged(isChecked);				
			}
		});			
	}
}
