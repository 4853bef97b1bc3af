/*
 * Base login screen logic that decides whether to continue offline, opens the main screen once
 * login is done, and turns server error codes and error categories into dialogs. checkOfflineMode
 * calls enterOfflineMode, which either starts the main screen through startMainActivity or shows
 * an offline error dialog through handleErrors. The handleErrors overloads all end in the
 * four-argument form, which picks a message by numeric code and a title by ErrorType through
 * getTitle. The static initCMMS configures CmmsApi and is guarded by a static flag shared by every
 * instance. It also records numberOfUrls and calls getValidationMethod, which reads the validation
 * method from resources.
 */
package com.oblezo.android.pico.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.FacebookActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.paltel.CMMSAdderessBookRecords;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.permission.PermissionManagerType;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * Subclasses call checkOfflineMode before an online login and call handleErrors or the
 * handleLoginError dialogs when a request fails.
 */
public class BaseCmmsLoginActivity extends BaseLoginActivity {

	private static final String TAG = "BaseCmmsLoginActivity";

	/**
	 * Shared by all instances and checked first in initCMMS, so only a call that finds it false
	 * configures CmmsApi.
	 */
	private static boolean cmmsInitiated = false ;
	/**
	 * Holds the length of the cmms_urls resource array once initCMMS has read it, and stays 0
	 * until then.
	 */
	protected static int numberOfUrls;
	/**
	 * Matched as its own case in handleErrors, where it gets a fixed portal title instead of the
	 * title derived from the ErrorType.
	 */
	public static final int PELEPHONE_PORTAL_ERROR = 701;
	
	/**
	 * getValidationMethod builds this with valueOf, so the resource string must spell a constant
	 * exactly, or valueOf throws IllegalArgumentException.
	 */
	public static enum ValidationMethod { GENERIC, USER_PASS }
	/**
	 * Chooses the dialog title in getTitle and, for the default error code, the message.
	 * OFFLINE_MODE is the only constant with no title case, so it yields a null title.
	 */
	public static enum ErrorType { 
		CONNECTION_ERROR, 
		VALIDATION_ERROR, 
		SIGNUP_ERROR, 
		UPDATE_PUSH_TOKEN_ERROR, 
		ADDRESS_BOOK_ERROR, 
		LOGIN_ERROR, 
		EMPTY_FIELD_ERROR, 
		VALIDATE_FIELD_ERROR,
		OFFLINE_MODE,
		PELEPHONE_GET_POPUP_ERROR,
		PELEPHONE_SIGN_POPUP_ERROR, 
		PELEPHONE_UPDATE_CLIENT_STATUS_ERROR, 
		PELEPHONE_GET_CLIENT_STATUS_ERROR, 
		DOWNLOAD_VOCA_FILES_ERROR
	}	

	/**
	 * Returns true when offline handling has taken over: either the main screen was launched or a
	 * blocking dialog was shown, so the caller must stop. It returns false when a connection
	 * exists and the local policy passes. It also returns false when offline but never logged in,
	 * so the normal login continues.
	 */
	protected boolean checkOfflineMode() {
		if(ConnectionManager.getNetworkType() == ConnectionManager.ConnectionState.NO_CONNECTION) {
			return enterOfflineMode();
		}

		// A connection can exist and still count as offline when the local connection policy is
		// enabled and the stored policy fails the check.
		if(ConnectionManager.isLocalConnectionPolicyEnabled() && !ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy())) {
			return enterOfflineMode();	
		}
		return false;

	}

	/**
	 * Offline entry is allowed only after an earlier successful login, and a persisted counter
	 * limits how many times in a row it can happen. For example, with counter 2 and max 3 the
	 * counter becomes 3 and the main screen opens. On the next call 3 is not below 3, so the error
	 * dialog appears instead.
	 */
	private boolean enterOfflineMode() {
		if(Prefs2.getBoolean(Prefs2.PF.CMMS_LOGGED_IN)){
			int offlineModeCounter = Prefs.getOfflineModeCounter();
			int offlineModeMaxCounter = Prefs.getOfflineModeMaxCounter();

			Log.d(TAG, "offlineModeCounter: " + offlineModeCounter + " offlineModeMaxCounter: " + offlineModeMaxCounter);

			if(offlineModeCounter < offlineModeMaxCounter) {
				offlineModeCounter++;
				Prefs.setOfflineModeCounter(offlineModeCounter);
				LoginManager.loginMethod = LoginClassification.LoginMethod.OFFLINE_LOGIN;
				startMainActivity();
				return true;
			}
			else {				
				hideProgressDialog();
				// Code -1 has no case and falls to the default branch with the connection error
				// message and a null title. Retry exits the application, and OK only closes the
				// dialog.
				handleErrors(ErrorType.OFFLINE_MODE, new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {

					@Override
					public void onRetryClick() {
						//exit
						LogoutManager.closeApplication(true);
					}

					@Override
					public void onOkClick() {


					}
				},-1);

			}
			// Returns true even when the limit blocked entry, so the caller does not go on to an
			// online login while the dialog is showing.
			return true;
		}
		return false;
	}

	/**
	 * Order matters here. The progress dialog is hidden, the address book singleton is obtained
	 * and the state is set to ACTIVE before any screen starts. finish() then removes the login
	 * screen from the back stack on both routes.
	 */
	protected void startMainActivity(){

		hideProgressDialog();
		CMMSAdderessBookRecords.getInstance();
		LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);

		// An empty facebook_app_id resource skips the Facebook step entirely.
		if(!getString(R.string.facebook_app_id).equals("")) {
			// FacebookActivity opens only when no token is stored and the first-login flag is
			// still true.
			if(Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN) != null ||
					!Prefs2.getBoolean(Prefs2.PF.FACEBOOK_FIST_LOGIN) ){
				PicoStartTab.startTabWithBundle(null, null);
			}else{
				// The flag is cleared before launching, so the Facebook screen opens at most once
				// through this path.
				Prefs2.setBoolean(Prefs2.PF.FACEBOOK_FIST_LOGIN, false);

				startActivity(new Intent(this, FacebookActivity.class).putExtra("START_APP", true));

			}
		}else{
			PicoStartTab.startTabWithBundle(null, null);
		}

		finish();
	}



	/**
	 * Passing no callback and code -1 always leads to the default branch, where the message
	 * depends only on errorType.
	 */
	protected void handleErrors(final ErrorType errorType)
	{
		handleErrors(errorType,null,-1);
	}

	protected void handleErrors(final ErrorType errorType,final PaltelErrorAndMessageHandler.ErrorButtonCallBack callBack,final int codeError)
	{
		handleErrors(errorType, callBack, codeError, false);
	}
	
	/**
	 * Any code is replaced by 9999 while the device has no network. Because 9999 has no case, an
	 * offline failure always gets the default message. For example, code 34 while offline shows
	 * the connection message, not the wrong-PIN text. hideRetry is forwarded only for codes 5 and
	 * 13.
	 */
	protected void handleErrors(final ErrorType errorType,final PaltelErrorAndMessageHandler.ErrorButtonCallBack callBack,final int codeError, boolean hideRetry)
	{
		Log.d(TAG, "errorCode: " + codeError);
		
		
		int codeErrorTmp = codeError;
		
		if(!NetworkUtils.isConnectedToNetwork(this)) {
			codeErrorTmp = 9999;
		}
		
		// Computed before the switch and null for OFFLINE_MODE. The portal case ignores it.
		String title = getTitle (errorType);
		
		// The progress dialog is hidden before any error dialog appears, so it never stays on
		// screen behind one.
		hideProgressDialog();
		switch (codeErrorTmp) {
		case 2:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.paltel_error_some_unknown_error),title);
			break;
		case 3:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.paltel_error_reuest_was_denied),title);
			break;
		case 4:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.paltel_error_during_additional_entity),title);
			break;
		case 5:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.paltel_error_request_should_be_authenticated),title,hideRetry);
			break;
		case 6:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.paltel_error_validatuion_code_incorrect),title);
			break;
		case 7:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.paltel_error_request_id_is_invalid),title);
			break;
		case 8:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.paltel_error_failed_validating_mobile_number),title);
			break;
		case 9:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.paltel_error_validating_code_has_expired),title);
			break;
		case 10:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.paltel_error_non_mobile_number_is_being_used),title);
			break;
		case 11:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.paltel_error_validating_is_ok_but),title);
			break;
		case 12:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.paltel_error_login_from_unassigned_device),title);
			break;
		case 13:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.paltel_error_target_user_was_not_located),title, hideRetry);
			break;
		case 14:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.paltel_error_target_social_network_is_not_connected),title);
			break;
		case 15:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.paltel_error_user_is_not_active),title);
			break;
		case 23:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.paltel_error_check_tel_number_format),title);
			break;
		case 24:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.paltel_error_check_mobile_format),title);
			break;
		case 25:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.paltel_error_tel_number_not_valid_or_active),title);
			break;
		case 26:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.paltel_error_customer_already_have_the_service),title);
			break;
		case 27:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.paltel_error_the_customer_is_corporate),title);
			break;
		case 28:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.paltel_error_the_customer_is_isdn),title);
			break;
		case 29:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.paltel_error_the_customer_is_prepiad),title);
			break;
		// Code 30 shows the same message as code 25.
		case 30:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.paltel_error_tel_number_not_valid_or_active),title);
			break;
		case 31:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.paltel_error_invalid_email),title);
			break;
		case 32:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.paltel_error_invalid_passkey),title);
			break;
		case 33:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.paltel_error_internal_error),title);
			break;
		case 34:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.paltel_error_wrong_pin_code),title);
			break;
		case 35:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.paltel_error_pending_registration),title);
			break;
		case 37:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.pelephone_error_not_user_pelephone),title);
			break;
		case 39:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.pelephone_error_otp_validation),title);
			break;
		case 40:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.pelephone_error_token_validation),title);
			break;
		case PELEPHONE_PORTAL_ERROR:
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack, getString(R.string.pelephone_error_portal_msg),getString(R.string.pelephone_error_portal_title));
			break;
		default:
			
			// The connection message is the fallback. At most one of the four type checks below
			// can match, and it replaces that fallback.
			String defaultMsg  = getString(R.string.connection_error_message);
			if (errorType == ErrorType.EMPTY_FIELD_ERROR)
				defaultMsg = getString(R.string.empty_fields_body);
			
			if (errorType == ErrorType.VALIDATE_FIELD_ERROR)
				defaultMsg = getString(R.string.validation_number_error_body);	
			
			if (errorType == ErrorType.UPDATE_PUSH_TOKEN_ERROR)
				defaultMsg = getString(R.string.update_push_token_error_body);
			
			if (errorType == ErrorType.DOWNLOAD_VOCA_FILES_ERROR)
				defaultMsg = getString(R.string.download_voca_files_error_body);
			
			PaltelErrorAndMessageHandler.handleConnectionError(BaseCmmsLoginActivity.this,callBack,defaultMsg,title);
			break;
		}
	}
	
	/**
	 * Maps each ErrorType to a title string. OFFLINE_MODE matches no case and reaches the default,
	 * so the result is null.
	 */
	private String getTitle(final ErrorType errorType) {
		String title = null;
		switch (errorType) {
		case CONNECTION_ERROR:
			title = getString(R.string.connection_error_title);
			break;
		case VALIDATION_ERROR:
			title = getString(R.string.validate_error);
			break;
		case SIGNUP_ERROR:
			title = getString(R.string.signup_error);
			break;
		case UPDATE_PUSH_TOKEN_ERROR:
			title = getString(R.string.update_push_token_error);
			break;
		case ADDRESS_BOOK_ERROR:
			title = getString(R.string.address_book_error);
			break;
		case LOGIN_ERROR:
			title = getString(R.string.login_error);
			break;
		case EMPTY_FIELD_ERROR:
			title = getString(R.string.upc_fields_error);
			break;
		case VALIDATE_FIELD_ERROR:
			title = getString(R.string.validation_number_error_title);
			break;
		case PELEPHONE_GET_POPUP_ERROR:
			title = getString(R.string.get_popup_error);
			break;
		case PELEPHONE_SIGN_POPUP_ERROR:
			title = getString(R.string.signup_popup_error);
			break;
		case PELEPHONE_GET_CLIENT_STATUS_ERROR:
			title = getString(R.string.get_client_status_error);
			break;
		case PELEPHONE_UPDATE_CLIENT_STATUS_ERROR:
			title = getString(R.string.update_client_status_error);
			break;
		case DOWNLOAD_VOCA_FILES_ERROR:
			title = getString(R.string.download_voca_files_error );
			break;
		default:
			title = null;
			break;
		}

		return title;
	}
	
	/*
	 * Retry/Ok dialog for a login error that requires authentication.
	 */
	protected void handleLoginError5(final PaltelErrorAndMessageHandler.ErrorButtonCallBack callBack)
	{
		// callBack must not be null, because both listeners call it when a button is pressed. Each
		// listener cancels the dialog before handing control to the callback.
		hideProgressDialog();
		DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				callBack.onRetryClick();
			}
		};

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				callBack.onOkClick();					
			}
		};

		// The OK listener goes with the OK label, and the retry listener goes with the
		// re-authenticate label.
		GUIUtils.createAlertDialog( this,getString(R.string.login_error), getString(R.string.paltel_error_request_should_be_authenticated),
				okListener, getString(R.string.ok_button),
				retryListener, getString(R.string.pelephone_relogin_authenticate_error_btn),
				android.R.drawable.ic_dialog_alert);

	}	
	
	/*
	 * Retry/Ok dialog for a login error where the user was not found.
	 */
	protected void handleLoginError13(final PaltelErrorAndMessageHandler.ErrorButtonCallBack callBack)
	{
		// Same as handleLoginError5, but with the user-not-found message and the matching retry
		// label. callBack must also be non-null here.
		hideProgressDialog();
		DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				callBack.onRetryClick();	
			}
		};

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				callBack.onOkClick();					
			}
		};

		GUIUtils.createAlertDialog( this,getString(R.string.login_error), getString(R.string.paltel_error_target_user_was_not_located),
				okListener, getString(R.string.ok_button),
				retryListener, getString(R.string.pelephone_relogin_not_found_error_btn),
				android.R.drawable.ic_dialog_alert);

	}	

	/**
	 * Reads the server URLs and the language, which is the user's choice or else the resource
	 * default. It requires the phone permission before CmmsApi.init. For GENERIC validation it
	 * also sets the domain name and timeouts. Any Throwable is logged and swallowed, so callers
	 * cannot tell whether setup succeeded.
	 */
	public static void initCMMS(){

		if(cmmsInitiated){
			Log.d("aaa", "initCMMS already initiated");
			return;
		}
		try {
			// The flag is set before any work. It is cleared again when the phone permission is
			// missing, so a later call, once it is granted, initialises CmmsApi; after an exception
			// below it stays set and a later call returns early.
			cmmsInitiated = true;
			final Context context = AndroidAdapter.getContext();
			Log.d("aaa", "initCMMS");
			final String[] loginUrls = AndroidAdapter.getContext().getResources().getStringArray(R.array.cmms_urls);
			
			// Set before the permission check, so it reflects the array even when setup is
			// postponed.
			numberOfUrls = loginUrls.length;
			String language = Prefs2.getString(Prefs2.PF.USER_CHOSEN_LANGUAGE);
			if((language == null) || (language.equals(""))) {
				language = context.getString(R.string.cmms_language);
			}
			
			// make sure we have a phone state permission
			boolean  state = PermissionManager.getInstance().checkPermission(PermissionManagerType.PHONE);
			Log.e(TAG,"Phone permission state: " + (state ? "granted" : "revoked"));
			if (!state) {
				Log.e(TAG, "Phone permission is revoked client cannot init CMMS login");
				// client cannot init yet: a later call tries again
				cmmsInitiated = false;
				return ;
			}
			
			// The last argument is true only when use_native_trust_manager parses to 2. A
			// non-numeric value throws inside the try, which leaves the flag set with CmmsApi not
			// initialised.
			CmmsApi.init(AndroidAdapter.getContext(), loginUrls,
					context.getString(R.string.cmms_end_point),
					language, 
					DeviceUtils.getVersion(context, 0), DeviceUtils.getVersion(context, 1), DeviceUtils.getVersion(context, 2),
					context.getString(R.string.cmms_application_provider),
					context.getString(R.string.cmms_application_vendor),
					Build.VERSION.RELEASE, PicoUtils.getStringBoolean(R.string.cmms_no_imsi), context.getString(R.string.cmms_base_url_version),
					Integer.parseInt(AndroidAdapter.getContext().getString(R.string.use_native_trust_manager)) == 2);

			// An unknown resource value makes valueOf throw here, after CmmsApi.init has already
			// run.
			if(getValidationMethod() == ValidationMethod.GENERIC) {
				String sPortalDomainName = Prefs2.getString(Prefs2.PF.CMMS_DOMAIN_NAME);
				if((sPortalDomainName == null) || (sPortalDomainName.equals(""))) {
					sPortalDomainName = AndroidAdapter.getContext().getString(R.string.cmms_domain_name);
				}
				// If both the stored domain and the resource default are empty, no domain name is
				// set.
				if(!sPortalDomainName.equals("")) {
					CmmsApi.setDomainName(sPortalDomainName);
				}

				// Both timeouts get the same value, 20*1000 = 20000, and only on the GENERIC path.
				// USER_PASS keeps whatever defaults CmmsApi has.
				CmmsApi.setLongTimeout(20*1000);
				CmmsApi.setShortTimeout(20*1000);
			}

		} catch (Throwable e) {
			Log.d(TAG, "oops: " + e.getMessage());
		}

	}

	/**
	 * Creates an empty AlertDialog, shows it and dismisses it at once, leaving no dialog on
	 * screen.
	 */
	protected void fixLayout(){
		Dialog fix_dialog;
		fix_dialog = new AlertDialog.Builder(this).create();
		fix_dialog.show();
		fix_dialog.dismiss();
	}

	/**
	 * Reads the method from the cmms_validation_method resource on each call, so changing it needs
	 * only a resource change.
	 */
	public static ValidationMethod getValidationMethod() {
		return ValidationMethod.valueOf(AndroidAdapter.getContext().getString(R.string.cmms_validation_method));
	}
}
