/*
 * Builds the login flow's error and update dialogs on a given activity, each through
 * GUIUtils.createAlertDialog with the platform alert icon. Button listeners do one of three
 * things: resume login by reshowing the login activity's progress dialog and calling
 * BezeqLoginHandler.runLastLoginPhase, change a preference, or end the application through
 * LogoutManager. The first-time connection dialog instead reports the user's choice through a
 * DialogCallBackHandler supplied by the caller. It picks its wording from whether a network is
 * connected or ConnectionManager reports being in home.
 */
package com.oblezo.android.pico.genericlogin.bezeq;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ui.GUIUtils;

public class BezeqErrorHandler {

	/**
	 * Receives the outcome of the first-time connection dialog: retry comes from the retry button,
	 * close from the button of the no-network dialog, and backPressed from the back key on either
	 * dialog.
	 */
	public interface DialogCallBackHandler {
		// like action listener
		void backPressed();

		void close();

		void retry();
	}

	/**
	 * Offers an optional upgrade. The upgrade button opens the link from UpdateManager in a
	 * viewing activity and then closes the application. The other button stores false for the
	 * display-update-version preference and continues to the last login phase, reshowing the
	 * progress dialog first when the caller is the login activity.
	 */
	public static void handleNonCriticalUpdateVersion(final Activity activity) {
		DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String updateVersionLink = UpdateManager.getInstance().getUpdateVersionLink();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateVersionLink));
				activity.startActivity(intent);
				LogoutManager.closeApplication(true);
			}
		};

		DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				Prefs.setDisplayUpdateVersionMsg(false);
				dialog.cancel();
				if (activity instanceof BezeqLoginActivity) {
					BezeqLoginActivity loginActivity = (BezeqLoginActivity) activity;
					loginActivity.showProgressDialog();
				}
				BezeqLoginHandler.getInstance().runLastLoginPhase();
			}
		};

		String title = activity.getString(R.string.unsupported_version_title);
		String msg = activity.getString(R.string.unsupported_version_message);
		String btn2_text = activity.getString(R.string.unsupported_version_no_thanks);
		String btn1_text = activity.getString(R.string.unsupported_version_upgrade);

		GUIUtils.createAlertDialog(activity, title, msg, listener1, btn1_text, listener2, btn2_text, getPopUpErrorIcon());
	}

	/**
	 * Reports that a required field was left empty; the dialog is made non-cancelable, so only the
	 * OK button, which just cancels it, closes it.
	 */
	public static void handleEmptyParametersError(final Activity activity) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		};

		String title = activity.getString(R.string.missing_settings_title);
		String msg = activity.getString(R.string.missing_settings_message);
		String btn_text = activity.getString(R.string.ok_button);

		AlertDialog ad = (AlertDialog) GUIUtils.createAlertDialog(activity, title, msg, listener, btn_text, null, null, getPopUpErrorIcon());
		ad.setCancelable(false);
	}

	/**
	 * Reports an unknown user in a non-cancelable dialog. OK marks the stored customer id as not
	 * activated, so a later startLogin with clrw present leads to the terms dialog again. Exit
	 * closes the application.
	 */
	public static void handleUserNotFound(final Activity activity) {
		DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				Prefs.setActivated(Prefs.getCustomerId(), false);
			}
		};
		
		DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				LogoutManager.closeApplication(true);
			}
		};

		String title = activity.getString(R.string.gvt_error_user_not_found_title);
		String msg = activity.getString(R.string.gvt_error_user_not_found_msg);
		String btn1_text = activity.getString(R.string.upc_ok);
		String btn2_text = activity.getString(R.string.gvt_error_user_not_found_exit);

		AlertDialog ad = (AlertDialog) GUIUtils.createAlertDialog(activity, title, msg, listener1, btn1_text, listener2, btn2_text, getPopUpErrorIcon());
		ad.setCancelable(false);
	}

	/**
	 * Offers a single retry that reshows the login activity's progress dialog when applicable and
	 * reruns the last login phase; unlike the first-time variant it takes no callback.
	 */
	public static void handleConnectionError(final Activity activity) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				if (activity instanceof BezeqLoginActivity) {
					BezeqLoginActivity loginActivity = (BezeqLoginActivity) activity;
					loginActivity.showProgressDialog();
				}
				BezeqLoginHandler.getInstance().runLastLoginPhase();
			}
		};

		String title = activity.getString(R.string.connection_error_title);
		String msg = activity.getString(R.string.connection_error_message);
		String btn_text = activity.getString(R.string.upc_retry);

		GUIUtils.createAlertDialog(activity, title, msg, listener, btn_text, null, null, getPopUpErrorIcon());
	}

	public static void handleFirstTimeConnectionError(final Activity activity, final DialogCallBackHandler callback) {
		ConnectivityManager connManager = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Returns true for every key, so keys cannot act on the dialog except through its buttons;
		// back also dismisses the dialog and hands control to the caller.
		DialogInterface.OnKeyListener noChoiceListener = new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					callback.backPressed();
				}
				return true;
			}
		};
		
		// With a connected network or an in-home state the dialog offers a retry; otherwise it
		// uses the abroad texts and its button calls close on the callback.
		if (NetworkUtils.isNetworkConnected(connManager) || ConnectionManager.isInHome()) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
					if (callback != null) {
						callback.retry();
					}
				}
			};
			
			String title = activity.getString(R.string.connection_error_title);
			String msg = activity.getString(R.string.connection_error_message);
			String btn_text = activity.getString(R.string.upc_retry);
			
			GUIUtils.createAlertDialog(activity, title, msg, listener, btn_text, null, null, getPopUpErrorIcon(), noChoiceListener);
		} else {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
					if (callback != null) {
						callback.close();
					}
				}
			};
			
			String title = activity.getString(R.string.connection_error_abroad_title);
			String msg = activity.getString(R.string.connection_error_abroad_message);
			String btn_text = activity.getString(R.string.connection_error_abroad_button);
			
			GUIUtils.createAlertDialog(activity, title, msg, listener, btn_text, null, null, getPopUpErrorIcon(), noChoiceListener);
		}
	}
	
	/**
	 * Icon resource passed to every error dialog in this class.
	 */
	public static int getPopUpErrorIcon() {
		return android.R.drawable.ic_dialog_alert;
	}

	public static int getPopUpIcon() {
		return android.R.drawable.ic_media_play; 
	}
}
