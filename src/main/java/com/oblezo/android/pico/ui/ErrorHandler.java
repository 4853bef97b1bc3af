/*
 * Builds and shows alert dialogs for login, connection, policy, app-disabled and app-management
 * errors, and decides from stored state whether to show one-time prompts such as app rating,
 * mobile-data warnings, the Wi-Fi disclaimer, a per-version tutorial and a Peerless error screen.
 * Each dialog's button listeners cancel the dialog first, then retry a token request, open an
 * embedded help page, open settings, or run a caller-supplied ExecuteFunction. Persistent
 * decisions live in Prefs and Prefs2, keyed per customer where shown. PhApp.show3Gmessage is a
 * shared in-memory flag: the mobile-data dialogs set it, and check3GWarningMessage reads it.
 */
package com.oblezo.android.pico.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.NetworkSettingsActivity;
import com.oblezo.android.pico.PelephonePopupActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.genericlogin.GenericLoginActivity;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.genericlogin.LoginHandler;
import com.oblezo.android.pico.genericlogin.gvt.GVTLoginActivity;
import com.oblezo.android.pico.genericlogin.gvt.GVTLoginHandler;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.peerless.PeerlessLoginActivity;
import com.oblezo.android.pico.pelephone.PelephoneLoginActivity;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.Date;

public class ErrorHandler {
	
	protected static final String  TAG = "ErrorHandler";
	
	/**
	 * Offers only a retry button, because the first listener and label passed to createAlertDialog
	 * are null. Retry re-requests a token only while Prefs.getDomain() is still null. It uses the
	 * handler that matches the activity type, so on any other activity type the button just closes
	 * the dialog.
	 */
	public static void handleFirstLoginConnectionError(final Activity activity)
	{
		DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.cancel();
				
				if(Prefs.getDomain() == null)
				{
					// Showing the progress dialog is wrapped in try so that an exception there
					// still lets runGetToken run below it.
					if( activity instanceof GenericLoginActivity){
						try {
							((GenericLoginActivity) activity).showProgressDialog();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						LoginHandler.getInstance().runGetToken();
					} else if ( activity instanceof GVTLoginActivity) {
						try {
							((GVTLoginActivity) activity).showProgressDialog();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						GVTLoginHandler.getInstance().runGetToken();
					}
					
				}
			}
		};
		
		GUIUtils.createAlertDialog(activity, activity.getString(R.string.first_login_connection_error_title),
										     activity.getString(R.string.first_login_connection_error_message),
										     null,
										     null,
										     retryListener,
										     activity.getString(R.string.upc_retry),
										     android.R.drawable.ic_dialog_alert);
	}
	
	/**
	 * The help button opens the connection-error help page in the embedded browser. OK only closes
	 * the dialog.
	 */
	public static void handleConnectionError(final Context context)
	{
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		
		DialogInterface.OnClickListener helpListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialogInterface, int which) {
				// The null guard only skips the cancel. The help activity is started either way.
				if(dialogInterface!= null){
					dialogInterface.cancel();
					}
				Intent i = new Intent(context, UPCEmbeddedBrowserActivity.class);
				// Under the "Embedded-Type" key, the embedded browser receives the enum constant's
				// name as a string, not the enum itself.
				i.putExtra("Embedded-Type", UPCEmbeddedBrowserActivity.EmbeddedType.HELP_CONNECTION_ERROR.toString());
				context.startActivity(i);
			}
		};
		
		GUIUtils.createAlertDialog(context, context.getString(R.string.connection_error_title),
											context.getString(R.string.connection_error_message),
											helpListener,
											context.getString(R.string.upc_login_help),
											okListener,
											context.getString(R.string.upc_ok),
											android.R.drawable.ic_dialog_alert);
	}
	
	/**
	 * Callback run after a dialog button closes the dialog. Every caller here checks for null
	 * first, so passing null means the button only closes the dialog.
	 */
	public static interface ExecuteFunction{
		public void execute();
	}
	
	/**
	 * Returns the created Dialog so the caller can keep or dismiss it. OK runs executeFunction
	 * after cancelling. Help opens the SIP ALG help page and runs nothing else.
	 */
	public static Dialog handleCallConnectionError(final Context context, final ExecuteFunction executeFunction)
	{
		Dialog alert;
		
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if(executeFunction != null)
					executeFunction.execute();
			}
		};
		
		DialogInterface.OnClickListener helpListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialogInterface, int which) {
				if(dialogInterface!= null){
					dialogInterface.cancel();
					}
				Intent i = new Intent(context, UPCEmbeddedBrowserActivity.class);
				i.putExtra("Embedded-Type", UPCEmbeddedBrowserActivity.EmbeddedType.HELP_SIPALG_ERROR.toString());
				context.startActivity(i);
			}
		};
		
		alert = GUIUtils.createAlertDialog(context, context.getString(R.string.sipalg_connection_error_title),
											context.getString(R.string.sipalg_connection_error_message),
											helpListener,
											context.getString(R.string.upc_login_help),
											okListener,
											context.getString(R.string.ok_button),
											android.R.drawable.ic_dialog_alert);
		return alert;
	}
	
	
	/**
	 * Same dialog as handleCallConnectionError, except that help also runs executeFunctionHelp
	 * after starting the help activity.
	 */
	public static Dialog handleCallConnectionErrorCallingScreen(final Context context, final ExecuteFunction executeFunction, final ExecuteFunction executeFunctionHelp)
	{
		Dialog alert;
		
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if(executeFunction != null)
					executeFunction.execute();
			}
		};
		
		DialogInterface.OnClickListener helpListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialogInterface, int which) {
				if(dialogInterface!= null){
					dialogInterface.cancel();
					}
				Intent i = new Intent(context, UPCEmbeddedBrowserActivity.class);
				i.putExtra("Embedded-Type", UPCEmbeddedBrowserActivity.EmbeddedType.HELP_SIPALG_ERROR.toString());
				context.startActivity(i);
				if(executeFunctionHelp != null)
					executeFunctionHelp.execute();
			}
		};
		
		alert = GUIUtils.createAlertDialog(context, context.getString(R.string.sipalg_connection_error_title),
											context.getString(R.string.sipalg_connection_error_message),
											helpListener,
											context.getString(R.string.upc_login_help),
											okListener,
											context.getString(R.string.ok_button),
											android.R.drawable.ic_dialog_alert);
		return alert;
	}
	
	/* Showing "no internet" message according to connection policy.
	 * The message text is chosen by the connection policy state: no wifi / no internet / no 3G.
	 * Returns false when no message is shown.
	 *  */
	public static boolean handleNoInternetError(final Activity activity)
	{
		// Passing null makes the OK button only close the dialog.
		return handleNoInternetError(activity, null);
	}				
	/**
	 * Returns false and shows nothing for the three COMPETIBLE/WIFI…CMS states. Every other state
	 * shows a dialog and returns true, including the default case, whose title and message are
	 * null.
	 */
	public static boolean handleNoInternetError(final Activity activity, final ExecuteFunction executeFunction)
	{
		DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.cancel();
				if(executeFunction != null)
					executeFunction.execute();
			}
		};
		
		DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.cancel();
				// A string-resource flag decides between the dedicated network settings screen and
				// the SETTINGS tab.
				if ( PicoUtils.getStringBoolean(R.string.enable_settings_option_network_settings)){
					activity.startActivity(new Intent(activity, NetworkSettingsActivity.class));
				}else{
					PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.SETTINGS, null);
				}
			}
		};
		
		String dialogMessage = null;
		String dialogTitle = null;
		// On UPCLoginActivity the mobile and Wi-Fi states use login-specific texts and never offer
		// a settings button.
		boolean loginActivity = activity instanceof UPCLoginActivity;
		// In every case the second button's label is null exactly when the settings listener stays
		// null, so the label and listener stay paired.
		String dialogButtonName = activity.getString(R.string.settings_button);
		DialogInterface.OnClickListener settings = null;
		
		switch(ConnectionManager.getConnectionPolicyState()){
		case COMPETIBLE_WITH_CMS:
		case COMPETIBLE_WITH_LCP:
		case WIFI_CONN_WITH_THIRD_GENARATION_CMS:
			// The current policy allows a connection, so there is nothing to report and the caller
			// can proceed.
			return false;
		case NO_INTERNET:
			dialogTitle = activity.getString(R.string.no_internet_title_general);
			dialogMessage = activity.getString(R.string.no_internet_message_general);
			dialogButtonName = null;
			break;
		case WIFI_CONN_WITH_THIRD_GENARATION_LCP:
			if (loginActivity){
				dialogTitle = activity.getString(R.string.no_3g_title_login);
				dialogMessage = activity.getString(R.string.no_3g_message_login);
				dialogButtonName = null;				
			}else{
				dialogTitle = activity.getString(R.string.no_internet_title_3G);
				dialogMessage = activity.getString(R.string.no_internet_message_3G);
				settings = settingsListener;
			}
			break;
		case THIRD_GENARATION_CONN_WITH_WIFI_CMS:
			if (loginActivity){
				dialogTitle = activity.getString(R.string.no_wifi_title_login);
				dialogMessage = activity.getString(R.string.no_wifi_title_message);
				dialogButtonName = null;
			}else{
				dialogTitle = activity.getString(R.string.no_internet_title);
				dialogMessage = activity.getString(R.string.no_internet_message);
				dialogButtonName = null;
			}
			break;
		case THIRD_GENARATION_CONN_WITH_WIFI_LCP:
			if (loginActivity){
				dialogTitle = activity.getString(R.string.no_wifi_title_login);
				dialogMessage = activity.getString(R.string.no_wifi_title_message);
				dialogButtonName = null;
			}else{
				dialogTitle = activity.getString(R.string.no_internet_title_WiFi_User_Settings);
				dialogMessage = activity.getString(R.string.no_internet_message_WiFi_User_Settings);
				settings = settingsListener;
			}
			break;
		default:
			dialogTitle = null;
			dialogMessage = null;
			settings = settingsListener;
		}
		
		GUIUtils.createAlertDialog(activity, dialogTitle,
				 dialogMessage,
				 dismissListener,
				 activity.getString(R.string.ok_button),
				 settings,
				 dialogButtonName,
		        android.R.drawable.ic_dialog_alert);
		// True means a dialog was created, even in the default case where the title and message
		// are null.
		return true;
	}
			        
	
	
	public static void handleAppDisabled(final Activity activity)
	{
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.cancel();
			}
		};
		
		DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.cancel();
				PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.SETTINGS, null);
			}
		};
		
		// Replaces key phrases in the title and message with app info before showing them.
		// Settings opens the SETTINGS tab, and OK only closes the dialog.
		GUIUtils.createAlertDialog(activity, PicoUtils.replaceKeyPhrasesWithAppInfo(activity.getString(R.string.app_disabled_title)),
											 PicoUtils.replaceKeyPhrasesWithAppInfo(activity.getString(R.string.app_disabled_message)),
											 settingsListener,
											 activity.getString(R.string.settings_button),
											 okListener,
											 activity.getString(R.string.ok_button),
									         android.R.drawable.ic_dialog_alert);
	}
	
	/**
	 * All texts come from the resource ids the caller passes in. The type must be non-null,
	 * because toString() is called on it when help is pressed.
	 */
	public static void handleAppManagementError(final Context context, int titleId, int messageId, int helpButtonId, int okButtonId, final UPCEmbeddedBrowserActivity.EmbeddedType type)
	{
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		
		DialogInterface.OnClickListener helpListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialogInterface, int which) {
				if(dialogInterface!= null){
					dialogInterface.cancel();
					}
				Intent i = new Intent(context, UPCEmbeddedBrowserActivity.class);
				i.putExtra("Embedded-Type", type.toString());
				context.startActivity(i);
			}
		};
		
		GUIUtils.createAlertDialog(context, context.getString(titleId),
											context.getString(messageId),
											helpListener,
											context.getString(helpButtonId),
											okListener,
											context.getString(okButtonId),
											android.R.drawable.ic_dialog_alert);
	}
	
	/**
	 * The stored value encodes the prompt's state: -1 means answered for good, 0 means never
	 * checked, a positive value is the time of the first check, and any other negative value is
	 * minus the time "not now" was pressed. Intervals are in hours.
	 */
	public static void checkAppRatingMessage(final Context context)
	{
		// check if rating message should be shown
		long timeFinalOrOption = Prefs.getShowAppRatingMessage(Prefs.getCustomerId());
		if (timeFinalOrOption == -1) {
			return; // message was shown and user answered "yes" or "no"
		} else {
			if (timeFinalOrOption == 0) {
				// The first check only records the start time, so the prompt cannot appear before
				// a full interval has passed.
				Prefs.setShowAppRatingMessage(Prefs.getCustomerId(), new Date().getTime());
			} else {
				// check the interval
				long currTime = new Date().getTime();
				int appRatingInitialMessageInterval = Prefs.getAppRatingInitialMessageInterval(Prefs.getCustomerId());
				int appRatingSecondaryMessageInterval = Prefs.getAppRatingSecondaryMessageInterval(Prefs.getCustomerId());

				// An initial interval of -1 disables both the first and the repeat prompt, because
				// it is tested before the sign of the stored value.
				if (appRatingInitialMessageInterval == -1) {
					return; // message display feature deactivated in the
							// configuration file
				} else {
					// Values 0 and -1 were handled above, so here this catches only a "not now"
					// timestamp. That value is negated back to a time and measured against the
					// secondary interval.
					if (timeFinalOrOption <= 0) {
						if (appRatingSecondaryMessageInterval == -1) {
							return; // secondary message display feature
									// deactivated in the configuration file
						} else {
							timeFinalOrOption *= -1;
							appRatingInitialMessageInterval = appRatingSecondaryMessageInterval;
						}
					}

					// Multiplying by 3600L makes the arithmetic long, so large hour counts do not
					// overflow int. Example: with a start time T and an interval of 24, the prompt
					// shows once now exceeds T + 86,400,000 ms.
					if (timeFinalOrOption + appRatingInitialMessageInterval * 3600L * 1000 < currTime) {
						showAppRatingMessage(context);
					}
				}
			}
		}
	}
	
	/**
	 * Exits unless the feature flag is on, no mobile-data dialog button has been pressed yet this
	 * process, and the active network is mobile. At home it shows the not-allowed notice.
	 * Elsewhere it offers to enable mobile data only if VoIP is allowed and the local connection
	 * policy check fails.
	 */
	public static void check3GWarningMessage(final Context context){
		
		if(!PicoUtils.getStringBoolean(R.string.enable_3g_warning_message))
			return;
		
		if( PhApp.show3Gmessage)
			return;
		
		// Uses the application context from AndroidAdapter, not the context passed in.
		ConnectivityManager connectivityManager = (ConnectivityManager) (AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE));

		// With no active network the type cannot be read, so no warning is shown.
		if( connectivityManager == null || connectivityManager.getActiveNetworkInfo() == null )
			return;
		
		if(NetworkUtils.getNetworkTypeAsInt(connectivityManager) != ConnectivityManager.TYPE_MOBILE)
			return;
		
		if( ConnectionManager.isInHome())
			show3gNotAllowedMessage(context);
		else{
			if( ConnectionManager.checkVoipPolicy() == ConnectionManager.VoipPolicyResult.ALLOWED
					&& !ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy()))
				showEnable3GMessage(context);
		}
	}
	
	/**
	 *  Allowed connection is mobile data, but its not allowed to use it.
	 */
	private static void show3gNotAllowedMessage(final Context context){
		
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {
				// Setting the flag keeps check3GWarningMessage from showing either mobile-data
				// dialog again while this process lives.
				PhApp.show3Gmessage = true;
				dialog.cancel();
			}
		};
		
		// PicoUtils.createAlertDialog takes three button pairs. Only the first pair is filled
		// here, so the notice has a single acknowledge button.
		PicoUtils.createAlertDialog(context, context.getString(R.string.mobile_data_not_allowed_title),
				context.getString(R.string.mobile_data_not_allowed_msg),
				okListener,
				context.getString(R.string.mobile_data_not_allowed_ok),
				null, 
				"", 
				null, 
				"",
				android.R.drawable.ic_dialog_info);
	}
	
	/**
	 * It is allowed to use mobile data but current policy doesn't allow it.
	 */
	private static void showEnable3GMessage(final Context context){
		
		DialogInterface.OnClickListener enableListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// The flag is set before the switch, so the dialog will not repeat even when the
				// policy is left unchanged.
				PhApp.show3Gmessage = true;
				ConnectionManager.LocalConnectionPolicy localConnectionPolicy = Prefs.getLocalConnectionPolicy();
				switch (localConnectionPolicy) {
					case WIFI_ONLY:
						// Only WIFI_ONLY is switched to BOTH_NETWORKS. With an offline login the
						// app is marked closed and restarted. Otherwise a new login is started.
						Prefs.setLocalConnectionPolicy(ConnectionManager.LocalConnectionPolicy.BOTH_NETWORKS);
						if(LoginManager.loginMethod == LoginClassification.LoginMethod.OFFLINE_LOGIN){
							Prefs.setAppOpen(false);
							PicoUtils.restartApplication();
						}else{
							MVPhoneCommands.login();
						}
						break;
					case AUTOMATIC:
						Log.e(TAG, "Local conn policy is atuomatic, but show 3G warning message is set, this should not happen, please check configuration!");
						break;
				default:
					break;
				}
			}
		};
		
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {
				PhApp.show3Gmessage = true;
				dialog.cancel();
			}
		};
		
		PicoUtils.createAlertDialog(context, context.getString(R.string.enable_mobile_data_title),
				context.getString(R.string.enable_mobile_data_msg),
				cancelListener,
				context.getString(R.string.enable_mobile_data_cancel),
				enableListener,
				context.getString(R.string.enable_mobile_data_enable),
				null, 
				"", 
				android.R.drawable.ic_dialog_alert);
	}
	
	/**
	 * Both "yes" and "no" store -1, which stops the prompt for good. "Not now" stores minus the
	 * current time: pressing it at time T stores -T, which checkAppRatingMessage later negates and
	 * pairs with the secondary interval.
	 */
	private static void showAppRatingMessage(final Context context)
	{
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {
				Prefs.setShowAppRatingMessage(Prefs.getCustomerId(), -1);
				dialog.cancel();
				// Opens the app's market page with ACTION_VIEW, which lets the system choose which
				// app handles the URL.
				String buyUrl = PicoUtils.getAppMarketURL();
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(buyUrl));
				context.startActivity(i);
			}
		};
		
		DialogInterface.OnClickListener notNowListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {
				Prefs.setShowAppRatingMessage(Prefs.getCustomerId(), -1 * new Date().getTime());
				dialog.cancel();
			}
		};
		
		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {
				Prefs.setShowAppRatingMessage(Prefs.getCustomerId(), -1);
				dialog.cancel();
			}
		};
		
		PicoUtils.createAlertDialog(context, context.getString(R.string.app_rating_popup_title),
										 context.getString(R.string.app_rating_popup_msg),
										 yesListener,
										 context.getString(R.string.app_rating_popup_yes),
										 notNowListener,
										 context.getString(R.string.app_rating_popup_not_now),
										 noListener,
										 context.getString(R.string.app_rating_popup_no),
									     android.R.drawable.ic_dialog_info);		
	}
	
	public static void showWifiDisclaimerMessage(final Context context){
		
		// Shows only when the feature flag is on and this customer has not yet approved. Approval
		// is saved per customer, so a different customer ID sees the disclaimer again.
		if(PicoUtils.getStringBoolean(R.string.enable_wifi_disclaimer_message) 
				&& (!Prefs.isWifiDisclaimerMessageApproved(Prefs.getCustomerId()))){
			DialogInterface.OnClickListener approveListener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) {
					Prefs.setWifiDisclaimerMessageApproved(Prefs.getCustomerId(), true);
					dialog.cancel();
				}
			};
			
			GUIUtils.createAlertDialog(context, context.getString(R.string.wifi_warning_title),
					context.getString(R.string.wifi_warning_msg),
					approveListener,
					context.getString(R.string.wifi_warning_btn),
					null,
					null,
					android.R.drawable.ic_dialog_alert);
			}				
	}

	public static void showPelephoneInMessage( final Context context)
	{
		if ( PelephoneLoginActivity.showInPopup && PicoUtils.getStringBoolean(R.string.show_in_tutorial))
		{
			// Shows the tutorial popup once per app versionName, and only when the popup flag and
			// the tutorial flag are both set.
			String prev_version = Prefs2.getString(Prefs2.PF.SHOW_IN_TUTORIAL_FOR_VERSION);
			String curr_version = null;
			try
			{
				curr_version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}

			// If versionName cannot be read, the exception above is ignored and nothing is shown
			// or stored.
			if ( curr_version == null)
			{
				Log.d(TAG, "Could not get version for tutorial check");
				return ;
			}

			if ( !curr_version.equals(prev_version) )
			{
				// The version is stored before the popup starts, so the popup is not launched
				// again for this version.
				Prefs2.setString(Prefs2.PF.SHOW_IN_TUTORIAL_FOR_VERSION, curr_version);
				final Intent intent = new Intent(context, PelephonePopupActivity.class);
				context.startActivity(intent);
			}
		}
	}
	
	public static void handlePeerlessLoginError( final Context context)
	{
		// Applies only to Peerless branding. A stored code of -1 means there is no pending error.
		if ( LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.PEERLESS)
		{
			int last_error_code = Prefs2.getInt(Prefs2.PF.PEERLESS_LAST_ERROR_CODE);
			if ( last_error_code != -1)
			{
				Intent intent = new Intent(AndroidAdapter.getContext(), PeerlessLoginActivity.class);
				intent.putExtra("ERROR", last_error_code);
				// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
				// application context rather than from an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AndroidAdapter.getContext().startActivity(intent);
			}
		}
	}
}
