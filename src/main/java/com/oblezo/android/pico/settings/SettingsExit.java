/*
 * Handles the three ways of leaving the app from settings, stand-by, shutdown and sign-out, each
 * confirmed first in a proceed/cancel dialog. Sign-out either calls logout directly or, when CMMS
 * is enabled, runs CmmsLogoutTask, which calls the server in the background and then runs logout
 * from onPostExecute, sometimes after an error dialog. logout wipes calls, tables, XMPP and
 * preference data before closing the application. exitUserPasswordLogin stops running services
 * without any dialog and returns to the splash screen.
 */
package com.oblezo.android.pico.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.SIPAlarmReceiver;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contentProvider.DBTables;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.addressbook.ContactContentObserver;
import com.oblezo.android.pico.cmms.CmmsKeepAlive;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.keypad.SyncContactManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.receivers.MVPhoneDataStateListener;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class SettingsExit {
	
	public static final String TAG = "SettingsExit";

	private SettingsManager manager;
	
	public SettingsExit(SettingsManager settingsManager) {
		this.manager = settingsManager;
	}
	/**
	 * Maps the section index to a mode: 0 is stand-by, 1 is shutdown, 2 is sign-out, and any other
	 * value does nothing.
	 */
	void setExitbutton(int oldSectionCount) {
		
		
		if (oldSectionCount==0)
		{
			//Stand - by
			exitStandBy();
			
		} else if (oldSectionCount==1)
		{
			//Shutdown
			exitShutdown();
			
		} else if (oldSectionCount==2)
		{
			//Sign out
			exitLogout();			
		}
		
		
	}


	/**
	 * exit 
	 */
	private void exitStandBy() {

		createValidationPopup(new  android.content.DialogInterface.OnClickListener() {
			  
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.cancel();
				
				// Without remember-me, the stored customer id and user name are cleared and
				// closeApplication receives true. With remember-me, both are kept and it receives
				// false.
				if (!Prefs.getRememberMe())
				{	
					Prefs.setCustomerId(null);
					Prefs.setUserName(null);
				}
				// Exit the application - standby app
				//
				LogoutManager.closeApplication(!Prefs.getRememberMe());
			}
		},R.string.exit_warning_standby_title,R.string.exit_warning_standby_msg);
		
		
	}

	/**
	 * shut down
	 */
	private void exitShutdown() {

		createValidationPopup(new  android.content.DialogInterface.OnClickListener() {
			  
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.cancel();

				final String username = Prefs.getUsername();
				if (!Prefs.getRememberMe())
				{
					Prefs.setCustomerId(null);
					Prefs.setUserName(null);
				}	// Exit the application - shutdown app
				// Unlike stand-by, shutdown passes true whatever the remember-me setting is.
				LogoutManager.closeApplication(true);
			}
		},R.string.exit_warning_shutdown_title,R.string.exit_warning_shutdown_msg);
		
		
	}		
	
	/**
	 * signOut
	 */
	public void exitLogout() {

		createValidationPopup(new  android.content.DialogInterface.OnClickListener() {
			  
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.cancel();
				
				// The CMMS path shows a progress dialog that the task hides in onPostExecute. The
				// other path runs logout at once on the current thread.
				if(PicoUtils.getStringBoolean(R.string.cmms_enable))
				{
					BaseToolbarActivity.showProgressDialog(manager.getContext());
					CmmsLogoutTask task = new CmmsLogoutTask(manager.getContext());
					task.execute();
					
				}
				else
				{
					logout();
				}
				
			}
		},R.string.exit_warning_signout_title,R.string.exit_warning_signout_msg);
	}
	
	static public void logout()
	{
		logout(false);
	}
	/**
	 * The customer id is read to mark it deactivated before the next line sets it to null, so
	 * these two calls must keep their order.
	 */
	static public void logout(final boolean restart){
		CallsTable.getInstance().removeCalls(null, 0);
		DBTables.getInstance().clear();
		XMPPAdapter.getInstance().clearPrefs();
		Prefs.setActivated(Prefs.getCustomerId(), false);
		Prefs.setCustomerId(null);
		Prefs.setDeviceRegistrationID(null);
		Prefs.setUserName(null);
		// Exit the application - logout app
		LogoutManager.closeApplication(true, true, 
				CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.STATIC_REGISTRATION_ENABLED),true,false,restart);
		
	}
	
	
	/**
	 * Builds a two-button alert. The cancel listener is empty, so cancel only closes the dialog,
	 * while proceed runs onOkButtonClick.
	 */
	private void createValidationPopup(android.content.DialogInterface.OnClickListener onOkButtonClick, int titleResId,int  messageResId)
	{
		
		DialogInterface.OnClickListener onCancelButtonClick = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		};

		final String title = manager.getContext().getString(titleResId);
		final String message = manager.getContext().getString(messageResId);
		final String positiveBtn = manager.getContext().getString(R.string.exit_warning_proceed);
		final String negativeBtn =   manager.getContext().getString(R.string.exit_warning_cancel);
		
		
		GUIUtils.createAlertDialog(manager.getContext(), title, message, onCancelButtonClick, negativeBtn,// 
				onOkButtonClick, positiveBtn,BaseToolbarActivity.getPopUpErrorIcon());
		
	}


	/**
	 * Makes the CMMS sign-out call off the main thread, then finishes the local logout in
	 * onPostExecute on the main thread.
	 */
	public static class CmmsLogoutTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Starts true and turns false when doInBackground catches a throwable or when
		 * updateClientStatus returns false.
		 */
		private boolean res = true;

		Context context;
		private boolean restart = false;
		
		private String simID;
		
		public CmmsLogoutTask(Context context) {
			this.context = context;
		}
		
		public CmmsLogoutTask(Context context, boolean restart, String simID) {
			this.context = context;
			this.restart=restart;
			this.simID = simID;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			BaseToolbarActivity.hideProgressDialog();

			// The error dialog appears only when the call failed and the show_logout_error_popup
			// flag is on. Its OK button runs the same cleanup as the else branch, so logout still
			// happens once the user confirms.
			if( !res && PicoUtils.getStringBoolean(R.string.show_logout_error_popup))
			{

				PaltelErrorAndMessageHandler.ErrorButtonCallBack callback = new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {

					@Override
					public void onRetryClick() {

					}

					@Override
					public void onOkClick() {
						Prefs2.clear();
						// The SIM id is written back right after Prefs2.clear, so it survives the
						// wipe whenever check_sim_replaced is on.
						if(PicoUtils.getStringBoolean(R.string.check_sim_replaced))
						{
						Prefs2.setSimID(simID);
						}
						SettingsExit.logout(restart);
					}
				};

				String msgError = context.getString(R.string.exit_error_msg);
				String msgTitle = context.getString(R.string.exit_error_title);  

				PaltelErrorAndMessageHandler.handleConnectionError(context,callback,msgError,msgTitle,true);
			}
			else
			{
				Prefs2.clear();
				if(PicoUtils.getStringBoolean(R.string.check_sim_replaced))
				{
					Prefs2.setSimID(simID);
				}
				logout(restart);
			}


		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				CmmsApi.setLongTimeout(5000);
				CmmsApi.setShortTimeout(5000);
				// One branding type reports a client status change for its stored user name. The
				// others only disconnect the social network, and only when a social token is
				// stored.
				if (LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.PELEPHONE_CLIENT) {
					
					res = CmmsApi.updateClientStatus(Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME), 2);
				} else {
					if (Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN) != null) { 
						CmmsApi.disconnectSocialNetwork(SocialManager.getInstance().getSocialType()); 
					}	  
				}

			} catch (Throwable e) {
				res = false;
				Log.e(TAG, "CmmsLogoutTask", e);
			}

			return null;
		}
	}

	/**
	 * Clears the login flags every time. Unless the app state is CLOSED, it also stops
	 * notifications, XMPP, the SIP alarm, keep-alive, the data listener, push, the audio engine
	 * and the optional contact services. It returns true only in that open case.
	 */
	public static boolean exitUserPasswordLoginNoActiviy()
	{
		Log.d(TAG, "exitUserPasswordLogin");

		//need to clear data!!!
		Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, false);
		Prefs2.setBoolean(Prefs2.PF.PALTEL_SIGNUP_SCREEN, false);

		Prefs2.setBoolean(Prefs2.PF.PEERLESS_SIGNED_IN, false);

		if(LoginManager.getAppState()!=LoginManager.AppLoginState.CLOSED)
		{
			NotificationUtils.getInstance().clearAll();
			Log.d(TAG, "app open");
			XMPPAdapter.stopXMPP();
			SIPAlarmReceiver.stop();
			if (CmmsKeepAlive.getInstance()!=null)
				CmmsKeepAlive.getInstance().cancleAlarm();
			MVPhoneDataStateListener.getInstance().stopListen();

			Prefs.setPushServiceEnabled(false);
			Prefs.setPushModeCallState(false);

			// Send Logout command
			MVPhoneCommands.logout();
			// A failure stopping the audio engine is only logged, so the contact services below
			// are still stopped.
			try {
				AudioEngineConnection.stopService();
			} catch (Throwable e) {
				Log.e(TAG,"",e);
			}

			if (PicoUtils.getStringBoolean(R.string.enable_contact_observer)) {
				ContactContentObserver.getInstance().stop();
			}

			if (PicoUtils.getStringBoolean(R.string.enable_smart_dialer)){
				SyncContactManager.getInstance().stop();
			}
			return true;
		}
		return false;
	}
	/**
	 * Only when services were stopped is the state set to CLOSED and the splash screen started.
	 * The password-change notification is added in either case.
	 */
	public static void exitUserPasswordLogin()
	{
		if(exitUserPasswordLoginNoActiviy())
		{
			LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);

			Intent i = new Intent(AndroidAdapter.getContext(),SplashActivity.class);

			// NEW_TASK is required because the start comes from the application context rather
			// than an activity. CLEAR_TOP removes activities above an existing splash instance.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			AndroidAdapter.getContext().startActivity(i);

		}

		NotificationUtils.getInstance().addNotificationPasswordChange();


	}
}
