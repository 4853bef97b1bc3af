/*
 * A ProgressDialog subclass whose only member passes the context to the platform dialog's
 * constructor.
 */
package com.oblezo.android.pico.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog the login and web screens show while a page or a request is loading.
 */
public class ProgressDialogExtended extends ProgressDialog {

	public ProgressDialogExtended(Context context) {
		super(context);
	}
}
