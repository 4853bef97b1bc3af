/*
 * Checks for an app update as an AsyncTask behind the manager's progress dialog. doInBackground
 * calls CmmsApi.checkKeepAlive and keeps the response in a field. onPostExecute hides the dialog
 * and shows one of three popups: a connection error when there is no response, a no-update notice
 * when neither update flag is set, or otherwise an update offer. For the update offer, the
 * response's download link is first stored in UpdateManager, and the download button opens that
 * stored link.
 */
package com.oblezo.android.pico.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.ixlator.android.cmmsclient.data.KeepAliveResponse;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

public class SettingsUpdate extends AsyncTask<Void, Void, Void> {
	public static final String TAG = "SettingsUpdate";
	/**
	 * Written on the background thread and read in onPostExecute. It stays null when
	 * checkKeepAlive throws JsonManagerException.
	 */
	KeepAliveResponse keepAliveResponse = null;
	String downloadLink = null;
	private SettingsManager manager;

	public SettingsUpdate(SettingsManager manager) {
		this.manager = manager;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Paired with hideProgressDialog at the start of onPostExecute.
		manager.showProgressDialog();
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// A JsonManagerException is swallowed here, which leaves the response null and leads
			// to the connection error popup.
			keepAliveResponse = CmmsApi.checkKeepAlive();
		} catch (JsonManagerException e) {
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// hide progressDialog
		manager.hideProgressDialog();

		// check cms response: NULL
		if (keepAliveResponse == null) {
			// display popup
			DialogInterface.OnClickListener check_update_error = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			};
			// The single OK button only dismisses the popup.
			String connection_error_title = manager.getContext().getString(R.string.connection_error_title);
			String connection_error_message = manager.getContext().getString(R.string.connection_error_message);
			GUIUtils.createAlertDialog(manager.getContext(), connection_error_title, connection_error_message, check_update_error, manager.getContext().getString(R.string.ok_button), null, null, BaseToolbarActivity
					.getPopUpIcon());

			return;
		}

		// check cms response: NO update
		if (keepAliveResponse.isCriticalUpdate() == false && keepAliveResponse.isVersionUpdateAvailable() == false) {
			// display popup
			DialogInterface.OnClickListener noUpdateAvailable = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			};

			String popup_no_update_title = manager.getContext().getString(R.string.popup_no_update_title);
			String popup_no_update_msg = manager.getContext().getString(R.string.popup_no_update_msg);
			GUIUtils.createAlertDialog(manager.getContext(), popup_no_update_title, popup_no_update_msg, noUpdateAvailable, manager.getContext().getString(R.string.popup_no_update_ok), null, null, BaseToolbarActivity
					.getPopUpIcon());

			return;
		}

		Log.d(TAG, "version update");

		// The link is stored before the dialog is built, because the download button reads it back
		// from UpdateManager when clicked.
		UpdateManager.getInstance().setUpdateVersionLink(keepAliveResponse.getDownloadLink());
		// Passes the last saved update message from Prefs along with the stored link.
		UpdateManager.getInstance().newUpdateAvailable(Prefs.getLastUpdateVersionMsg(), false);

		DialogInterface.OnClickListener downloadListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// The Uri comes from the link held in UpdateManager at click time, and ACTION_VIEW
				// lets the system pick the app that opens it.
				Intent downloadIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UpdateManager.getInstance().getUpdateVersionLink()));
				manager.getContext().startActivity(downloadIntent);
			}
		};

		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		String popup_update_title = manager.getContext().getString(R.string.popup_update_title);
		String popup_update_msg = manager.getContext().getString(R.string.popup_update_msg);
		// The cancel listener and label fill the first button slot and the download listener and
		// label fill the second.
		GUIUtils.createAlertDialog(manager.getContext(), popup_update_title, popup_update_msg, cancelListener, manager.getContext().getString(R.string.popup_update_cancel), downloadListener, manager
				.getContext().getString(R.string.popup_update_ok), BaseToolbarActivity.getPopUpIcon());
	}
}
