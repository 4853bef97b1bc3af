/*
 * Shows the about page by passing its content type and the about_array resource to the base
 * web-view screen, and closes itself on Back.
 */
package com.oblezo.android.pico;

import android.view.KeyEvent;

import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;

public class AboutContentActivity extends BaseWebViewActivity {

	public AboutContentActivity() {
		super(DistributionEnums.ContentPageType.ABOUT, R.array.about_array);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			finish();

		return super.onKeyDown(keyCode, event);
	}
}
