/*
 * Builds a label and a 0–100 seek bar in code, both seeded from the stored in-call audio engine
 * volume. Every change of the bar is stored at once and echoed in the label, so leaving the screen
 * needs no save step.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oblezo.android.pico.preferences.Prefs;

/**
 * The audio engine's in-call volume, in percent.
 */
public class AudioEngineSettingsActivity extends BaseToolbarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final TextView label = new TextView(this);
		label.setText(getString(R.string.label_audio_engine_settings) + ": " + Prefs.getInCallAudioEngineVolume() + "%");
		SeekBar volume = new SeekBar(this);
		volume.setMax(100);
		// Set before the listener is attached, so the initial progress is not written back to
		// preferences.
		volume.setProgress(Prefs.getInCallAudioEngineVolume());
		volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Not limited to fromUser, so any progress change is persisted, whether it comes
				// from the user or from code.
				Prefs.setInCallAudioEngineVolume(progress);
				label.setText(getString(R.string.label_audio_engine_settings) + ": " + progress + "%");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		layout.addView(label);
		layout.addView(volume);
		setContentView(layout);
	}
}
