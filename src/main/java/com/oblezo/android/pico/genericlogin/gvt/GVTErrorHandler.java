/*
 * Static helpers that show an alert dialog for each failure a GVT login can hit, and decide what
 * the login flow does next when the user presses a button. Most listeners report the
 * language-resources step as a success to GVTLoginHandler's phone listener. The retry-style
 * listeners instead show the progress dialog when the activity is a GVTLoginActivity, then run the
 * handler's last login phase. Two handlers look up their texts in ResourceManager under keys built
 * from the failure reason and error code, falling back to bundled strings. Exit and upgrade
 * buttons close the application through LogoutManager.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

public class GVTErrorHandler
{
	/**
	 * Title, message and button text come from ResourceManager under keys made of the reason's
	 * name(), an underscore, the error code and a suffix. For example, a reason named REASON with
	 * errorCode 12 gives REASON_12_title, REASON_12_msg and REASON_12_btn.
	 */
	public static void handleFailToValidate(final Activity activity, OperationFailureReasons errorOperationFailureReasons, int errorCode)
	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
				
				// Reports the language-resources step as succeeded with code 0, which hands
				// control back to the phone listener's flow instead of retrying the failed step.
				GVTLoginHandler.getInstance().getPhoneListener().onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS,0);
			}
		};
		
		String title = null;
		String btnTitle = null;
		String message = null;
		
		// The three lookups run in order inside one try block. An exception from any of them
		// leaves that value and every later one null, and the empty catch lets the dialog still be
		// built.
		try
		{
			String titleResource = errorOperationFailureReasons.name()+"_"+errorCode+"_title";

			Log.d("BBB", "titleResource: "+titleResource);			
			
			title = ResourceManager.getInstance().getStringValue(titleResource);

			Log.d("BBB", "titleString: "+title);
			
			String messageResource = errorOperationFailureReasons.name()+"_"+errorCode+"_msg";
			
			Log.d("BBB", "msgTmp: "+messageResource);
			
			message = ResourceManager.getInstance().getStringValue(messageResource);
			
			Log.d("BBB", "msgString: "+message);
			
			String btnResource = errorOperationFailureReasons.name()+"_"+errorCode+"_btn";
			
			Log.d("BBB", "btnResource: "+btnResource);
			
			btnTitle = ResourceManager.getInstance().getStringValue(btnResource);
			
			Log.d("BBB", "buttonString: "+btnTitle);
		}
		catch (Exception e) 
		{
			
		}
				
		// Each text falls back to its bundled string when the lookup gave null or an empty string.
		// setCancelable(false) on the returned dialog means the user can leave only through the
		// button, so the listener runs.
		GUIUtils.createAlertDialog(
				activity, 
				(title== null || title.equals(""))? activity.getString(R.string.gvt_error_fail_to_validate_title) : title, 
				(message== null || message.equals(""))? activity.getString(R.string.gvt_error_fail_to_validate_msg) : message, 
				listener, 
				(btnTitle== null || btnTitle.equals(""))? activity.getString(R.string.gvt_error_fail_to_validate_ok) : btnTitle, 
				null, 
				null, 
				getPopUpErrorIcon())
			.setCancelable(false);
	}
	
	/**
	 * Uses fixed bundled texts only; its button continues through the phone listener, as in
	 * handleFailToValidate.
	 */
	public static void handleConcurrentErrorOnPortalGVT(final Activity activity)
	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
				
				GVTLoginHandler.getInstance().getPhoneListener().onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS,0);
			}
		};
		
		GUIUtils.createAlertDialog(
				activity, 
				activity.getString(R.string.gvt_error_concurrent_error_on_portal_title), 
				activity.getString(R.string.gvt_error_concurrent_error_on_portal_msg), 
				listener, 
				activity.getString(R.string.gvt_error_concurrent_error_on_portal_ok), 
				null, 
				null, 
				getPopUpErrorIcon())
			.setCancelable(false);
	}
	
	/**
	 * Uses the same key lookup and fallback scheme as handleFailToValidate, but its button retries
	 * the login phase instead of returning to the phone listener.
	 */
	public static void handleServerErrorOnPortal(final Activity activity, OperationFailureReasons errorOperationFailureReasons, int errorCode)
	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
				
				// Only a GVTLoginActivity has showProgressDialog, so any other activity retries
				// without a progress indicator.
				if (activity instanceof GVTLoginActivity)
				{
					((GVTLoginActivity)activity).showProgressDialog();
				}
			
				// Runs the handler's last login phase, as every retry-style button in this class
				// does.
				GVTLoginHandler.getInstance().runLastLoginPhase();
			}
		};
		
		String title = null;
		String btnTitle = null;
		String message = null;
		
		try
		{
			String titleResource = errorOperationFailureReasons.name()+"_"+errorCode+"_title";

			Log.d("BBB", "titleResource: "+titleResource);			
			
			title = ResourceManager.getInstance().getStringValue(titleResource);

			Log.d("BBB", "titleString: "+title);
			
			String messageResource = errorOperationFailureReasons.name()+"_"+errorCode+"_msg";
			
			Log.d("BBB", "msgTmp: "+messageResource);
			
			message = ResourceManager.getInstance().getStringValue(messageResource);
			
			Log.d("BBB", "msgString: "+message);
			
			String btnResource = errorOperationFailureReasons.name()+"_"+errorCode+"_btn";
			
			Log.d("BBB", "btnResource: "+btnResource);
			
			btnTitle = ResourceManager.getInstance().getStringValue(btnResource);
			
			Log.d("BBB", "buttonString: "+btnTitle);
		}
		catch (Exception e) 
		{
			
		}
				
		GUIUtils.createAlertDialog(
				activity, 
				(title== null || title.equals(""))? activity.getString(R.string.gvt_error_server_error_on_portal_title) : title, 
				(message== null || message.equals(""))? activity.getString(R.string.gvt_error_server_error_on_portal_msg) : message, 
				listener, 
				(btnTitle== null || btnTitle.equals(""))? activity.getString(R.string.gvt_error_server_error_on_portal_retry) : btnTitle, 
				null, 
				null, 
				getPopUpErrorIcon())
			.setCancelable(false);
	}
	
	/**
	 * Shows a fixed-text, non-cancelable dialog whose button continues through the phone listener.
	 */
	public static void handleBusinessErrorOnGVT(final Activity activity)
	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
				
				GVTLoginHandler.getInstance().getPhoneListener().onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS,0);
			}
		};
		
		GUIUtils.createAlertDialog(
				activity, 
				activity.getString(R.string.gvt_error_business_error_on_gvt_title), 
				activity.getString(R.string.gvt_error_business_error_on_gvt_msg), 
				listener, 
				activity.getString(R.string.gvt_error_business_error_on_gvt_ok), 
				null, 
				null, 
				getPopUpErrorIcon())
			.setCancelable(false);
	}
	
	/**
	 * Although its button text comes from a retry string, the listener continues through the phone
	 * listener and does not call runLastLoginPhase.
	 */
	public static void handleFatalErrorOnSystemGVT(final Activity activity)
	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
				
				GVTLoginHandler.getInstance().getPhoneListener().onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS,0);
			}
		};
		
		GUIUtils.createAlertDialog(
				activity, 
				activity.getString(R.string.gvt_error_fatal_error_on_system_gvt_title), 
				activity.getString(R.string.gvt_error_fatal_error_on_system_gvt_msg), 
				listener, 
				activity.getString(R.string.gvt_error_fatal_error_on_system_gvt_retry), 
				null, 
				null, 
				getPopUpErrorIcon())
			.setCancelable(false);
	}
	
	/**
	 * Shows a fixed-text, non-cancelable dialog for a phone with no association; its button
	 * continues through the phone listener.
	 */
	public static void handleNotAssociatedErrorPhone(final Activity activity)
	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
				
				GVTLoginHandler.getInstance().getPhoneListener().onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS,0);
			}
		};
		
		GUIUtils.createAlertDialog(
				activity, 
				activity.getString(R.string.gvt_error_not_associated_error_phone_title), 
				activity.getString(R.string.gvt_error_not_associated_error_phone_msg), 
				listener, 
				activity.getString(R.string.gvt_error_not_associated_error_phone_ok), 
				null, 
				null, 
				getPopUpErrorIcon())
			.setCancelable(false);
	}
	
	/**
	 * A locked user gets a retry button that runs the last login phase, showing progress first
	 * when the activity is a GVTLoginActivity.
	 */
	public static void handleUserIsLocked(final Activity activity)
	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
				
				if (activity instanceof GVTLoginActivity)
				{
					((GVTLoginActivity)activity).showProgressDialog();
				}
			
				GVTLoginHandler.getInstance().runLastLoginPhase();
			}
		};
		
		GUIUtils.createAlertDialog(
				activity, 
				activity.getString(R.string.gvt_error_user_is_locked_title), 
				activity.getString(R.string.gvt_error_user_is_locked_msg), 
				listener, 
				activity.getString(R.string.gvt_error_user_is_locked_retry), 
				null, 
				null, 
				getPopUpErrorIcon())
			.setCancelable(false);
	}
	
	/**
	 * Two-button, non-cancelable dialog: OK clears activation and continues, while Exit closes the
	 * application.
	 */
	public static void handleUserNotFound(final Activity activity)
	{
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
				
				// Clears the activated flag stored under the current customer id before continuing
				// through the phone listener.
				Prefs.setActivated(Prefs.getCustomerId(),false);
							
				GVTLoginHandler.getInstance().getPhoneListener().onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS,0);
			}
		};
		
		DialogInterface.OnClickListener removeListener = new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
				
				// Closes the application with the same true argument that Back uses in
				// GVTCheckUserActivity.
				LogoutManager.closeApplication(true);
			}
		};
				
		GUIUtils.createAlertDialog(
				activity, 
				activity.getString(R.string.gvt_error_user_not_found_title), 
				activity.getString(R.string.gvt_error_user_not_found_msg), 
				okListener, 
				activity.getString(R.string.upc_ok), 
				removeListener, 
				activity.getString(R.string.gvt_error_user_not_found_exit),
				getPopUpErrorIcon())
			.setCancelable(false);
	}
	
	/**
	 * This dialog gets no setCancelable(false), unlike most in this class. Pressing retry shows
	 * progress on a GVTLoginActivity and runs the last login phase.
	 */
	public static void handleConnectionError(final Activity activity)
	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
				
				if (activity instanceof GVTLoginActivity)
				{
					((GVTLoginActivity)activity).showProgressDialog();
				}
				
				GVTLoginHandler.getInstance().runLastLoginPhase();
			}
		};
		
		GUIUtils.createAlertDialog(
				activity, 
				activity.getString(R.string.connection_error_title), 
				activity.getString(R.string.connection_error_message), 
				listener, 
				activity.getString(R.string.upc_retry), 
				null, 
				null, 
				getPopUpErrorIcon());
	}
	
	/**
	 * Offers an upgrade the user may decline. No thanks stores a preference and resumes the login
	 * by running the last phase. Upgrade opens the update link in an external viewer and closes
	 * the app.
	 */
	public static void handleNonCriticalUpdateVersion(final Activity activity)
	{
		DialogInterface.OnClickListener laterListener = new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				// The preference is saved before the dialog closes and the login resumes.
				Prefs.setDisplayUpdateVersionMsg(false);
				
				dialog.cancel();
				GVTLoginHandler.getInstance().runLastLoginPhase();
			}
		};
		
		DialogInterface.OnClickListener updateListener = new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				String updateVersionLink = UpdateManager.getInstance().getUpdateVersionLink();
				// ACTION_VIEW with the parsed link lets the system choose which installed app
				// opens it.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateVersionLink));
				activity.startActivity(browserIntent);
				
				// The app is closed right after the viewer is launched, and this listener does not
				// resume the login.
				LogoutManager.closeApplication(true);
			}
		};
		
		String title = activity.getString(R.string.unsupported_version_title);
		String message = activity.getString(R.string.unsupported_version_message);
		String positiveButtonString = activity.getString(R.string.unsupported_version_upgrade);
		String nagativeButtonString = activity.getString(R.string.unsupported_version_no_thanks);

		GUIUtils.createAlertDialog(
				activity,
				title,
				message,
				updateListener,
				positiveButtonString,
				laterListener,
				nagativeButtonString,
				getPopUpErrorIcon());
	}

	/**
	 * Returns the platform alert drawable, which every dialog in this class uses as its icon.
	 */
	public static int getPopUpErrorIcon () 
	{
		return android.R.drawable.ic_dialog_alert;
	}
	
	public static int getPopUpIcon () 
	{
		return android.R.drawable.ic_media_play;
	}
}
