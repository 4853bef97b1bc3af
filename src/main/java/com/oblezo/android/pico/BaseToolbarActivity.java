/*
 * Base activity that places a custom toolbar above each screen's content and keeps its icons in
 * step with SIP registration, network type, XMPP connection, hot forwarding and the Pelephone IN
 * toggle. setContentView(int) inflates the toolbar and finds the icon views, so the toolbar and
 * icon methods rely on it having run first. Login-state and XMPP callbacks are registered in
 * onCreate and removed in onDestroy. They post to the main-thread handler, which leads to
 * updateCustomTitleBar, then displayCustomTitleRegistrationImage, then displayCustomTitleImage.
 * One progress dialog and one location alert are held in static fields shared by every instance.
 * Connectivity and VoIP policy callbacks are held only between onResume and onPause, so the screen
 * in front gets those pop-ups.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.CmmsAttributes;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.XMPPCallbackHandler;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.LockManager;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.c2dm.PushHandler;
import com.oblezo.android.pico.data.ExternalStatisticsManager;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.gcm.MissedCall.MissedCalls;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.location.ACLocationManagerWrapper;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.net.NetUtils;
import com.oblezo.android.pico.paltel.CMMSLoginActivity;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.pelephone.PelephoneLoginActivity;
import com.oblezo.android.pico.pelephone.PelephoneLoginGuiListener;
import com.oblezo.android.pico.pelephone.PelephoneLoginHandler;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.receivers.MVPhoneDataStateListener;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.android.pico.xmpp.XMPPProfileActivity;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

/**
 * Implements ConnectivityService.DialogCallback so that, while this screen is resumed, the
 * connectivity service can ask it to raise its pop-ups.
 */
public class BaseToolbarActivity extends BaseActivity implements ConnectivityService.DialogCallback {
	private static final String TAG = "BaseActivity";
	/**
	 * Request code passed to startActivityForResult whenever either location pop-up opens the
	 * system location source settings.
	 */
	public static final int LOCATION_ENABLE_REQUEST = 1201;
	public static String JID = "JID";

	/**
	 * Static, so the count is shared by every instance in the process. updateCustomTitleBar calls
	 * adjustTitleBar(false) only while the count is below 14, so after that many title-bar
	 * refreshes only onPrepareOptionsMenu still adjusts the title.
	 */
	private static int adjust = 0;

	private String className;
	/**
	 * Stays true until the first login-state callback on this instance runs onFirstRegister, which
	 * clears it.
	 */
	public boolean firstRegister = true;
	/**
	 * Set true in onCreate, onResume and onNewIntent, and false in onPause.
	 */
	public boolean activityOnForeground = false;
	private ImageView connectionImage = null;
	private ImageView pelephoneINCheckbox = null;
	private ImageView xmppIcon;
	/**
	 * Local on/off state of the Pelephone IN image. A click flips it at once, before the server
	 * answers, and it is reloaded from Prefs2 when the toggle is set up or the VoIP policy
	 * changes.
	 */
	private boolean inChecked;
	private View titleContainer = null;
	/**
	 * Read by setContentView(int) when the toolbar is built; showTitleBar(boolean) keeps it
	 * current.
	 */
	public boolean showTitleBar = true;
	/**
	 * When false, displayCustomTitleImage and displayCustomTitleAnimatedImage set no click
	 * listener on the connection icon.
	 */
	public boolean enableTitleBarAction = true;

	/** The hot forwarding switch. */
	private ImageView hotForwarding;
	/**
	 * Blocks a second hot-forwarding click while a request is in flight; the click sets it and
	 * onPostExecute clears it on both outcomes.
	 */
	private boolean hotForwordingRunning = false;
	/** The progress dialog. */
	private static ProgressDialog progressDialog;

	private TextView networkNameTV;
	private ImageView networkTypeIV;
	private ImageView networkStatusIV;
	private TextView timeTV;

	/**
	 * Created in onCreate on the main thread, so every Runnable posted from a callback runs on the
	 * UI thread; methods that check it for null do nothing before onCreate.
	 */
	public Handler handler;

	public boolean executeFinish = false;
	/**
	 * Holds the last dialog built by createAlertDialog, across all instances, so a second location
	 * pop-up is not stacked on one still showing.
	 */
	public static Dialog locationDialog1;
	/**
	 * Both icon getters return the same system alert drawable id.
	 */
	public static int getPopUpIcon() {
		return android.R.drawable.ic_dialog_alert;
	}
	public static int getPopUpErrorIcon() {
		return android.R.drawable.ic_dialog_alert;
	}

	/**
	 * Runs once per instance, from the first login-state callback. The flag is cleared first, so a
	 * call made before registration completes is not retried later.
	 */
	public void onFirstRegister() {
		firstRegister = false;

		// Missed-call setup and the install statistic run only when the phone is already
		// registered.
		if (MVPhoneCommands.isRegistered()) {
			Log.d(TAG, "first register");
			PushHandler.initMissedCallParams();
			MissedCalls.startSyncMissedCalls(AndroidAdapter.getContext());
			// The flag is cleared right away, so the statistic with the CMS SIP phone number goes
			// out at most once while that preference stays set.
			if (Prefs.isFirstCMSConnection()) {
				Prefs.setFirstCMSConnection();
				ExternalStatisticsManager
				        .sendAppsflyerstatistic(0, CmsAttributeWrapper
				                .getInstance()
				                .getString(
				                        CmsCmmsAttribute.CMS_SIP_PHONE_NUMBER));
			}
		}

		// At first register,
		// read from prefs SipUserName. If it is not exist, open account screen.

		boolean haveUserName = Prefs.readSipUserNameFromSharedPreferences();

		// The account screen opens only in stand-alone mode, with no stored SIP user name, and
		// once the login manager holds a Clrw.
		if (!haveUserName && PicoUtils.isStandAlone()
		        && LoginManager.getClrw() != null) {
			openAccountActivity();
		}
	}

	/**
	 * Checks stand-alone mode and the stored user name again before opening the screen. It starts
	 * from the application context, which Android allows only with FLAG_ACTIVITY_NEW_TASK.
	 */
	private void openAccountActivity() {
		if (PicoUtils.isStandAlone()
		        && !Prefs.readSipUserNameFromSharedPreferences()) {
			Intent intent = new Intent(AndroidAdapter.getContext(),
			        AccountActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AndroidAdapter.getContext().startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The foreground flag and the handler are set before super.onCreate, so anything posted
		// during creation already has a main-thread handler.
		activityOnForeground = true;

		handler = new Handler();
		super.onCreate(savedInstanceState);
		// The runtime class name, used only to label policy-change log lines.
		className = getClass().getName();
		
		// Registered here and released in onDestroy; onResume and onPause set and clear the
		// current activity again.
		PhApp.setCurrentActivity(this);
		CallBackHandler.registerLoginStateChangeGUICallBack(loginStateChangeGUI);
		XMPPCallbackHandler.registerXMPPStateChangedCallback(xmppStateChangedCallback);
	}
	/**
	 * The login-state callback may fire from any thread. It posts to the handler, runs
	 * onFirstRegister on its first call, then refreshes the title bar. It does nothing while the
	 * handler is null.
	 */
	CallBackHandler.LoginStateChangeGUI loginStateChangeGUI = 
			new CallBackHandler.LoginStateChangeGUI() {
		
		@Override
		public void loginStateChangeGUI() {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (firstRegister) {
							onFirstRegister();
						}
						updateNetworkStatusGUI();
					}
				});
			}
		}
	};
	
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
	}

	/**
	 * After the base class inflates the layout, the custom title bar is inserted as child 0 of the
	 * container held in view, so it sits above the content. The toolbar and icon fields are
	 * assigned here, and only this overload does so.
	 */
	@Override
	public void setContentView(int layoutResId) {
		super.setContentView(layoutResId);

		// custom toolbar
		LayoutInflater inflater = LayoutInflater.from(this);
		// The parent is passed so the inflated bar gets matching layout params; attach is false
		// because addView places it at a chosen index.
		View toolbarContainer = inflater.inflate(R.layout.custom_title_bar, (ViewGroup) view, false);
		((ViewGroup) this.view).addView(toolbarContainer, 0);
		toolBar = (Toolbar) toolbarContainer.findViewById(R.id.toolbar);
		toolBar.setTitle("");

		connectionImage = (ImageView) findViewById(R.id.title_bar_client_state_iv);
		xmppIcon = (ImageView) findViewById(R.id.xmpp_icon);
		hotForwarding = (ImageView) findViewById(R.id.hot_forwarding);
		pelephoneINCheckbox = (ImageView) findViewById(R.id.title_bar_pele_switch);

		// The connection icon is hidden only on the CMMS login screen, and only when the
		// hide_bar_connection_image flag is true.
		if (this instanceof CMMSLoginActivity && PicoUtils.getStringBoolean(R.string.hide_bar_connection_image)) {
			connectionImage.setVisibility(View.GONE);
		} else {
			connectionImage.setVisibility(View.VISIBLE);
		}

		showTitleBar(showTitleBar);

		// custom overflow icon
		Drawable overFlowIcon = getResources().getDrawable(
				R.drawable.ic_action_overflow);
		toolBar.setOverflowIcon(overFlowIcon);
		
		setSupportActionBar(toolBar);
	}

	/**
	 * Shows or hides the toolbar, binding it as the support action bar or unbinding it to match,
	 * and records the choice. toolBar must already be set by setContentView(int).
	 */
	public void showTitleBar(boolean showTitleBar) {
		if(showTitleBar) {
			toolBar.setVisibility(View.VISIBLE);
			setSupportActionBar(toolBar);
		} else {
			toolBar.setVisibility(View.GONE);
			setSupportActionBar(null);
		}
		this.showTitleBar = showTitleBar;
	}

	/**
	 * Update GUI of title bar.
	 */
	private void updateCustomTitleBar() {
		// Looks up the icons if setContentView(int) has not already set them; hotForwarding is not
		// looked up here.
		if (connectionImage == null) {
			connectionImage = (ImageView) findViewById(R.id.title_bar_client_state_iv);
			xmppIcon = (ImageView) findViewById(R.id.xmpp_icon);
			pelephoneINCheckbox = (ImageView) findViewById(R.id.title_bar_pele_switch);
		}
		displayCustomTitleRegistrationImage();

		// Each refresh below the shared cap of 14 also re-runs adjustTitleBar with no menu.
		if (adjust < 14) {
			adjust++;
			adjustTitleBar(false);
		}
	}

	/**
	 * Uses this activity as the dialog context.
	 */
	public void showProgressDialog() {
		showProgressDialog(this);
	}

	/**
	 * Shows and displays the progress dialog.
	 * 
	 * @param c
	 *            the context
	 */
	public static void showProgressDialog(Context c) {
		// Does nothing if a dialog already exists, so repeated calls show one dialog. Any error,
		// such as showing on a finishing window, is logged and swallowed.
		try {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(c);
				progressDialog.setMessage(c.getResources().getString(
						R.string.progress_dialog_connection_msg));
				progressDialog.setTitle(c.getResources().getString(
						R.string.progress_dialog_connection_title));
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		} catch (Throwable e) {
			Log.e(TAG, "showProgressDialog error", e);
		}
	}

	/**
	 * Hide progress dialog.
	 */
	public static void hideProgressDialog() {
		// Clearing the field after cancel lets the next showProgressDialog build a new dialog with
		// a fresh context.
		try {
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog = null;
			}
		} catch (Throwable e) {
			Log.e(TAG, "hideProgressDialog error", e);
		}

	}

	/**
	 * Does nothing unless the hot_mobile_enable flag is true and the view exists. A click sends
	 * the inverse of the stored attribute in the background; success stores it in the Clrw and
	 * offline mode and swaps the icon, and failure shows a toast. The show argument only sets
	 * visibility and the current icon.
	 */
	public void displayHotForwarding(final boolean show) {
		if (!PicoUtils.getStringBoolean(R.string.hot_mobile_enable)) {
			return;
		}
		if (hotForwarding == null) {
			return;
		}
		hotForwarding.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (hotForwordingRunning) {
					return;
				}

				// The new state is the inverse of the stored CMS attribute; if HOT_FORWARDING is
				// true, "false" is sent.
				boolean hotForwordingOn = !CmsAttributeWrapper.getInstance()
						.getBoolean(CmsCmmsAttribute.HOT_FORWARDING);
				final boolean newState = hotForwordingOn;
				hotForwordingRunning = true;

				// The network call runs on AsyncTask's background thread; onPostExecute runs on
				// the UI thread and touches views and the dialog.
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
					private int errorCode = -1;
					// Defaults to false, so any path that leaves the try without reaching the
					// assignment is reported as failure.
					private boolean res;

					@Override
					protected Void doInBackground(Void... params) {
						try {
							CmmsAttributes attributes = new CmmsAttributes();
							attributes.addAttribute(
									CmsCmmsAttribute.HOT_FORWARDING.getKey(),
									String.valueOf(newState));
							CmmsApi.sendAttribute(attributes);
							res = true;
						} catch (JsonManagerException e) {
							// Only JsonManagerException is caught here; its error code is kept and
							// the failure is logged.
							errorCode = e.getErrorCode();
							res = false;
							Log.e(TAG, "sendAttribute", e);
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// The progress dialog shown before execute is hidden first, on success and
						// failure alike.
						hideProgressDialog();
						super.onPostExecute(result);
						if (res) {
							// The local Clrw is updated only after the server accepted the change,
							// so the icon and stored state agree with what was sent.
							LoginManager.getClrw().setAttribute(
									CmsCmmsAttribute.HOT_FORWARDING.getKey(),
									String.valueOf(newState));

							// Update offline mode
							OfflineMode offlineMode = new OfflineMode(null);
							offlineMode.saveClrw(LoginManager.getClrw());

							if (newState) {
								hotForwarding.setImageResource(R.drawable.calls_on);
							} else {
								hotForwarding.setImageResource(R.drawable.calls_off);
							}
						} else {
							GUIUtils.createToast(BaseToolbarActivity.this,
									getString(R.string.hot_forwarding_error));
						}
						hotForwordingRunning = false;
					}

				};

				// Shown on the UI thread before the task starts; onPostExecute hides it.
				showProgressDialog();
				task.execute();
			}
		});

		if (show) {
			boolean hotForwordingOn = CmsAttributeWrapper.getInstance()
					.getBoolean(CmsCmmsAttribute.HOT_FORWARDING);
			hotForwarding.setVisibility(View.VISIBLE);
			if (hotForwordingOn) {
				hotForwarding.setImageResource(R.drawable.calls_on);
			} else {
				hotForwarding.setImageResource(R.drawable.calls_off);
			}
		} else {
			hotForwarding.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing unless the pelephone_in_title_bar_checkbox flag is true. A click flips the
	 * toggle at once, then checks the VoIP policy. When location is disabled or VoIP is not
	 * allowed, it reverts the toggle and, if the location service flag is on, shows a pop-up and
	 * sends nothing. Otherwise it asks the Pelephone handler to update the client status.
	 */
	public void displayPelephoneINCheckbox(boolean show) {
		if (!PicoUtils.getStringBoolean(R.string.pelephone_in_title_bar_checkbox)) {
			return;
		}
		if (pelephoneINCheckbox != null) {
			pelephoneINCheckbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickPelephoneINCheckbox();

					// Only the update-status result is handled; the other three callbacks are left
					// empty.
					PelephoneLoginGuiListener guiListener = new PelephoneLoginGuiListener() {
						@Override
						public void onUpdateClientStatusResult(
						        PelephoneResultState pelephoneResultState,
						        int clientStatus) {
							// Hides the progress dialog shown before the request, whatever the
							// result.
							hideProgressDialog();
							if (pelephoneResultState == PelephoneResultState.SUCCESS) {
								// The toast is chosen from the stored PELEPHONE_IN_ENABLED value,
								// not from inChecked. Both branches mark the phone uninitialized,
								// restart the phone thread and update the account.
								if (Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED)) {
									GUIUtils.createToast(
									        BaseToolbarActivity.this,
									        getString(R.string.pelephone_dialpad_in_button_popup4));
									MVPhoneCommands.setPhoneInitialized(false);
									PhApp.reinitPhoneThread(AndroidAdapter
											.getContext());
									LoginManager.updateAccount();
								} else {
									GUIUtils.createToast(
									        BaseToolbarActivity.this,
									        getString(R.string.pelephone_dialpad_in_button_popup5));
									MVPhoneCommands.setPhoneInitialized(false);
									PhApp.reinitPhoneThread(AndroidAdapter
											.getContext());
									LoginManager.updateAccount();
								}
							} else {
								// On failure, the toggle that was flipped before the request is
								// flipped back.
								clickPelephoneINCheckbox();
								GUIUtils.createToast(BaseToolbarActivity.this,
								        getString(R.string.pelephone_dialpad_in_button_popup6));
							}
						}

						@Override
						public void onSignPopupResult(
						        PelephoneResultState pelephoneResultState,
						        int statusCode) {
						}

						@Override
						public void onGetPopupResult(
						        CmmsApiGetPopupResponse getPopupResult,
						        int statusCode) {
						}

						@Override
						public void onGetClientStatusResult(
						        int currentClientStatus, int statusCode) {
						}

					};

					// Installs this listener on the shared handler instance, in place of any
					// listener set before.
					PelephoneLoginHandler.getInstance().setLoginGuiListener(
					        guiListener);

					// The status follows the already-flipped toggle: going from off to on makes
					// inChecked true and sends 1, and going from on to off sends 2.
					int clientStatus;
					if (inChecked) {
						clientStatus = 1;
					} else {
						clientStatus = 2;
					}

					Log.d(TAG, "Updating client status to: " + clientStatus);
					ConnectionManager.VoipPolicyResult loginErrorCause = ConnectionManager
					        .checkVoipPolicy();
					switch (loginErrorCause) {
					// Each blocked case first reverts the toggle, so the image again matches the
					// unchanged server state.
					case NOT_ALLOWED: {
						clickPelephoneINCheckbox();
						if (PicoUtils
						        .getStringBoolean(R.string.use_location_service)) {
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
								        DialogInterface dialogInterface,
								        int i) {
									dialogInterface.cancel();
								}

							};
							handleLocationError2(listener);
							return;
						}
						break;
					}
					case LOCATION_SERVICE_DISABLED: {
						clickPelephoneINCheckbox();
						if (PicoUtils
						        .getStringBoolean(R.string.use_location_service)) {
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
								        DialogInterface dialogInterface,
								        int i) {
									dialogInterface.cancel();
									Intent intent = new Intent(
									        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									// The result comes back under LOCATION_ENABLE_REQUEST.
									startActivityForResult(intent,
									        LOCATION_ENABLE_REQUEST);
								}
							};

							handleLocationError1(listener);

							return;
						}
						break;
					}
					default:
						break;
					}

					// The dialog stays up until onUpdateClientStatusResult hides it.
					showProgressDialog();
					PelephoneLoginHandler.getInstance().runUpdateClientStatus(
					        Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME),
					        clientStatus);

				}
			});

			// After the click listener is set, the toggle state is loaded from Prefs2, the view is
			// enabled or disabled from the dial-pad-button preference, and visibility follows
			// show.
			setPelephoneINCheckboxUI(show);

			inChecked = Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED);
			setPelephoneINCheckboxImage();

			pelephoneINCheckbox
			        .setEnabled(Prefs2
			                .getBoolean(Prefs2.PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED));

			Log.d("BBB", "cb show = " + show);
			if (show) {
				pelephoneINCheckbox.setVisibility(View.VISIBLE);
			} else {
				pelephoneINCheckbox.setVisibility(View.GONE);
			}
		} else {
			Log.d("BBB", "cb = null");
		}
	}

	private void setPelephoneINCheckboxUI(boolean show) {

	}

	/**
	 * Flips and redraws the toggle; it makes the immediate change on click and also reverts it
	 * when the request is blocked or fails.
	 */
	private void clickPelephoneINCheckbox() {
		inChecked = !inChecked;

		setPelephoneINCheckboxImage();
	}

	/**
	 * Uses the same calls_on and calls_off drawables as hot forwarding; pelephoneINCheckbox must
	 * be non-null.
	 */
	private void setPelephoneINCheckboxImage() {
		if (inChecked) {
			pelephoneINCheckbox.setImageResource(R.drawable.calls_on);
		} else {
			pelephoneINCheckbox.setImageResource(R.drawable.calls_off);
		}
	}

	/**
	 * Display custom title ui window.
	 */
	private void displayCustomTitleRegistrationImage() {
		// Maps the register state, given the push-mode call state, to an icon and an info title
		// and message. Only the two registered states mark the client as registered, and the
		// notification is updated only when the app state is ACTIVE.
		boolean hotspotRegistered = false;
		switch (ConnectionManager
		        .getConnectionRegisterState(Prefs.getPushModeCallState())) {
		case REGISTERED_MOBILE_DATA:
			hotspotRegistered = true;

			// Registered on mobile data with low 3G quality shows the low-quality icon instead of
			// the normal 3G one.
			if (MVPhoneDataStateListener.is3gLowQuality()) {
				displayCustomTitleImage(R.drawable.call_quality_low,
				        R.string.client_state_3g_low_registered_info_title,
				        R.string.client_state_3g_low_registered_info_msg);
			} else {
				displayCustomTitleImage(R.drawable.client_state_3g_registered,
				        R.string.client_state_3g_registered_info_title,
				        R.string.client_state_3g_registered_info_msg);
			}
			break;
		case REGISTERED_WIFI:
			hotspotRegistered = true;

			// Wi-Fi counts as secured only when a configuration is found and its security value is
			// non-zero; with no configuration the blinking unsecured animation is used.
			WifiConfiguration configuration = NetUtils
			        .getCurrentWifiConfiguration();
			boolean wifiSecured = false;
			if (configuration != null
			        && NetUtils.getSecurity(configuration) != 0) {
				wifiSecured = true;
			}
			if (wifiSecured) {
				displayCustomTitleImage(
				        R.drawable.client_state_wifi_secured_registered,
				        R.string.client_state_wifi_secured_registered_info_title,
				        R.string.client_state_wifi_secured_registered_info_msg);
			} else {
				displayCustomTitleAnimatedImage(
				        R.anim.client_state_registered_blinking,
				        R.string.client_state_wifi_not_secured_registered_info_title,
				        R.string.client_state_wifi_not_secured_registered_info_msg);
			}
			break;
		case NOT_REGISTERED_MOBILE_DATA:
			displayCustomTitleImage(R.drawable.client_state_3g_unregistered,
			        R.string.client_state_3g_unregistered_info_title,
			        R.string.client_state_3g_unregistered_info_msg);
			break;
		case NOT_REGISTERED_WIFI:
			displayCustomTitleImage(
			        R.drawable.client_state_wifi_secured_unregistered,
			        R.string.client_state_wifi_secured_unregistered_info_title,
			        R.string.client_state_wifi_secured_unregistered_info_msg);
			break;
		case NOT_REGISTERED_NO_CONNECTION:
			displayCustomTitleImage(R.drawable.client_state_no_connection,
			        R.string.client_state_no_connection_info_title,
			        R.string.client_state_no_connection_info_msg);
			break;
		case SIP_ALG:
			displayCustomTitleImage(R.drawable.client_state_amber,
			        R.string.client_state_amber_info_title,
			        R.string.client_state_amber_info_msg);
			break;
		// Any other state leaves the current icon and listener as they are.
		default:
			break;
		}
		if(LoginManager.getAppState() == LoginManager.AppLoginState.ACTIVE)
			NotificationUtils.getInstance().setRegisterState(hotspotRegistered);
	}

	/**
	 * Stop custom title animated image.
	 */
	private void stopCustomTitleAnimatedImage() {
		// The cast throws for a drawable that is not an AnimationDrawable, and a null view throws
		// too. Both are swallowed, and in those cases the image is not cleared. A null drawable
		// skips the stop and clears the image.
		try {
			AnimationDrawable animationDrawable = ((AnimationDrawable) connectionImage
					.getDrawable());
			if (animationDrawable != null) {
				animationDrawable.stop();
			}
			connectionImage.setImageResource(0);
		} catch (Exception e) {
			// ignored: the drawable may not be an AnimationDrawable
		}
	}

	/**
	 * Display custom title image.
	 * 
	 * @param rId
	 *            the image resource id
	 */
	public void displayCustomTitleImage(int rId, final int titleRef,
	        final int msgRef) {
		if (connectionImage != null) {
			stopCustomTitleAnimatedImage();
			connectionImage.setImageResource(rId);

			if (enableTitleBarAction) {
				connectionImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!MVPhoneCommands.isIncomingCall()
						        && MVPhoneCommands.getSessions().size() <= 0
						        && !Prefs.getPushModeCallState()) {
							Log.d("BBB", "connectionImage clicked");
							Intent infoIntent = new Intent(
							        BaseToolbarActivity.this, InfoActivity.class);
							infoIntent.putExtra("title_ref", titleRef);
							infoIntent.putExtra("message_ref", msgRef);
							startActivity(infoIntent);
						}
					}
				});
			}
		}
		// The XMPP icon is refreshed on every call. It shows only when both XMPP flags are true
		// and reuses the registered and no-connection drawables. Its click listener is set whether
		// or not the icon shows.
		if (xmppIcon != null) {

			if (PicoUtils.getStringBoolean(R.string.xmpp_enable)
			        && PicoUtils
			                .getStringBoolean(R.string.show_xmpp_icon_in_title_bar)) {
				xmppIcon.setVisibility(View.VISIBLE);

				if (XMPPAdapter.getInstance().isConnected()) {
					xmppIcon.setImageResource(R.drawable.client_state_wifi_secured_registered);
				} else {
					xmppIcon.setImageResource(R.drawable.client_state_no_connection);
				}
			} else {
				xmppIcon.setVisibility(View.GONE);
			}
			xmppIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent xmppIntent = new Intent(BaseToolbarActivity.this,
					        XMPPProfileActivity.class);
					startActivity(xmppIntent);

				}
			});
		}
	}

	/**
	 * Runs on both gaining and losing focus, so the title bar is refreshed each time.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		updateCustomTitleBar();
	}

	/**
	 * Display custom title animated image.
	 * 
	 * @param rId
	 *            the animation resource id
	 */
	private void displayCustomTitleAnimatedImage(int rId,
	        final int titleRef, final int msgRef) {
		// rId must be an animation-list resource, because the resulting drawable is cast to
		// AnimationDrawable and started. Unlike the static icon, its click opens InfoActivity
		// without checking call state.
		if (connectionImage != null) {
			stopCustomTitleAnimatedImage();
			connectionImage.setImageResource(rId);
			AnimationDrawable drawable = (AnimationDrawable) connectionImage
			        .getDrawable();
			drawable.start();

			if (enableTitleBarAction) {
				connectionImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d(TAG, "connectionImage clicked");
						Intent infoIntent = new Intent(BaseToolbarActivity.this,
						        InfoActivity.class);
						infoIntent.putExtra("title_ref", titleRef);
						infoIntent.putExtra("message_ref", msgRef);
						startActivity(infoIntent);
					}
				});
			}
		}
	}

	@Override
	public void onPause() {
		// The location callback is skipped for the two Pelephone screens, matching the check in
		// onResume, so every register has a matching unregister.
		activityOnForeground = false;
		PhApp.setCurrentActivity(null);
		if (PicoUtils.getStringBoolean(R.string.use_location_service)
		        && !(this instanceof PelephoneInActivity)
		        && !(this instanceof PelephoneLoginActivity)) {
			ACLocationManagerWrapper
			        .unregisterVoipPolicyChangedCallback(voipPolicyChangedCallback);
		}
		// Dropped before super.onPause, so connectivity pop-ups stop coming to a screen that is
		// leaving the front.
		ConnectivityService.unregisterCallback(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		activityOnForeground = true;

		// Registered under the same conditions that onPause uses to unregister.
		if (PicoUtils.getStringBoolean(R.string.use_location_service)
		        && !(this instanceof PelephoneInActivity)
		        && !(this instanceof PelephoneLoginActivity)) {
			ACLocationManagerWrapper
			        .registerVoipPolicyChangedCallback(voipPolicyChangedCallback);
		}
		PhApp.setCurrentActivity(this);
		// The screen in front shows the connectivity pop-ups.
		ConnectivityService.registerCallback(this);
		super.onResume();

		// Queues a title-bar refresh after resuming, since network or registration may have
		// changed while paused.
		updateNetworkStatusGUI();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		activityOnForeground = true;
	}

	/**
	 * The pop-up has a single OK button that only cancels it and uses the shared alert icon.
	 */
	@Override
	public void createWifiLossDialog() {
		// Called on the connectivity job's thread; the pop-up shows on the main thread and stays
		// until the user closes it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				GUIUtils.createAlertDialog(BaseToolbarActivity.this, getString(R.string.wifi_loss_popup_title),
				        getString(R.string.wifi_loss_popup_msg), new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
						        dialog.cancel();
					        }
				        }, getString(R.string.wifi_loss_popup_ok), null, null, getPopUpIcon());
			}
		});
	}

	@Override
	public void closeDialog() {
		// The Wi-Fi loss pop-up is not closed here: the policy check on the new network, right
		// after the pop-up is raised, closes the connectivity pop-ups.
	}

	@Override
	public void createCallBackModeDialog() {
		// Nothing raises the call-back mode pop-up.
	}

	/**
	 * Posts the refresh rather than running it, so it is safe to call from callback threads;
	 * before onCreate the handler is null and nothing happens.
	 */
	public void updateNetworkStatusGUI() {
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					updateCustomTitleBar();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Stops any blinking animation and releases the callbacks registered in onCreate, so they
		// no longer post to this destroyed instance.
		stopCustomTitleAnimatedImage();
		PhApp.setCurrentActivity(null);
		CallBackHandler.unregisterLoginStateChangeGUICallBack(loginStateChangeGUI);
		XMPPCallbackHandler.unregisterXMPPStateChangedCallback(xmppStateChangedCallback);
		super.onDestroy();
	}

	/**
	 * The lock is acquired and released only when the use_power_lock_in_call flag is true; acquire
	 * passes true to LockManager.
	 */
	public static void acquireActiveCallLock() {
		if (PicoUtils.getStringBoolean(R.string.use_power_lock_in_call)) {
			LockManager.acquireActiveCallLockEx(true);
		}
	}

	public static void releaseActiveCallLock() {
		if (PicoUtils.getStringBoolean(R.string.use_power_lock_in_call)) {
			LockManager.releaseActiveCallLockEx();
		}
	}

	/**
	 * Every resource lookup in this activity, including strings, drawables and the display metrics
	 * used in adjustTitleBar, goes through PhApp.customResource.
	 */
	@Override
	public Resources getResources() {
		return PhApp.customResource;
	}

	@Override
	public void finish() {
		Log.d(TAG, "close " + this);
		super.finish();
	}

	public Toolbar toolBar;

	/**
	 * The connected flag is ignored; the refresh reads XMPPAdapter's state itself when it draws
	 * the XMPP icon.
	 */
	private XMPPCallbackHandler.XMPPStateChangedCallback xmppStateChangedCallback = new XMPPCallbackHandler.XMPPStateChangedCallback() {

	    @Override
	    public void xmppStateChanged(boolean connected) {
		handler.post(new Runnable() {
		    @Override
		    public void run() {
		        updateCustomTitleBar();
		    }
		});

	    }
    };

	/**
	 * Acts only on a disconnection. It posts through the handler of the current foreground
	 * activity, which must be a BaseToolbarActivity for the cast to hold; error is a string
	 * resource id shown as a toast.
	 */
	protected void showXmppError(boolean connected, final int error) {
		if (!connected) {
			// error
			Log.d(TAG, "xmpp error");

			Activity currentActivity = PhApp.getCurrentActivity();
			if (currentActivity != null) {
				final BaseToolbarActivity activity = (BaseToolbarActivity) currentActivity;
				activity.handler.post(new Runnable() {
					@Override
					public void run() {
						GUIUtils.createToast(BaseToolbarActivity.this,
						        getString(error));

					}
				});
			}
		}
	}
	
	public void popupMessageDialog(final String message, final String title,
	        final String url) {
		// Built and shown on the UI thread through the handler, so it may be called from any
		// thread after onCreate.
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				        BaseToolbarActivity.this);
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View dialogView = inflater.inflate(R.layout.popup_message, null);
				dialogBuilder.setView(dialogView);
				final AlertDialog alertDialog = dialogBuilder.create();

				TextView popupMessageTitle = (TextView) dialogView
				        .findViewById(R.id.commercial_popup_title);

				TextView popupMessageBody = (TextView) dialogView
				        .findViewById(R.id.commercial_popup_message);

				popupMessageBody.setText(message);
				popupMessageTitle.setText(title);

				Button popupButtonLeft = (Button) dialogView
				        .findViewById(R.id.popup_ok_button);
				popupButtonLeft
				        .setText(getString(R.string.popup_screen_ok_button));

				popupButtonLeft.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});

				// An open button appears only for a URL that is non-null, non-empty and not the
				// literal text "null". The left button then becomes cancel, and open launches an
				// ACTION_VIEW intent for the URL and dismisses the dialog.
				if (url != null && !url.equals("") && (!url.equals("null"))) {
					popupButtonLeft.setText(getString(R.string.cancel_button));
					Button popupButtonRight = (Button) dialogView
					        .findViewById(R.id.popup_open_button);
					popupButtonRight.setVisibility(View.VISIBLE);
					popupButtonRight.setText(getString(R.string.popup_screen_open_button));

					popupButtonRight
					        .setOnClickListener(new View.OnClickListener() {
						        @Override
						        public void onClick(View v) {
						        	Intent i = new Intent(Intent.ACTION_VIEW);
						        	i.setData(Uri.parse(url));
						        	startActivity(i);
						        	alertDialog.dismiss();
						        }
					        });
				}
				alertDialog.show();
				// The width is set after show so that it applies to the window actually shown.
				alertDialog.getWindow().setLayout(
				        ViewGroup.LayoutParams.MATCH_PARENT,
				        ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		});
	}

	/**
	 * Returns true only when checkIfRTLView reports true and Build.MODEL equals, case-sensitively,
	 * one entry of the rtl_devices array.
	 */
	public static boolean isRTLProblematicDevice() {
		if (checkIfRTLView()) {

			String[] rtlDevicesArray = AndroidAdapter.getContext().getResources()
			        .getStringArray(R.array.rtl_devices);
			String model = Build.MODEL;
			Log.d(TAG, "Model: " + model);
			for (int i = 0; i < rtlDevicesArray.length; i++) {
				if (rtlDevicesArray[i].equals(model)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * At most one such dialog shows at a time across all instances. A call made while one is
	 * showing is dropped, and its listener is never run. A null title or an icon of -1 is skipped,
	 * and a null listener makes the positive button only close the dialog.
	 */
	public void createAlertDialog(final Context context, String title,
	        String message, final DialogInterface.OnClickListener listener,
	        String positiveButton, int icon) {
		if (locationDialog1 != null && locationDialog1.isShowing()) {
			Log.d(TAG, "Dialog is showing already");
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null)
			builder.setTitle(title);
		if (icon != -1)
			builder.setIcon(icon);
		builder.setMessage(message);

		DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (listener != null)
					listener.onClick(dialogInterface, i);
			}
		};
		if (positiveButtonListener != null)
			builder.setPositiveButton(positiveButton, positiveButtonListener);

		locationDialog1 = builder.create();
		locationDialog1.show();
	}

	/**
	 * Location-disabled warning; the caller's listener decides what the button does, here opening
	 * location settings.
	 */
	public void handleLocationError1(DialogInterface.OnClickListener listener) {

		createAlertDialog(this,
		        getString(R.string.location_1_disabled_warning_title),
		        getString(R.string.location_1_disabled_warning_message),
		        listener,
		        getString(R.string.location_1_disabled_warning_settings),
		        getPopUpErrorIcon());
	}

	/**
	 * VoIP-not-allowed warning; in this class its listener only closes the dialog.
	 */
	public void handleLocationError2(DialogInterface.OnClickListener listener) {
		createAlertDialog(this,
		        getString(R.string.location_2_not_allowed_warning_title),
		        getString(R.string.location_2_not_allowed_warning_message),
		        listener, getString(R.string.location_2_not_allowed_warning_ok),
		        getPopUpErrorIcon());
	}
	
	/**
	 * Acts only for the Pelephone client branding. On the UI thread it reloads the toggle's
	 * enabled state and value from Prefs2, then shows the pop-up matching the new policy result
	 * when the location service flag is on.
	 */
	public ACLocationManagerWrapper.VoipPolicyChangedCallback voipPolicyChangedCallback = new ACLocationManagerWrapper.VoipPolicyChangedCallback() {
		@Override
		public void policyChanged(final ConnectionManager.VoipPolicyResult on_NOT_ALLOWED) {
			if (LoginClassification.getLoginBrandingType() != LoginClassification.LoginBrandingType.PELEPHONE_CLIENT) {
				return;
			}
			Log.d(TAG, "policyChanged: " + className);

			final ConnectionManager.VoipPolicyResult res = on_NOT_ALLOWED;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (pelephoneINCheckbox != null) {
						pelephoneINCheckbox
						        .setEnabled(Prefs2
						                .getBoolean(Prefs2.PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED));

						inChecked = Prefs2
						        .getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED);
						setPelephoneINCheckboxImage();
					}
					switch (res) {
					case LOCATION_SERVICE_DISABLED: {
						if (PicoUtils
						        .getStringBoolean(R.string.use_location_service)) {
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
								        DialogInterface dialogInterface,
								        int i) {
									dialogInterface.cancel();
									Intent intent = new Intent(
									        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivityForResult(intent,
									        LOCATION_ENABLE_REQUEST);
								}
							};

							handleLocationError1(listener);
						}
						break;
					}
					case NOT_ALLOWED: {
						if (PicoUtils
						        .getStringBoolean(R.string.use_location_service)) {
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
								        DialogInterface dialogInterface,
								        int i) {
									dialogInterface.cancel();
								}

							};
							handleLocationError2(listener);
						}
						break;
					}
					default:
						break;
					}
				}
			});
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG, "onCreateOptionsMenu: " + menu.hasVisibleItems());
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Item id handled in onOptionsItemSelected to open the settings tab.
	 */
	private static final int MENU_SETTINGS = 2001;

	/**
	 * The title is adjusted with hasMenu true only when the menu has at least one item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.d(TAG, "onPrepareOptionsMenu: " + menu.hasVisibleItems());
		Log.d(TAG, "onPrepareOptionsMenu: " + menu.size());
		adjustTitleBar(menu.size() > 0);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Sets the left margin of the toolbar title image. It starts from 40 dp when a menu is shown,
	 * or 36 dp when the toolbar's left padding is exactly 12 px, converts that to pixels, and
	 * subtracts the width of a visible switch. It then adds the connection icon's width when the
	 * XMPP icon is gone. Example: at density 2, with a menu, padding 16, a 48 px hot-forwarding
	 * switch and a 40 px connection icon, 80 − 48 + 40 = 72 px.
	 */
	public void adjustTitleBar(boolean hasMenu) {
		Log.d(TAG, "adjustTitleBar, hasMenu: " + hasMenu);

		if (toolBar == null) {
			Log.d(TAG, "Toolbar is null, cannot be adjusted");
			return;
		}

		ImageView switchPell = (ImageView) toolBar
		        .findViewById(R.id.title_bar_pele_switch);
		ImageView hotForwarding = (ImageView) findViewById(R.id.hot_forwarding);
		int switchesWidth = 0;

		// only one switch width is taken; the hot forwarding one wins
		if (switchPell.getVisibility() != View.GONE) {
			switchesWidth = switchPell.getWidth();
		}
		if (hotForwarding.getVisibility() != View.GONE) {
			switchesWidth = hotForwarding.getWidth();
		}

		Log.d(TAG, "toolBar.getPaddingLeft(); " + toolBar.getPaddingLeft());
		int layoutMarginLeft = 0;
		if (hasMenu) {
			if (toolBar.getPaddingLeft() != 12)
				layoutMarginLeft = 40;
			else
				layoutMarginLeft = 36;
		}
		Log.d(TAG, "layoutMarginLeft: " + layoutMarginLeft);
		int layoutMarginLeftInPixel = (int) TypedValue.applyDimension(
		        TypedValue.COMPLEX_UNIT_DIP, layoutMarginLeft, getResources()
		                .getDisplayMetrics())
		        - switchesWidth;

		Log.d(TAG, "layoutMarginLeftInPixel: " + layoutMarginLeftInPixel);
		boolean show = this instanceof PicoStartTab;

		layoutMarginLeft = 0;
		layoutMarginLeftInPixel -= layoutMarginLeft;
		Log.d(TAG, "layoutMarginLeft: " + layoutMarginLeft);
		Log.d(TAG, "layoutMarginLeftInPixel: " + layoutMarginLeftInPixel);

		int connectionStatusIconWidth = 0;
		ImageView connectionStatusIcon = (ImageView) toolBar
		        .findViewById(R.id.title_bar_client_state_iv);
		ImageView xmppImage = (ImageView) toolBar.findViewById(R.id.xmpp_icon);

		// Widths are 0 until the views have been laid out, so an early call gives a smaller
		// margin.
		if (xmppImage.getVisibility() == View.GONE) {
			connectionStatusIconWidth = connectionStatusIcon.getWidth();
		}
		layoutMarginLeftInPixel += connectionStatusIconWidth;
		Log.d(TAG, "layoutMarginLeft: " + connectionStatusIconWidth);
		Log.d(TAG, "layoutMarginLeftInPixel: " + layoutMarginLeftInPixel);
        
        ImageView toolbarTitle = (ImageView) findViewById(R.id.toolbar_title);
        // The cast requires toolbar_title's parent to be a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) toolbarTitle.getLayoutParams();
        
        layoutParams.setMargins(layoutMarginLeftInPixel, 0, 0, 0);
        
        toolbarTitle.setLayoutParams(layoutParams);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SETTINGS:
			// Opens the start tab on its settings item and consumes the click; every other id goes
			// to the superclass.
			PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.SETTINGS, null);

			return true;
		default:
			return super.onOptionsItemSelected(item);

		}
	}

}
