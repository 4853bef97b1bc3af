/*
 * Stores the view passed to setContentView before handing it on, so subclasses can reach the root
 * of the content last set this way.
 */
package com.oblezo.android.pico;

import android.view.View;

/**
 * The screen every toolbar screen stands on: resources and right-to-left layouts come from
 * BaseLangFileActivity; view is the root of the content last set, to which the toolbar is added.
 */
public class BaseActivity extends BaseLangFileActivity {

	protected View view;

	@Override
	public void setContentView(View view) {
		this.view = view;
		super.setContentView(view);
	}
}
