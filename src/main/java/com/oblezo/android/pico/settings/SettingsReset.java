/*
 * Resets the customer's service as an AsyncTask and reports the outcome. onPreExecute shows a
 * progress dialog that cannot be cancelled. doInBackground gets a token, authenticates a second
 * time, asks the CMS to reset the service, then logs the phone engine out and waits for its logout
 * callback before a combined login. The three results go into the fields arw, dsr and clrw, which
 * the background thread writes and onPostExecute reads on the UI thread. onPostExecute checks them
 * in that order and shows an error, restarts at the splash screen, or stores the new login and
 * shows a success popup.
 */
package com.oblezo.android.pico.settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.cms.CmsKeepAliveManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;

public class SettingsReset extends AsyncTask<Void, Void, Void> {
	public static final String TAG = "SettingsReset";
	private SettingsManager manager;
	private ProgressDialog pd;
	/**
	 * Set only after a successful service reset and logout, so null here means either of those
	 * failed or combinedLogin returned nothing.
	 */
	BCombinedLoginResultWrapper clrw = null;
	ReactivateServiceResultWrapper dsr = null;
	BAuthenticateResultWrapper arw = null;
	/**
	 * Static, so every SettingsReset instance shares this one monitor, and the logout callback's
	 * notifyAll wakes any task waiting on it.
	 */
	private static final Object waitFlag = new Object();

	public SettingsReset(SettingsManager manager) {
		this.manager = manager;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (null != pd) {
			try {
				// Any exception from cancel is swallowed so that the result checks below still
				// run.
				pd.cancel();
			} catch (Exception e) {
			}
		}

		// error - couldn't connect to CMS
		if (null == arw) {
			// get failure reason from global object
			com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons failureReason = OperationFailureReasons.NONE;
			try {
				// If this lookup throws, failureReason stays NONE, which leads to the generic
				// reset error popup below.
				failureReason = CmsWrapper.getLastErrorFromCMS().getFailureReason();
			} catch (Exception e) {
				Log.e(TAG, "" + e);
			}
			// Only these two reasons lead to the password-changed popup; every other reason, NONE
			// included, shows the reset error dialog with its help and retry texts.
			if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED || failureReason == OperationFailureReasons.ACCESS_DENIED)
				CmsKeepAliveManager.handlePasswordChangedPopup();
			else
				ErrorHandler
						.handleAppManagementError(manager.getContext(), R.string.reset_error_popup_title, R.string.reset_error_popup_msg, R.string.reset_error_popup_help, R.string.reset_error_popup_retry, UPCEmbeddedBrowserActivity.EmbeddedType.HELP_RESET_ERROR);
			return;
		}

		// error - customer access has been deactivated
		if (arw.getFailureReason() == OperationFailureReasons.AUTHORIZATION_REQUIRED || arw.getFailureReason() == OperationFailureReasons.PASSWORD_CHANGED_NEED_ACTIVATE) {
			CmsKeepAliveManager.handlePasswordChangedPopup(); 
			return;
		}
		
		// error - couldn't reset customer service
		if (null == dsr || (dsr.getFailureReason() != OperationFailureReasons.NONE)) {
			// The generic reset error popup appears only when handleNoInternetError returns false.
			if (!ErrorHandler.handleNoInternetError(manager.getContext()))
				ErrorHandler.handleAppManagementError(manager.getContext(), R.string.reset_error_popup_title, R.string.reset_error_popup_msg, R.string.reset_error_popup_help, R.string.reset_error_popup_retry, UPCEmbeddedBrowserActivity.EmbeddedType.HELP_RESET_ERROR);

			return;
		}

		// error - couldn't retrieve customer details from CMS
		if (null == clrw || (clrw.getFr() != OperationFailureReasons.NONE)) {
			LogoutManager.killAllActivities();
			LogoutManager.closeApplication(true, false);
			manager.getContext().startActivity(new Intent(manager.getContext(), SplashActivity.class));
			return;
		}

		// success
		LoginManager.clrw = clrw;
		LoginManager.reset(clrw);
		manager.refresh();
		handleResetSuccessPopup();
	}

	/**
	 * Create dialog, display it and handle user reaction.
	 */
	public void handleResetSuccessPopup() {
		DialogInterface.OnClickListener successPopupListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		String title = manager.getContext().getString(R.string.reset_success_popup_title);
		String msg = manager.getContext().getString(R.string.reset_success_popup_msg);
		GUIUtils.createAlertDialog(manager.getContext(), title, msg, successPopupListener, manager.getContext().getString(R.string.reset_success_popup_ok), null, null, BaseToolbarActivity
				.getPopUpIcon());
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// The dialog is built on the UI thread before the background work starts, and
		// onPostExecute cancels it.
		pd = new ProgressDialog(manager.getContext());
		pd.setMessage(manager.getContext().getResources().getString(R.string.progress_dialog_connection_msg));
		pd.setTitle(manager.getContext().getResources().getString(R.string.progress_dialog_connection_title));

		pd.setCancelable(false);
		pd.show();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Any Throwable ends the background work, and the fields set so far are left for
		// onPostExecute to classify.
		try {
			// get token
			CmsWrapper.getToken();

			// second Authenticate
			arw = CmsWrapper.secondAuthenticate(Prefs.getUsername(), Prefs.getDomain());
			// Stops early with dsr and clrw still null, so onPostExecute takes its first error
			// branch.
			if (null == arw)
				return null;

			// ReActivate customer service
			dsr = CmsWrapper.resetService(Prefs.getCustomerId());
			// The logout and re-login happen only on a successful reset; otherwise clrw stays null
			// and onPostExecute reports the dsr failure.
			if (dsr != null && dsr.getFailureReason() == OperationFailureReasons.NONE) {

				// unregister
				int unregisterTimeout;

				// When the CMS attribute reads -1, the timeout falls back to
				// LogoutManager.sipUnregisterTimeout; any other value is used as is.
				if (CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_SIP_UREGISTER_TIMEOUT) == -1)
					unregisterTimeout = LogoutManager.sipUnregisterTimeout;
				else
					unregisterTimeout = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_SIP_UREGISTER_TIMEOUT);

				Log.d(TAG, "unregisterTimeout " + unregisterTimeout);

				// The callback is registered before logout() is issued and notifies waitFlag from
				// whichever thread the engine runs it on.
				MVPhoneCommands.setLogoutCallback(unregisterTimeout, new Runnable() {

					@Override
					public void run() {
						synchronized (waitFlag) {
							Log.d("BBB", "Notify");
							waitFlag.notifyAll();
						}

					}
				});

				MVPhoneCommands.logout();

				synchronized (waitFlag) {

					Log.d("BBB", "Before Wait");

					try {
						// Waits until it is notified or until 15000 ms (15 s) pass. An interrupt
						// is only logged, so combinedLogin runs in every case.
						waitFlag.wait(15000);
					} catch (InterruptedException e) {
						Log.d("BBB", "Thread interrupted");
					}

					Log.d("BBB", "After Wait");

					// reRegister
					clrw = CmsWrapper.combinedLogin();

				}
			}
		} catch (Throwable e) {
			return null;
		}

		return null;
	}
}
