package com.oblezo.android.pico;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;

public class ShareActivity extends Activity {

	public static final String SHAER = "share";
	public static final String SHAER_TYPE = "share_type";
	public static final String SHAER_URI = "uri";
	public static final String SHAER_URIS = "uris";

	@Override
	protected void onCreate(Bundle extras) {
		super.onCreate(extras);
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		if ("*/*".equals(type)){
			Log.d("aaa", "cant share multipile types");
			finish();
			return;
		}
		// Only single and multiple sends with a MIME type are forwarded; other actions do nothing
		// else.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			// A send without a stream uri is dropped without starting anything; the multiple-send
			// branch likewise skips a missing list.
			Uri filUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (filUri != null){
				Intent i = new Intent(this, PicoStartTab.class);
				i.putExtra("NOTIFICATION_MESSAGE", SHAER);
				i.putExtra(SHAER_TYPE, type);
				i.putExtra(SHAER_URI, filUri);
				startActivity(i);
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			ArrayList<Uri> files = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (files != null){
				Intent i = new Intent(this, PicoStartTab.class);
				i.putExtra("NOTIFICATION_MESSAGE", SHAER);
				i.putExtra(SHAER_TYPE, type);
				i.putExtra(SHAER_URIS, files);
				startActivity(i);
			}
		}
		// a screen of no display (Theme.NoDisplay) must end before it is resumed
		finish();
	}
	
	

}
