/*
 * Drives the sign-in flow of the client through a chain of screens and server calls, from the
 * splash through terms, number or user-and-password validation, code signup and login to the file
 * download that opens the main activity. Each screen method sets its own layout and wires
 * listeners that start a request on the PaltelLoginHandler singleton, and the handler reports back
 * through the PaltelLoginGuiListener callbacks in this class, which pick the next screen or show
 * an error with retry and OK actions. Instance fields carry the chosen validation method, provider
 * index, region code, entered number and screen flags between these steps. Prefs2 flags such as
 * CMMS_LOGGED_IN, UPC_T_AND_C and PALTEL_SIGNUP_SCREEN decide where a restart or the back key
 * leads.
 */
package com.oblezo.android.pico.paltel;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.CellularProviders;
import com.oblezo.android.pico.gcm.FCMWrapper;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.BaseLoginActivity;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.settings.SettingsExit;
import com.oblezo.android.pico.sms.SMSRetrieverManager;
import com.oblezo.mvutil.ui.GUIUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CMMSLoginActivity extends BaseCmmsLoginActivity implements PaltelLoginGuiListener {

	/**
	 * Region codes the country list adapter is showing; it is replaced on every search, so a
	 * clicked position always indexes the list currently on screen.
	 */
	List<String> list;
	/**
	 * Sent with every validate request; starts as "SMS" and switches to "IVR" only when the user
	 * answers yes in the already-installed dialog.
	 */
	private String validateMethod = "SMS";
	/**
	 * Set after the first generic login failure, so that failure only shows the login screen and
	 * later ones also show an error dialog.
	 */
	private boolean showLoginError = false;
	/**
	 * Index into the full cellular provider list, not into a filtered one; 0 until the user picks
	 * a provider.
	 */
	private int providerLoc = 0;
	/**
	 * Set when validation succeeds and consumed by the next language-resource success, which then
	 * shows the SMS message instead of logging in.
	 */
	private boolean validatePassed = false;
	/**
	 * Number last submitted from the generic validation screen; setNumberTag puts it into the SMS
	 * and signup texts.
	 */
	private String phoneNumber;

	private static final String TAG = "PaltelLoginActivity";

	/**
	 * Regex for a literal plus sign, used with replaceAll to strip every "+" from numbers and
	 * prefixes.
	 */
	private static final String PLUS = "\\+";

	/**
	 * Placeholder text in the SMS message and signup title that setNumberTag replaces with the
	 * entered number.
	 */
	private static final String NUMBER_TAG = "NUMBER_TAG";

	/**
	 * Region code, such as "GB", picked in the country list or resolved when the generic
	 * validation screen is built.
	 */
	private String countryCode;

	/**
	 * True while a country or provider list is showing, so the back key returns to the validation
	 * screen instead of leaving.
	 */
	private boolean inCountrySelectionScreen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Nothing happens here unless both the CMMS and XMPP flags are on; otherwise no layout is
		// set and no request starts.
		if (PicoUtils.getStringBoolean(R.string.cmms_enable)) {
			if (PicoUtils.getStringBoolean(R.string.xmpp_enable)) {
				NotificationUtils.getInstance().setRegisterState(false);
				setContentView(R.layout.splash);
				// The four stored validation inputs are emptied, so the generic validation screen
				// opened from this activity starts with empty fields.
				Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_LANDLINE, "");
				Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_MOBILE, "");
				Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_EMAIL, "");
				Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_PASSKEY, "");
				showProgressDialog();
				initCMMS();
				// Registers this activity for the handler's result callbacks before any request is
				// started, so the first result is not lost.
				PaltelLoginHandler.getInstance().setLoginGuiListener(this);
				// In offline mode no language request is made here, so none of the result
				// callbacks below start the flow.
				if (!checkOfflineMode()) {
					PaltelLoginHandler.getInstance().runGetClientLanguageResources();
				}
			}
		}
	}

	@Override
	public void onGetClientLanguageResourcesResult(ResultState resultState) {
		Log.d(TAG, "onGetClientLanguageResourcesResult resultState: " + resultState);
		if (resultState == ResultState.SUCCESS) {
			// After a successful validation the language fetch is repeated; the flag is cleared
			// first so a later fetch takes the login path again.
			if (validatePassed) {
				validatePassed = false;
				smsMessage();
			} else {
				// A device already marked as logged in skips the welcome and validation screens
				// and logs in directly.
				if (Prefs2.getBoolean(Prefs2.PF.CMMS_LOGGED_IN)) {
					PaltelLoginHandler.getInstance().runLogin();
				} else {
					welcomeScreen();
				}
			}
		} else {
			// Language resources are needed before any screen, so failure offers a retry of the
			// same fetch or closes the application.
			PaltelErrorAndMessageHandler.ErrorButtonCallBack errorButtonCallBack = new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
				@Override
				public void onRetryClick() {
					showProgressDialog();
					PaltelLoginHandler.getInstance().runGetClientLanguageResources();
				}

				@Override
				public void onOkClick() {
					LogoutManager.closeApplication(true);
				}
			};
			handleErrors(ErrorType.CONNECTION_ERROR, errorButtonCallBack, -1);
		}
	}

	@Override
	public void onGetDomainByMDN(ResultState resultState, int errorCode) {
		Log.d(TAG, "onGetDomainByMDN resultState: " + resultState);
		if (resultState == ResultState.SUCCESS) {
			// The domain lookup only precedes validation; on success the handler validates with
			// the current method.
			PaltelLoginHandler.getInstance().runValidate(validateMethod);
		} else {
			PaltelErrorAndMessageHandler.ErrorButtonCallBack errorButtonCallBack = new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
				@Override
				public void onRetryClick() {
					showProgressDialog();
					PaltelLoginHandler.getInstance().runGetDomainByMDN();
				}

				@Override
				public void onOkClick() {
				}
			};
			handleErrors(ErrorType.VALIDATION_ERROR, errorButtonCallBack, errorCode);
		}
	}

	@Override
	public void onValidateResult(ResultState resultState, int errorCode, boolean alreadyInstalled, String message) {
		Log.d(TAG, "onValidateResult resultState: " + resultState);
		// An already-installed answer is handled before the result state, so it shows the install
		// dialog even when the state is not SUCCESS.
		if (alreadyInstalled) {
			alreadyInstealledMessage();
		} else if (resultState == ResultState.SUCCESS) {
			// Validation success goes through the language fetch again;
			// onGetClientLanguageResourcesResult sees this flag and shows the SMS message.
			validatePassed = true;
			PaltelLoginHandler.getInstance().runGetClientLanguageResources();
		} else {
			PaltelErrorAndMessageHandler.ErrorButtonCallBack errorButtonCallBack = new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
				@Override
				public void onRetryClick() {
					showProgressDialog();
					PaltelLoginHandler.getInstance().runValidate(validateMethod);
				}

				@Override
				public void onOkClick() {
				}
			};
			handleErrors(ErrorType.VALIDATION_ERROR, errorButtonCallBack, errorCode);
		}
	}

	@Override
	public void onReSendResult(ResultState resultState, int errorCode) {
		Log.d(TAG, "onReSendResult resultState: " + resultState);
		if (resultState == ResultState.SUCCESS) {
			// A resent code rebuilds the signup screen, giving a fresh empty code field.
			signupScreen();
		} else {
			PaltelErrorAndMessageHandler.ErrorButtonCallBack errorButtonCallBack = new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
				@Override
				public void onRetryClick() {
					showProgressDialog();
					PaltelLoginHandler.getInstance().runResendCode();
				}

				@Override
				public void onOkClick() {
				}
			};
			handleErrors(ErrorType.SIGNUP_ERROR, errorButtonCallBack, errorCode);
		}
	}

	@Override
	public void onDownloadVocaFiles(ResultState resultState, int errorCode) {
		// The download dialog is hidden before either branch, and a retry shows it again before
		// restarting the download.
		hideDownloadDialog();
		if (resultState == ResultState.SUCCESS) {
			startMainActivity();
		} else {
			PaltelErrorAndMessageHandler.ErrorButtonCallBack errorButtonCallBack = new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
				@Override
				public void onRetryClick() {
					showDownloadDialog(CMMSLoginActivity.this);
					PaltelLoginHandler.getInstance().runDownloadVocaFiles(iDownloadProgressListener);
				}

				@Override
				public void onOkClick() {
					LogoutManager.closeApplication(true);
				}
			};
			handleErrors(ErrorType.DOWNLOAD_VOCA_FILES_ERROR, errorButtonCallBack, errorCode);
		}
	}

	@Override
	public void onGetUserByLoginResult(ResultState resultState, int errorCode) {
		Log.d(TAG, "onGetUserByLogin resultState: " + resultState);
		if (resultState == ResultState.SUCCESS) {
			showProgressDialog();
			// The password is read from the user-and-password layout, so that screen must still be
			// showing when the user lookup result arrives.
			EditText passwordEt = (EditText) findViewById(R.id.login_user_pass_pass_et);
			PaltelLoginHandler.getInstance().runReassignDevice(passwordEt.getText().toString());
		} else {
			PaltelErrorAndMessageHandler.ErrorButtonCallBack errorButtonCallBack = new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
				@Override
				public void onRetryClick() {
					validateScreen();
				}

				@Override
				public void onOkClick() {
				}
			};
			handleErrors(ErrorType.VALIDATION_ERROR, errorButtonCallBack, errorCode);
		}
	}

	@Override
	public void onReassignDeviceResult(ResultState resultState, int errorCode) {
		Log.d(TAG, "onReassignDeviceResult resultState: " + resultState);
		if (resultState == ResultState.SUCCESS) {
			showProgressDialog();
			// Reassignment counts as logged in; the language fetch that follows then takes the
			// logged-in branch and runs login.
			Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, true);
			PaltelLoginHandler.getInstance().runGetClientLanguageResources();
		} else {
			PaltelErrorAndMessageHandler.ErrorButtonCallBack errorButtonCallBack = new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
				@Override
				public void onRetryClick() {
					validateScreen();
				}

				@Override
				public void onOkClick() {
				}
			};
			handleErrors(ErrorType.VALIDATION_ERROR, errorButtonCallBack, errorCode);
		}
	}

	@Override
	public void onSignupResult(String validateMethod, ResultState resultState, int errorCode) {
		Log.d(TAG, "onSignupResult resultState: " + resultState);
		if (resultState == ResultState.SUCCESS) {
			// Login state is saved before the push token update, so it persists even if the app
			// stops before onFinish runs.
			Prefs.setRememberMe(true);
			Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, true);
			// Login starts only after the push token update finishes, and the address book sync
			// runs on a separate thread after a five-second wait; its errors are only printed.
			FCMWrapper.getInstance().updatePushToken(new FCMWrapper.GCMCallback() {
				@Override
				public void onFinish() {
					PaltelLoginHandler.getInstance().runLogin();
					Thread getAddressBook = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(5000);
								CMMSAdderessBookRecords.getInstance().syncAddressBookRecords();
							} catch (InterruptedException e) {
								e.printStackTrace();
							} catch (JsonManagerException e) {
								e.printStackTrace();
							}
						}
					});
					getAddressBook.start();
				}
			});
		} else {
			PaltelErrorAndMessageHandler.ErrorButtonCallBack errorButtonCallBack = new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
				@Override
				public void onRetryClick() {
					showProgressDialog();
					PaltelLoginHandler.getInstance().runSignup();
				}

				@Override
				public void onOkClick() {
				}
			};
			handleErrors(ErrorType.SIGNUP_ERROR, errorButtonCallBack, errorCode);
		}
	}

	@Override
	public void onLoginResult(ResultState resultState, int errorCode) {
		Log.d(TAG, "onLoginResult resultState: " + resultState);
		hideProgressDialog();
		if (resultState == ResultState.SUCCESS) {
			// On success the API URLs are reshuffled and the file download starts;
			// onDownloadVocaFiles opens the main activity when it ends.
			Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, true);
			CmmsApi.randomizeUrls();
			showDownloadDialog(this);
			PaltelLoginHandler.getInstance().runDownloadVocaFiles(iDownloadProgressListener);
		} else if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
			SettingsExit.exitUserPasswordLoginNoActiviy();
			welcomeScreen();
		} else {
			PaltelErrorAndMessageHandler.ErrorButtonCallBack errorButtonCallBack = new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
				@Override
				public void onRetryClick() {
					welcomeScreen();
				}

				@Override
				public void onOkClick() {
					loginScreen();
				}
			};
			// Codes 5 and 13 get their own handlers with the retry and OK actions above; any other
			// code shows the login screen, and the dialog only from the second such failure on,
			// for example a first code 7 is silent and a second code 7 shows the error.
			switch (errorCode) {
			case 5:
				handleLoginError5(errorButtonCallBack);
				break;
			case 13:
				handleLoginError13(errorButtonCallBack);
				break;
			default:
				loginScreen();
				if (showLoginError) {
					handleErrors(ErrorType.LOGIN_ERROR, null, errorCode);
				} else {
					showLoginError = true;
				}
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the SMS receiver that smsMessage or the resend button may have added.
		SMSRetrieverManager.removeSmsBroadcastReceiver(this);
	}

	/**
	 * Chooses the first screen for a user who is not logged in: the welcome page, the terms, or
	 * the validation screen.
	 */
	private void welcomeScreen() {
		hideProgressDialog();
		if (PicoUtils.getStringBoolean(R.string.welcome_screen_enable)) {
			setContentView(R.layout.paltel_welcome);
			Button continueBtn = (Button) findViewById(R.id.continue_btn);
			continueBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Terms already accepted lead straight to validation; validateScreenByUserPass
					// and validateScreenGeneric set this flag.
					if (Prefs2.getBoolean(Prefs2.PF.UPC_T_AND_C)) {
						validateScreen();
					} else {
						TCScreen();
					}
				}
			});
		} else {
			// With SIM-replacement checking on, a stored SIM id decides instead of the terms flag;
			// validateScreenGeneric sets that id to null under the same flag.
			if (PicoUtils.getStringBoolean(R.string.check_sim_replaced)) {
				if (Prefs2.getSimID() != null) {
					validateScreen();
				} else {
					TCScreen();
				}
			} else if (Prefs2.getBoolean(Prefs2.PF.UPC_T_AND_C)) {
				validateScreen();
			} else {
				TCScreen();
			}
		}
	}

	/**
	 * Shows all supported regions sorted by display name, filtered as the user types; a tap stores
	 * the region code and returns to the validation screen.
	 */
	private void countrySelectionScreen() {
		inCountrySelectionScreen = true;
		setContentView(R.layout.paltel_country_selection);
		final ListView lv = (ListView) findViewById(R.id.country_selection_lv);
		// The field is assigned rather than a local, because the click listener must index
		// whichever list the latest search produced.
		list = getCountryList("");
		PaltelCountryCodeListAdapter adapter = new PaltelCountryCodeListAdapter(this, list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				countryCode = list.get(position);
				validateScreen();
			}
		});

		final EditText searchEditText = (EditText) findViewById(R.id.contact_list_search_et);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String text = searchEditText.getText().toString().toLowerCase();
				list = getCountryList(text);
				PaltelCountryCodeListAdapter adapter = new PaltelCountryCodeListAdapter(CMMSLoginActivity.this, list);
				lv.setAdapter(adapter);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}

	/**
	 * Reuses the country selection layout to list provider names, filtered as the user types; the
	 * back key returns to validation through the shared flag.
	 */
	private void cellularProviderSelectionScreen(final List<CellularProviders> list) {
		inCountrySelectionScreen = true;
		setContentView(R.layout.paltel_country_selection);
		final ListView lv = (ListView) findViewById(R.id.country_selection_lv);
		ArrayAdapter adapter = new ArrayAdapter(CMMSLoginActivity.this, android.R.layout.simple_list_item_1, getCellularProviderName("", list));
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked name is looked up in the full provider list, and its index is stored.
				// The validation screen reads the provider at this index from the full provider list.
				providerLoc = getCellularProviderName("", list).indexOf(parent.getItemAtPosition(position));
				validateScreen();
			}
		});

		final EditText searchEditText = (EditText) findViewById(R.id.contact_list_search_et);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String text = searchEditText.getText().toString().toLowerCase();
				ArrayAdapter adapter = new ArrayAdapter(CMMSLoginActivity.this, android.R.layout.simple_list_item_1, getCellularProviderName(text, list));
				lv.setAdapter(adapter);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}

	/**
	 * With an empty search all supported regions are returned; otherwise a region is kept when its
	 * lowercased display name or its dialing code contains the text, so "44" keeps GB because its
	 * code is 44.
	 */
	private List getCountryList(String search) {
		PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
		Set<String> regionCodeSet = phoneNumberUtil.getSupportedRegions();
		List<String> regionCodeList = new ArrayList<>();
		String name;
		if (search.equals("")) {
			regionCodeList.addAll(regionCodeSet);
		} else {
			for (String regionCode : regionCodeSet) {
				name = new Locale("", regionCode).getDisplayCountry().toLowerCase();
				if (name.contains(search)
					|| String.valueOf(phoneNumberUtil.getCountryCodeForRegion(regionCode)).toLowerCase().contains(search)) {
					regionCodeList.add(regionCode);
				}
			}
		}
		// Sorted by display name with String.compareTo, which orders by character codes, so case
		// and accents affect the order.
		Collections.sort(regionCodeList, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				String name1 = new Locale("", lhs).getDisplayCountry();
				String name2 = new Locale("", rhs).getDisplayCountry();
				return name1.compareTo(name2);
			}
		});
		return regionCodeList;
	}

	/**
	 * Each string in the provider array is split on "#" and the parts are passed to one
	 * CellularProviders; an empty array gives an empty list.
	 */
	private List getCellularProviderList() {
		List<CellularProviders> list = new ArrayList<>();
		String[] array = getResources().getStringArray(R.array.cellular_providers_list);
		String[] splitArray;
		CellularProviders cellularProviders;
		for (String element : array) {
			splitArray = element.split("#");
			cellularProviders = new CellularProviders(splitArray);
			list.add(cellularProviders);
		}
		return list;
	}

	/**
	 * An empty search returns every name in list order; otherwise names are matched with a
	 * case-sensitive contains, while callers pass text already lowercased.
	 */
	private List getCellularProviderName(String search, List<CellularProviders> list) {
		List<String> providerList = new ArrayList<>();
		if (search.equals("")) {
			for (CellularProviders provider : list) {
				providerList.add(provider.getName());
			}
		} else {
			for (CellularProviders provider : list) {
				if (provider.getName().contains(search)) {
					providerList.add(provider.getName());
				}
			}
		}
		return providerList;
	}

	/**
	 * Builds the terms page; cancel and the cancel listener both return to the welcome screen, and
	 * the full terms open in the embedded browser.
	 */
	private void TCScreen() {
		String tcText = getString(R.string.url_summery_tc);
		String cancel = getString(R.string.upc_login_cancel);
		String accept = getString(R.string.upc_login_accept);
		String fullText = getString(R.string.upc_login_fulltc);

		View.OnClickListener cancelOnclick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				welcomeScreen();
			}
		};

		View.OnClickListener acceptOnclick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// When the permission manager method is implemented, address book access is
				// allowed without asking; otherwise the address book dialog asks first.
				if (PermissionManager.isPermissionManagerMethodImplemented()) {
					Prefs2.setBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK, true);
					if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
						Prefs2.setBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK, false);
						CMMSAdderessBookRecords.getInstance();
						CMMSAdderessBookRecords.firstTime = false;
					}
					validateScreen();
				} else {
					AddressBookMessage();
				}
			}
		};
		View.OnClickListener fullTextOnclick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(CMMSLoginActivity.this, UPCEmbeddedBrowserActivity.class);
				intent.putExtra("Embedded-Type", UPCEmbeddedBrowserActivity.EmbeddedType.FULLTC.toString());
				startActivity(intent);
			}
		};
		BaseLoginActivity.CancleProgressDialog cancleProgressDialog = new BaseLoginActivity.CancleProgressDialog() {
			@Override
			public void onCancle() {
				welcomeScreen();
			}
		};
		// With the accept-only flag on, null labels are passed for the full-terms and cancel
		// buttons.
		fullText = PicoUtils.getStringBoolean(R.string.tc_accept_btn_only) ? null : fullText;
		cancel = PicoUtils.getStringBoolean(R.string.tc_accept_btn_only) ? null : cancel;
		startTC(null, tcText, cancel, cancelOnclick, accept, acceptOnclick, fullText, fullTextOnclick, cancleProgressDialog, true, null, false);
	}

	/**
	 * Offers to validate again by voice call; yes switches the method to "IVR", starts validation
	 * and opens the signup screen without waiting for the result.
	 */
	private void alreadyInstealledMessage() {
		hideProgressDialog();
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				validateMethod = "IVR";
				PaltelLoginHandler.getInstance().runValidate(validateMethod);
				signupScreen();
			}
		};
		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		GUIUtils.createAlertDialog(CMMSLoginActivity.this, "", getString(R.string.application_already_installde), noListener,
			getString(R.string.no), yesListener, getString(R.string.yes), android.R.drawable.ic_dialog_alert);
	}

	/**
	 * Both answers lead to the validation screen; only allow records address book permission and,
	 * in phone style, clears the first-time flag.
	 */
	private void AddressBookMessage() {
		DialogInterface.OnClickListener allowListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				Prefs2.setBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK, true);
				if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
					Prefs2.setBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK, false);
					CMMSAdderessBookRecords.getInstance();
					CMMSAdderessBookRecords.firstTime = false;
				}
				validateScreen();
			}
		};
		DialogInterface.OnClickListener denyListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				validateScreen();
			}
		};
		GUIUtils.createAlertDialog(this, getString(R.string.address_book_access), getString(R.string.address_book_access_msg), denyListener,
			getString(R.string.dont_allow), allowListener, getString(R.string.allow), android.R.drawable.ic_dialog_alert);
	}

	/**
	 * The base class picks the validation style; a value other than USER_PASS or GENERIC shows no
	 * screen.
	 */
	private void validateScreen() {
		switch (getValidationMethod()) {
		case USER_PASS:
			validateScreenByUserPass();
			break;
		case GENERIC:
			validateScreenGeneric();
			break;
		}
	}

	/**
	 * Marks the terms as accepted and collects a user name and password; only the user name is
	 * sent first, and the password is used after the user lookup succeeds.
	 */
	private void validateScreenByUserPass() {
		inCountrySelectionScreen = false;
		Prefs2.setBoolean(Prefs2.PF.UPC_T_AND_C, true);
		hideProgressDialog();
		setContentView(R.layout.paltel_login_user_pass);
		final EditText userET = (EditText) findViewById(R.id.login_user_pass_user_et);
		final EditText passET = (EditText) findViewById(R.id.login_user_pass_pass_et);
		passET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		CheckBox uniPasswordCheckBox = (CheckBox) findViewById(R.id.uni_password_cb);
		// Switches the password field between two input types as the box changes; unchecked
		// restores the type set just above.
		uniPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					passET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else {
					passET.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
		Button validateBtn = (Button) findViewById(R.id.validate_btn);
		validateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields must be non-empty; otherwise the tap does nothing and shows no
				// error.
				if (userET.getText().length() > 0 && passET.getText().length() > 0) {
					showProgressDialog();
					PaltelLoginHandler.getInstance().runGetUserByLogin(userET.getText().toString());
				}
			}
		});
	}

	/**
	 * Builds the number validation form; the visible parts depend on whether a provider list
	 * exists and on the viber client and country selection flags.
	 */
	private void validateScreenGeneric() {
		inCountrySelectionScreen = false;
		Prefs2.setBoolean(Prefs2.PF.UPC_T_AND_C, true);
		hideProgressDialog();
		setContentView(R.layout.paltel_login_validate);
		fixLayout();
		final List cellularProviderList = getCellularProviderList();
		final TextView countrySelectionTV = (TextView) findViewById(R.id.country_selection_tv);
		LinearLayout countrySelectionLayout = (LinearLayout) findViewById(R.id.country_selection_layout);
		LinearLayout cpLayout = (LinearLayout) findViewById(R.id.cell_provider_selection_layout);
		final TextView cpTV = (TextView) findViewById(R.id.provider_selection_tv);
		final EditText numEt = (EditText) findViewById(R.id.novocom_number_et);
		LinearLayout paltelLayout = (LinearLayout) findViewById(R.id.paltel_layout);
		final Button validateBtn = (Button) findViewById(R.id.validate_btn);
		final EditText landLineEt = (EditText) findViewById(R.id.paltel_number_et);
		EditText mobileEt = (EditText) findViewById(R.id.mobile_number_et);
		EditText emailEt = (EditText) findViewById(R.id.paltel_email_et);
		EditText passEt = (EditText) findViewById(R.id.mobile_pass_key_et);
		// The button stays disabled until one of the number watchers below sees text.
		validateBtn.setEnabled(false);
		validateBtn.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color1)));
		if (PicoUtils.getStringBoolean(R.string.check_sim_replaced)) {
			Prefs2.setSimID(null);
		}
		if (PicoUtils.getStringBoolean(R.string.login_viber_client)) {
			paltelLayout.setVisibility(View.GONE);
		} else {
			paltelLayout.setVisibility(View.VISIBLE);
		}
		String[] cpArray = getResources().getStringArray(R.array.cellular_providers_list);
		// Country picking is offered only when enabled and no provider list exists; with providers
		// the region comes from the chosen provider's prefix.
		if (PicoUtils.getStringBoolean(R.string.cmms_country_selection) && cpArray.length == 0) {
			countrySelectionLayout.setVisibility(View.VISIBLE);
			countrySelectionLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GUIUtils.closeKeyBoard(CMMSLoginActivity.this, countrySelectionTV);
					countrySelectionScreen();
				}
			});
		} else {
			countrySelectionLayout.setVisibility(View.GONE);
		}
		// The cursor is hidden and each tap moves the selection to the end, so typing always
		// appends after the fixed prefix.
		numEt.setCursorVisible(false);
		numEt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				numEt.setSelection(numEt.getText().length());
			}
		});
		numEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus replaces the text with the chosen provider's country prefix and
				// prefix, for example "+30" and "69" give "+3069".
				if (hasFocus) {
					numEt.setText(((CellularProviders) cellularProviderList.get(providerLoc)).getCountryPrefix()
						+((CellularProviders) cellularProviderList.get(providerLoc)).getPrefix());
				}
			}
		});
		numEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// The provider's country prefix and prefix cannot be deleted
				String defaultText = ((CellularProviders) cellularProviderList.get(providerLoc)).getCountryPrefix()
					+((CellularProviders) cellularProviderList.get(providerLoc)).getPrefix();
				// Restoring the text calls this watcher again, but then the length equals the
				// prefix length and the text is kept.
				if (s.toString().length() < defaultText.length()) {
					numEt.setText(defaultText);
					numEt.setSelection(numEt.getText().length());
				}
				boolean active = !numEt.getText().toString().equals("");
				validateBtn.setEnabled(active);
				if (active) {
					validateBtn.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color2)));
				} else {
					validateBtn.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color1)));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// The provider row shows the current provider; it opens the picker only when there are at
		// least two providers.
		if (cpArray.length != 0) {
			cpLayout.setVisibility(View.VISIBLE);
			cpTV.setText(((CellularProviders) cellularProviderList.get(providerLoc)).getName());
			numEt.setHint(((CellularProviders) cellularProviderList.get(providerLoc)).getHint());
			if (cpArray.length > 1) {
				cpLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GUIUtils.closeKeyBoard(CMMSLoginActivity.this, cpTV);
						cellularProviderSelectionScreen(cellularProviderList);
					}
				});
			}
		} else {
			cpLayout.setVisibility(View.GONE);
		}

		// The region is resolved in order: one already picked, then the SIM country if enabled,
		// then the configured default; an empty SIM answer also falls back.
		if (countryCode == null && PicoUtils.getStringBoolean(R.string.country_from_sim_enable)) {
			TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			countryCode = telMgr.getSimCountryIso();
		}
		if (countryCode == null || countryCode.equals("")) {
			countryCode = getString(R.string.cmms_country);
		}
		// Uppercased because the region lookups here take codes such as "GB"; the label then reads
		// "United Kingdom (+44)".
		countryCode = countryCode.toUpperCase();
		countrySelectionTV.setText(new Locale("", countryCode).getDisplayCountry()
			+" (+"+PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCode)+")");
		// Enables the button whenever the landline field has text; this watcher and the provider
		// number watcher both set the same button.
		landLineEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				boolean active = !landLineEt.getText().toString().equals("");
				validateBtn.setEnabled(active);
				if (active) {
					validateBtn.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color2)));
				} else {
					validateBtn.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color1)));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// Refills the fields from the stored values, which onCreate of this activity empties.
		landLineEt.setText(Prefs2.getString(Prefs2.PF.PALTEL_VALIDATE_LANDLINE));
		mobileEt.setText(Prefs2.getString(Prefs2.PF.PALTEL_VALIDATE_MOBILE));
		emailEt.setText(Prefs2.getString(Prefs2.PF.PALTEL_VALIDATE_EMAIL));
		passEt.setText(Prefs2.getString(Prefs2.PF.PALTEL_VALIDATE_PASSKEY));
		if (PicoUtils.getStringBoolean(R.string.login_viber_client)) {
			landLineEt.setNextFocusDownId(R.id.validate_btn);
		} else {
			landLineEt.setNextFocusDownId(R.id.mobile_number_et);
			mobileEt.setNextFocusDownId(R.id.paltel_email_et);
			passEt.setNextFocusDownId(R.id.validate_btn);
		}
		// Enter in the email field moves focus to the pass key field and consumes the key.
		emailEt.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						emailEt.clearFocus();
						passEt.requestFocus();
						return true;
					}
				}
				return false;
			}
		});
		validateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneNumber;
				String countryCode;
				// Without providers the number and region come from the landline field and country
				// pick; with providers every "+" is removed from the number and the region is
				// found from the provider's dialing prefix, for example "+30" gives 30 and then
				// "GR".
				final String[] cpArray = getResources().getStringArray(R.array.cellular_providers_list);
				if (cpArray.length == 0) {
					phoneNumber = landLineEt.getText().toString();
					countryCode = CMMSLoginActivity.this.countryCode;
					GUIUtils.closeKeyBoard(CMMSLoginActivity.this, countrySelectionTV);
				} else {
					phoneNumber = numEt.getText().toString().replaceAll(PLUS, "");
					countryCode = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer
						.parseInt(((CellularProviders) cellularProviderList.get(providerLoc)).getCountryPrefix().replaceAll(PLUS, "")));
					GUIUtils.closeKeyBoard(CMMSLoginActivity.this, cpTV);
				}
				// Kept in the field so the SMS message and signup title can show the number.
				CMMSLoginActivity.this.phoneNumber = phoneNumber;
				String mobile = mobileEt.getText().toString();
				String email = emailEt.getText().toString();
				String pass = passEt.getText().toString();
				String language = Locale.getDefault().getDisplayLanguage();
				// The viber client sends the number alone; it must parse as valid for the region
				// and have at least 8 characters, or a validation error shows.
				if (PicoUtils.getStringBoolean(R.string.login_viber_client)) {
					PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
					boolean valid = false;
					try {
						valid = phoneNumberUtil.isValidNumber(phoneNumberUtil.parse(phoneNumber, countryCode));
						Log.d("aaa", valid + " " + countryCode + " " + phoneNumber);
					} catch (NumberParseException ignored) {
					}
					if (!phoneNumber.equals("")) {
						if (valid && phoneNumber.length() >= 8) {
							showProgressDialog();
							final boolean getDomain = PicoUtils.getStringBoolean(R.string.get_domain_enable);
							PaltelLoginHandler.getInstance().runGetDomainByMDN(
								phoneNumber, null, null, null, countryCode, language, validateMethod, getDomain);
						} else {
							handleErrors(ErrorType.VALIDATE_FIELD_ERROR);
						}
					} else {
						handleErrors(ErrorType.EMPTY_FIELD_ERROR);
					}
				} else {
					// Otherwise all four fields are required before validation starts.
					if (!phoneNumber.equals("") && !mobile.equals("") && !email.equals("")
						&& !pass.equals("")) {
						showProgressDialog();
						PaltelLoginHandler.getInstance().runValidate(phoneNumber, mobile, email, pass, countryCode, language, validateMethod);
					} else {
						handleErrors(ErrorType.EMPTY_FIELD_ERROR);
					}
				}
			}
		});

	}

	/**
	 * Starts listening for the code SMS and tells the user a message was sent to the entered
	 * number; OK opens the signup screen.
	 */
	private void smsMessage() {
		SMSRetrieverManager.addSmsBroadcastReceiver(this);
		hideProgressDialog();
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				signupScreen();
			}
		};
		final String title = getString(R.string.paltel_sms_message_title);
		final String message = setNumberTag(getString(R.string.paltel_sms_message));
		Log.d(TAG, "Start Layout: smsMessage");
		GUIUtils.createAlertDialog(this, title, message, okListener, getString(R.string.ok_button), null, null, android.R.drawable.ic_dialog_alert);
	}

	/**
	 * Records that the signup screen is open, which the back key checks, and asks for the received
	 * code.
	 */
	private void signupScreen() {
		Prefs2.setBoolean(Prefs2.PF.PALTEL_SIGNUP_SCREEN, true);
		hideProgressDialog();
		setContentView(R.layout.paltel_login_signup);
		fixLayout();
		final Button signup = (Button) findViewById(R.id.signup_btn);
		signup.setEnabled(false);
		signup.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color1)));
		TextView signupTV = (TextView) findViewById(R.id.signup_title_tv);
		signupTV.setText(setNumberTag(signupTV.getText().toString()));
		final EditText codeEt = (EditText) findViewById(R.id.signup_et);
		codeEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				boolean active = !codeEt.getText().toString().equals("");
				signup.setEnabled(active);
				if (active) {
					signup.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color2)));
				} else {
					signup.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color1)));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});
		signup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signupAction(codeEt);
			}
		});
		// When the SMS retriever fills the code field, signup starts without a button tap.
		SMSRetrieverManager.setLayout(codeEt, new SMSRetrieverManager.SMSRetrieverManagerCallBack() {
			@Override
			public void onSMS(EditText editText) {
				signupAction(editText);
			}
		});
		final Button resend = (Button) findViewById(R.id.resend_code);
		resend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgressDialog();
				// Resending registers the receiver and callback again, because signupAction
				// removes the receiver after a code is used.
				SMSRetrieverManager.addSmsBroadcastReceiver(CMMSLoginActivity.this);
				SMSRetrieverManager.setLayout(codeEt, new SMSRetrieverManager.SMSRetrieverManagerCallBack() {
					@Override
					public void onSMS(EditText editText) {
						signupAction(editText);
					}
				});
				PaltelLoginHandler.getInstance().runResendCode();
			}
		});
		// Returning false leaves the touch unconsumed, so the click listener still runs; the
		// colour only tracks whether the finger is moving.
		resend.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					resend.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color2)));
				} else {
					resend.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color1)));
				}
				return false;
			}
		});
	}

	/**
	 * Used by both the button and the SMS callback; an empty code shows an error and keeps the
	 * receiver, otherwise the receiver is removed, the keyboard hidden and signup sent.
	 */
	private void signupAction(EditText editText) {
		String code = editText.getText().toString();
		if (!code.equals("")) {
			SMSRetrieverManager.removeSmsBroadcastReceiver(CMMSLoginActivity.this);
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			showProgressDialog();
			PaltelLoginHandler.getInstance().runSignup(code);
		} else {
			handleErrors(ErrorType.EMPTY_FIELD_ERROR);
		}
	}

	/**
	 * Shown after a login failure; its button only repeats the login request.
	 */
	private void loginScreen() {
		hideProgressDialog();
		setContentView(R.layout.paltel_login);
		Button login = (Button) findViewById(R.id.login_btn);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgressDialog();
				PaltelLoginHandler.getInstance().runLogin();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back from a list returns to validation; a logged-in user ends the process; from the
		// signup screen the receiver is removed, the flag cleared and validation shown again.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (inCountrySelectionScreen) {
				validateScreen();
				return true;
			} else if (Prefs2.getBoolean(Prefs2.PF.CMMS_LOGGED_IN)) {
				NotificationUtils.getInstance().removeRegisterState();
				android.os.Process.killProcess(android.os.Process.myPid());
			} else if (Prefs2.getBoolean(Prefs2.PF.PALTEL_SIGNUP_SCREEN)) {
				SMSRetrieverManager.removeSmsBroadcastReceiver(CMMSLoginActivity.this);
				Prefs2.setBoolean(Prefs2.PF.PALTEL_SIGNUP_SCREEN, false);
				validateScreen();
				return true;
			}
		}
		// Reached for every other key and back case, so the register state is also removed before
		// the default handling.
		NotificationUtils.getInstance().removeRegisterState();
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Replaces every occurrence of the placeholder with phoneNumber, which is set by the generic
	 * validate button, so this runs after that tap.
	 */
	private String setNumberTag(String text) {
		return text.replace(NUMBER_TAG, phoneNumber);
	}
}
