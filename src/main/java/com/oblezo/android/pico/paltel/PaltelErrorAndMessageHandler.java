/*
 * Shows an alert for a connection error with an OK button and, when a callback is given and the
 * call is not for login, a retry button. Each button cancels the dialog and passes the click on to
 * the callback if one exists.
 */
package com.oblezo.android.pico.paltel;

import android.content.Context;
import android.content.DialogInterface;

import com.oblezo.android.pico.R;
import com.oblezo.mvutil.ui.GUIUtils;

public class PaltelErrorAndMessageHandler {

	public static void handleConnectionError(Context context, final ErrorButtonCallBack callBack,  String message, String title ) {
		handleConnectionError(context, callBack, message, title, false);
	}

	public static void handleConnectionError(Context context, final ErrorButtonCallBack callBack,  String message, String title, boolean isLogin) {
		DialogInterface.OnClickListener retry =null;
		// In login mode, or without a callback, null is passed as the retry listener.
		if(callBack != null && !isLogin) {
			retry = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					if (callBack != null) {
						callBack.onRetryClick();
					}
				}
			};
		}

		GUIUtils.createAlertDialog(context, title, message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK works without a callback; it calls onOkClick before cancelling the dialog,
				// whereas retry cancels first.
				if(callBack !=null) {
					callBack.onOkClick();
				}
				dialog.cancel();
			}
		}, context.getString(R.string.ok_button), retry,
		context.getString(R.string.upc_retry), android.R.drawable.ic_dialog_alert);
	}

	public interface ErrorButtonCallBack {
		void onRetryClick();
		void onOkClick();
	}
}
