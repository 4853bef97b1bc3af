/*
 * Loads the codecs into the shared CodecManager if they are not loaded yet, and shows them through
 * CodecsListAdapter. The manager's codecs are saved on every pause. If loading still leaves
 * codecsDefalut null, the list stays empty.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.widget.ListView;

import com.oblezo.android.pico.codec.CodecManager;
import com.oblezo.android.pico.listadapter.CodecsListAdapter;

/**
 * Shows the codecs in their order with their on/off state; changes are saved when the screen is
 * left.
 */
public class CodecActivity extends BaseToolbarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CodecManager manager = CodecManager.getInstance();
		if (manager.codecsDefalut == null) {
			manager.loadCodecs();
		}
		ListView listView = new ListView(this);
		if (manager.codecsDefalut != null) {
			listView.setAdapter(new CodecsListAdapter(this, manager.codecsDefalut));
		}
		setContentView(listView);
	}

	@Override
	public void onPause() {
		// Runs on every pause, not only when the screen is left for good.
		CodecManager.getInstance().saveCodecs();
		super.onPause();
	}
}
