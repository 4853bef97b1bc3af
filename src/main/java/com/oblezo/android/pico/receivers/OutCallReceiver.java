/*
 * Catches outgoing phone calls from the system's new-outgoing-call broadcast and, when
 * interception is on and its checks pass, cancels the native call and routes the number elsewhere:
 * a remote SIP message, a popup asking GSM or VoIP, or DialerService. initCallInterception works
 * out a settings mode from CMS attributes, login data, resource flags and stored user choices,
 * then calls start or stop. Those toggle this receiver and the interception activities through
 * PackageManager and set the static enabled flag. onReceive reads that flag, so
 * initCallInterception must run before any call is caught; state shared across broadcasts lives in
 * static fields and in Prefs.
 */
package com.oblezo.android.pico.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.telecom.TelecomManager;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.CallInterceptionActivity;
import com.oblezo.android.pico.CallVideoInterceptionActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.PopUpActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.intentservice.DialerService;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.PrefsEnum;
import com.oblezo.android.pico.remote.RemoteClientManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class OutCallReceiver extends BroadcastReceiver {

	private static final String TAG = "CatchCall";

	private static final String NATIVE_BROADCAST = "android.intent.action.NEW_OUTGOING_CALL";
	/**
	 * Custom action that, below Android O, is handled with the number kept from the preceding
	 * native broadcast rather than its own extra.
	 */
	private static final String MV_BROADCAST = "com.android.intent.outgoingcall";

	public static final String REMOTE_CALL = "remote.call";

	/**
	 * Holds the number from the last native broadcast so the later MV broadcast can use it; being
	 * static, it lasts only while the process does.
	 */
	private static String fullNumberWithHash;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!PermissionManager.hasProcessOutgoingcallPermission()) {
			Log.d(TAG, "no permission in manifest!!!");
			return;
		}
		// From Android M on, calls are only handled when the system's default dialer package
		// equals this app's package.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Log.d(TAG, "is defualt dialer");
			TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
			Log.d(TAG, "getDefaultDialerPackage(): "  + telecomManager.getDefaultDialerPackage());
			Log.d(TAG, "getPackageName(): "  + context.getPackageName());
            boolean isDefault = telecomManager.getDefaultDialerPackage().equals(context.getPackageName());
            Log.d(TAG, "isDefault: "  + isDefault);
			if (!isDefault) {
				Log.d(TAG, "app is not defualt dialer!!!");
				return;
			}
		}

		String phonenumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		Log.d(TAG, "phonenumber = " + phonenumber);

		// The enabled flag and network checks run before the emergency check, so a disabled
		// receiver returns without reading the call policy.
		if (!checkIfCallInterceptionIsEnabled(context)) {
			return;
		}

		// Numbers the call policy reports as emergency are left to the native dialer; with no
		// policy loaded, no number is exempted.
		if (LoginManager.callPolicy != null) {
			if (LoginManager.callPolicy.isEmergencyNumber(phonenumber))
				return;
		}

		String action = intent.getAction();
		Log.d(TAG, "---> onReceive action: " + action);
		// lets check if this broadcast is on gsm out call we did.
		boolean ignoreCurrentCall = Prefs.getSPNextCallToGsm();
		Log.d(TAG, "ignore current call:  " + ignoreCurrentCall );
		// On O and later every broadcast goes straight to the interception checks with the extra's
		// number; the GSM flag read above only matters on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			checkCallInterceptionOption(this, context, intent, phonenumber);
		}
		else {
			// the number is kept from the native broadcast and the call is caught only on the MV broadcast
			if ( action.equals(NATIVE_BROADCAST) ) {
				fullNumberWithHash = phonenumber;
				// The flag set by callGSMBroadcast marks this as the re-dialed call; clearing it
				// lets the following call be intercepted again, and returning without touching
				// result data lets the native call go ahead.
				if ( ignoreCurrentCall ) {
					Prefs.setSPNextCallToGsm(false);
					return;
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					callGSMBroadcast(this, context, intent, phonenumber);
				}
			}
			if ( action.equals(MV_BROADCAST) ) {
				Log.d(TAG, "fullNumberWithHash:  " + fullNumberWithHash );
				checkCallInterceptionOption(this, context, intent, fullNumberWithHash);
			}
		}
	}

	/**
	 * Cancels the current call by nulling the ordered broadcast's result data, then dials the same
	 * number again with ACTION_CALL on a tel URI. The GSM flag is set first so the broadcast that
	 * redial triggers is let through instead of being caught again.
	 */
	private static void callGSMBroadcast(BroadcastReceiver callingReceiver,Context context, Intent intent, final String phonenumber) {
		Log.d(TAG, "callGSMBroadcast: android.intent.action.CALL");
		Prefs.setSPNextCallToGsm(true);
		Intent newIntent;
		newIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phonenumber, null));
		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		callingReceiver.setResultData(null);
		context.startActivity(newIntent);
	}

	/**
	 * Checks run in a fixed order: app closed with no login data, missing SIP registration, remote
	 * SIP server, active call, short number, then popup or direct hand-off. Each early return that
	 * nulls result data cancels the native call; those that don't let it continue.
	 */
	private static void checkCallInterceptionOption(BroadcastReceiver callingReceiver, Context context, Intent intent, final String natvieCallPhoneNumber) {
		Log.d(TAG, "checkCallInterceptionOption");
		// With the app not open and no login data the call is always cancelled, but the closed-app
		// popup is only shown when AndroidAdapter has a context.
		if (!Prefs.isAppOpen() && LoginManager.getClrw() == null) {
			Log.d(TAG, "outgoing call: outgoing call is disabled");
			callingReceiver.setResultData(null);
            if(AndroidAdapter.getContext() != null) {
				Intent callPopupAppIntent = new Intent(context, PopUpActivity.class);
				callPopupAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				callPopupAppIntent.putExtra("popup_option", PopUpActivity.PopupType.DIALOG_APP_CLOSED);
				context.startActivity(callPopupAppIntent);
			}
			return;
		}

		// Without SIP registration the result data is left unchanged, so the native call proceeds.
		if (!MVPhoneCommands.isRegistered()) {
			Log.d(TAG, "outgoing call: " + natvieCallPhoneNumber + " (NO PROXY REGISTRATION)");
			return;
		}

		intent.getBooleanExtra(REMOTE_CALL, false);
		String value = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.REMOTE_SIP_ACCOUNT_SERVER);
		// When a remote SIP server is configured, the number is passed to RemoteClientManager and
		// this method does not touch result data.
		if (value != null && !value.equals("")) {
			RemoteClientManager.sendCallingRemoteSipMessageAction(natvieCallPhoneNumber);
		} else {
			// A second call while a VoIP call is active is cancelled outright.
			if (MVPhoneCommands.isActiveCall()) {
				callingReceiver.setResultData(null);
				Log.d(TAG, "outgoing call: " + natvieCallPhoneNumber + " (DURING A CALL)");
				return;
			}

			final int callPhoneNumberLength = natvieCallPhoneNumber.length();

			// A one-character number such as "5" is cancelled; "55" passes on.
			if (callPhoneNumberLength < 2) {
				callingReceiver.setResultData(null);
				Log.d(TAG, "outgoing call: " + natvieCallPhoneNumber + " (NO PHONE NUMBER)");
				return;
			}

			Log.d(TAG, "outgoing call: " + natvieCallPhoneNumber + " (CATCH!)");
			boolean askUserToChooseOnCallDialedFromNative = PicoUtils.getStringBoolean(R.string.ask_user_to_choose_voip_or_gsm);

			// A resource flag chooses between asking the user through PopUpActivity and sending
			// the call straight to DialerService.
			if (askUserToChooseOnCallDialedFromNative) {
				callingReceiver.setResultData(null);
				Intent callToNativePhoneNumber = new Intent(context, PopUpActivity.class);
				callToNativePhoneNumber.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				callToNativePhoneNumber.putExtra("popup_option", PopUpActivity.PopupType.DIALOG_ASK_GSM_OR_VOIP);
				callToNativePhoneNumber.putExtra("phone_number", natvieCallPhoneNumber);
				context.startActivity(callToNativePhoneNumber);
			} else {
				// The number is stored on PhApp before the native call is cancelled and the
				// original intent is queued to DialerService.
				PhApp.natvieCallPhoneNumber = natvieCallPhoneNumber;
				try {
					// no resultData will being set in order to by-pass the
					// native phone/dialer
					callingReceiver.setResultData(null);
				} catch (Exception e) {
					Log.e(TAG, "error returning value for the bradcast");
				}
				DialerService.enqueueWork(context, intent);
			}
		}
	}

	/**
	 * Written only by start and stop; read by checkIfCallInterceptionIsEnabled and isEnabled.
	 */
	private static boolean enabled;

	private static boolean checkIfCallInterceptionIsEnabled(Context context) {
		// if not enabled, do not check if to catch the outgoing call
		if (!enabled) {
			Log.d(TAG, "call interception is failed on CMS and local flags");
			return false;
		}

		// checking network parameters for allowing call interception
		if (!checkNetworkParams(context)) {
			Log.d(TAG, "call interception is failed on checkNetworkParams");
			return false;
		}

		return true;
	}

	/**
	 * @return true if connected on the allowed network type and the wifi SSID starts with the configured prefix
	 */
	private static boolean checkNetworkParams(Context context) {

		// The allowed network type comes from a string resource parsed as an integer, so a
		// non-numeric value throws NumberFormatException.
		final int enableCallsInterceptionOnNetworkType = Integer.parseInt(context.getString(R.string.enabled_network_for_catching_native_calls));

		ConnectivityManager connMgr = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isWifi = false;

		if (NetworkUtils.isNetworkConnected(connMgr)) {
			int networkTypeValue = NetworkUtils.getNetworkTypeAsInt(connMgr);
			// The SSID check runs when the current type equals the configured one, or whenever the
			// configured value is 2, whatever the current type.
			if (networkTypeValue == enableCallsInterceptionOnNetworkType || enableCallsInterceptionOnNetworkType == 2) {
				String connectedSsid = NetworkUtils.getWifiSsid(context);
				String connectSsidPrefix = context.getString(R.string.enabled_network_ssid_prefix);

				// Matching is a case-insensitive prefix test: SSID "OfficeNet" with prefix
				// "office" passes.
				if (connectedSsid.toLowerCase().startsWith(connectSsidPrefix.toLowerCase())) {
					isWifi = true;
				}
			}
		}

		return isWifi;
	}

	/**
	 * Enables or disables this receiver and CallInterceptionActivity together, keeping the process
	 * alive. The video activity is only toggled when a remote SIP server is configured; otherwise
	 * it keeps its previous state. Synchronized on the class so concurrent start and stop calls
	 * apply their settings one at a time.
	 */
	private synchronized static void setCallInterceptionIntentFilter(boolean isEnable) {
		Log.d(TAG, "setCallInterceptionIntentFilter: " + isEnable);

		PackageManager pm = AndroidAdapter.getContext().getPackageManager();
		int state = isEnable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

		ComponentName componentName = new ComponentName(AndroidAdapter.getContext(), OutCallReceiver.class);
		pm.setComponentEnabledSetting(componentName, state, PackageManager.DONT_KILL_APP);

		ComponentName compName = new ComponentName(AndroidAdapter.getContext(), CallInterceptionActivity.class);
		pm.setComponentEnabledSetting(compName, state, PackageManager.DONT_KILL_APP);

		String s = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.REMOTE_SIP_ACCOUNT_SERVER);

		if (s != null && !s.equals("")) {
			// enable/disable remote sip video interception activity
			ComponentName compVideoCallsLatestRegistrar = new ComponentName(AndroidAdapter.getContext(), CallVideoInterceptionActivity.class);
			pm.setComponentEnabledSetting(compVideoCallsLatestRegistrar, state, PackageManager.DONT_KILL_APP);
		}
	}
	/**
	 * Works out a mode from -1 to 3 and applies it with start or stop. An uninitialized CMS value
	 * is derived from resource flags and login data, then the permission and secure-client checks
	 * can force it to 0. A value outside the switch cases changes nothing.
	 */
	public static void initCallInterception() {

		int callInterceptionSettings = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CALL_INTERCEPTION_SETTINGS);

		if (callInterceptionSettings == -1) {
			Log.d(TAG, "not initialized");
			// -1 - Uninitialized
			// 0 - Disable always from UI
			// 1 - Enable always from UI
			// 2 - Disable by default, but allow user to change
			// 3 - Enable by default, but allow user to change

			if (PicoUtils.getStringBoolean(R.string.use_out_call_receiver)) {
				Log.d(TAG, "use_out_call_receiver");
				callInterceptionSettings = 1;
			} else {

				boolean escRemoveCallIntercepationDefault = false;
				// Both levels are null-checked; when the login data's isEci is true, the default
				// is enabled regardless of the CMS attribute.
				if (LoginManager.getClrw() != null && LoginManager.getClrw().getCc() != null) {
					escRemoveCallIntercepationDefault = LoginManager.getClrw().getCc().isEci();
				}
				final boolean defaultCallIntercepationEnabled;
				if (escRemoveCallIntercepationDefault) {
					defaultCallIntercepationEnabled = true;
				} else {
					defaultCallIntercepationEnabled = CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.CALL_INTERCEPTION_ENABLED);
				}

				// The flag decides whether the user may change the setting: a default of enabled
				// gives 3 when the option is shown and 1 when it is not.
				if (PicoUtils.getStringBoolean(R.string.enable_settings_option_call_interception)) {
					callInterceptionSettings = defaultCallIntercepationEnabled ? 3 : 2;
				} else {
					callInterceptionSettings = defaultCallIntercepationEnabled ? 1 : 0;
				}
			}
		}

		// These overrides apply after derivation, so even a CMS value of 1 or 3 becomes 0.
		if (!PermissionManager.hasProcessOutgoingcallPermission()) {
			Log.d(TAG, "no permission in manifest");
			callInterceptionSettings = 0;
		}

		// call interception is turned off for the secure POC client
		if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
			Log.d(TAG, "use_secure_poc_client");
			callInterceptionSettings = 0;
		}

		Log.d(TAG, "callInterceptionSettings: " + callInterceptionSettings);
		switch (callInterceptionSettings) {
		case -1:
			Log.d(TAG, "not initialized");
			stop();
			break;
		case 0:
			// DISABLE_ALWAYS_FROM_UI
			Log.d(TAG, "disable no UI");
			Prefs.setCallInterceptionEnabledChange(false);
			stop();
			break;

		case 1:
			// ENABLE_ALWAYS_FROM_UI
			Log.d(TAG, "default enable no UI");
			Prefs.setCallInterceptionEnabledChange(false);
			start();
			break;

		case 2:
			// DISABLE_DEFAULT_BUT_CHANGE
			Log.d(TAG, "default disable with UI");
			Prefs.setCallInterceptionEnabledChange(true);
			// Once the user has changed the setting, their stored choice wins over the server
			// default.
			if (Prefs2.getBoolean(Prefs2.PF.CALL_INTERCEPTION_USER_DIRTY)) { // check
				// if
				// the
				// user
				// already
				// play
				// with
				// call
				// interception
				// from
				// UI
				// and
				// if
				// true
				// than
				// use
				// its
				// settings.
				if (Prefs.isCallInterceptionEnabled() == PrefsEnum.CallInterceptionState.ENABLED_BY_USER) {
					// user enabled, start grabber
					Log.d(TAG, "callInterception ENABLED_BY_USER");
					start();
				} else {
					// user disabled, stop grabber
					Log.d(TAG, "callInterception DISABLED_BY_USER");
					stop();
				}
			} else {
				// Before any user change, the server default is recorded as the current state so
				// the UI reflects it.
				Prefs.setCallInterceptionEnabled(PrefsEnum.CallInterceptionState.DISABLED_BY_SERVER);
				stop();
			}
			break;

		case 3:
			// ENABLE_DEFAULT_BUT_CHANGE
			Log.d(TAG, "default enable with UI");
			Prefs.setCallInterceptionEnabledChange(true);
			if (Prefs2.getBoolean(Prefs2.PF.CALL_INTERCEPTION_USER_DIRTY)) {
				if (Prefs.isCallInterceptionEnabled() == PrefsEnum.CallInterceptionState.ENABLED_BY_USER) {
					// user enabled, start grabber
					Log.d(TAG, "callInterception ENABLED_BY_USER");
					start();
				} else {
					// user disabled, stop grabber
					Log.d(TAG, "callInterception DISABLED_BY_USER");
					stop();
				}
			} else {
				// Same as mode 2, except the untouched default is recorded as user-enabled and
				// interception starts.
				Prefs.setCallInterceptionEnabled(PrefsEnum.CallInterceptionState.ENABLED_BY_USER);
				start();
			}
			break;
		}
	}

	/**
	 * Unless forcing is configured, enabled mirrors current SIP registration, so starting while
	 * unregistered leaves the components disabled.
	 */
	private static void start() {
		if (!PicoUtils.getStringBoolean(R.string.force_out_call_receiver_intent_filter)) {
			enabled = MVPhoneCommands.isRegistered();
			Log.d(TAG, "callInterception enabled: " + enabled);
			setCallInterceptionIntentFilter(enabled);
		} else {
			Log.d(TAG, "callInterception forced enable");
			setCallInterceptionIntentFilter(true);
			enabled = true;
		}
	}

	/**
	 * Disables the components before clearing the flag.
	 */
	public static void stop() {
		Log.d(TAG, "callInterception disabled");
		setCallInterceptionIntentFilter(false);
		enabled = false;
	}

	public static boolean isEnabled() {
		return enabled;
	}
}
