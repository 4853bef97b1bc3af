/*
 * Screen for viewing and editing the SIP account. It fills five fields from the stored SipParams,
 * strips line breaks as text is typed, and locks or hides each field according to its visibility
 * rule. The send button applies the entries through setSipLogin, which works out the transport,
 * auth name, proxy host and port, then updates the account, reinitialises the network, logs in,
 * saves the values and closes. If every editable field is empty, the button instead offers to
 * delete the local account, which logs out and kills the process. A launch with the StartSip extra
 * applies the stored values straight away.
 */
package com.oblezo.android.pico;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS;

public class AccountActivity extends BaseToolbarActivity  {

	private static final String TAG = "Account";

	EditText userName_textview,
			 authorizationName_textview,
			 userPass_textview,
			 proxyAddress_textview,
			 domain_textview;

	/**
	 * Loaded in onCreate and reloaded in setSipLogin; the field values and visibility rules are
	 * read from it.
	 */
	private SipParams sipParams;

	/**
	 * Substrings removed from a field's text after each edit.
	 */
	private String[] carriageReturnList = new String[] { "\\r", "\n" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account);

		sipParams = LoginManager.getSipParams();

		LinearLayout userNameLayout = (LinearLayout) findViewById(R.id.LinearLayout_userName);

		userName_textview = (EditText) findViewById(R.id.settingsUserNameET);

		// Stored values are trimmed before display, and these trimmed values are what a StartSip
		// launch applies.
		String userName = sipParams.getSipUserName().trim(); // the username of the user
		userName_textview.setText(userName);

		LinearLayout autoNameLayout = (LinearLayout) findViewById(R.id.LinearLayout_autoName);

		authorizationName_textview = (EditText) findViewById(R.id.settingsAutoNameET);

		String autoName = sipParams.getSipUserId().trim();
		authorizationName_textview.setText(autoName);

		LinearLayout userPassLayout = (LinearLayout) findViewById(R.id.LinearLayout_userPass);

		userPass_textview = (EditText) findViewById(R.id.settingsUserPassET);

		String userPass = sipParams.getSipUserPassword().trim();
		userPass_textview.setText(userPass);

		LinearLayout domainLayout = (LinearLayout) findViewById(R.id.LinearLayout_domain);

		domain_textview = (EditText) findViewById(R.id.settingsDomainET);

		String domain = sipParams.getSipProxyDomain().trim();
		domain_textview.setText(domain);

		LinearLayout proxyAddressLayout = (LinearLayout) findViewById(R.id.LinearLayout_proxyAdd);

		proxyAddress_textview = (EditText) findViewById(R.id.settingsProxyAddresET);

		String proxyAddress = sipParams.getSipProxyIp().trim();
		int proxyPort = sipParams.getSipProxyPort();
		// Port 0 or -1 (unset) and 5060 are not appended; for example port 5070 shows as "host:5070".
		if((proxyPort > 0) && (proxyPort != 5060)){// an unset or standard port is not shown
			proxyAddress = proxyAddress + ":" + proxyPort;
		}
		proxyAddress_textview.setText(proxyAddress);

		TextWatcher textChecker = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Each listed substring is removed in turn. s.replace rewrites the whole Editable,
				// which fires this watcher again; that nested pass finds nothing left to strip, so
				// it stops. For example, pasted "ab\ncd" ends as "abcd".
				for(String carriageReturn : carriageReturnList) {
					String changedValue = s.toString();
					if (changedValue.contains(carriageReturn)) {
						changedValue = changedValue.replace(carriageReturn, "");
						s.replace(0, s.toString().length(), changedValue);
					}
				}
			}
		};

		// One watcher instance serves all five fields, since it keeps no state of its own.
		userName_textview.addTextChangedListener(textChecker);
		authorizationName_textview.addTextChangedListener(textChecker);
		userPass_textview.addTextChangedListener(textChecker);
		domain_textview.addTextChangedListener(textChecker);
		proxyAddress_textview.addTextChangedListener(textChecker);


		// Runs after the text is set, so hidden and read-only fields still hold the stored value
		// that setSipLogin may apply.
		setReadWritePermission(sipParams.getSipUserNameVisibility(), userName_textview, userNameLayout);
		setReadWritePermission(sipParams.getSipUserIdVisibility(), authorizationName_textview, autoNameLayout);
		setReadWritePermission(sipParams.getSipUserPasswordVisibility(), userPass_textview, userPassLayout);
		setReadWritePermission(sipParams.getSipProxyDomainVisibility(), domain_textview, domainLayout);
		setReadWritePermission(sipParams.getSipProxyIpVisibility(), proxyAddress_textview, proxyAddressLayout);

		Button button = (Button) findViewById(R.id.settingsSendSip);
		// The button is hidden unless some field is READ_WRITE, but stand-alone mode shows it
		// regardless.
		if(!PicoUtils.checkAtLeastOneVisibilityIs(DistributionUserCOS.FieldVisibilityStatus.READ_WRITE)){
			button.setVisibility(Button.INVISIBLE);
		}else {		//We have at least one field open for change
			button.setVisibility(Button.VISIBLE);
		}
		if(PicoUtils.isStandAlone()){
			button.setVisibility(Button.VISIBLE);
		}
		// Applies the stored values without waiting for a tap; on success setSipLogin also closes
		// the screen.
		if(getIntent().getBooleanExtra("StartSip", false)) {
			setSipLogin(userName, autoName, userPass, domain, proxyAddress);
		}

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//If no field is editable
				//Or only a part of the fields is editable but all editable are empty
				//We activate the Logout functionality

				String userName = userName_textview.getText().toString();
				String authorizationName = authorizationName_textview.getText().toString();
				String userPass = userPass_textview.getText().toString();
				String domain = domain_textview.getText().toString();
				String proxyAddress = proxyAddress_textview.getText().toString();

				// The all-empty check comes first, so an empty user name with no editable field
				// leads to the delete prompt, not the error toast.
				if(isAllSipConfigurationEmpty()) {
					displayDeleteAccountPopUp();
				}else if(userName.equals("")||(userPass.equals(""))) {
					GUIUtils.createToast(AccountActivity.this, getString(R.string.sip_change_error));
				}else {
					setSipLogin(userName, authorizationName, userPass, domain, proxyAddress);
				}
			}
		});

	}

	/**
	 * Sets the SIP setting from the GUI
	 */
	private void setSipLogin(String userName, String autoName, String userPass, String domain, String proxyAddress) {
	
		TransportType transport = null;
		
		// Reloaded so that the transport and visibility rules read below are the current stored
		// ones.
		sipParams = LoginManager.getSipParams();
		// Without clrw, the stored transport name is used, with UDP when it is blank. valueOf
		// throws IllegalArgumentException for a name that is not in TransportType, and nothing
		// here catches it.
		if(LoginManager.clrw == null ) { 
			//Use default transport (UDP)
			if((sipParams.getSipProxyTransport() == null) || (sipParams.getSipProxyTransport().equals(""))){
				transport = TransportType.valueOf("UDP");
			}else {
				transport = TransportType.valueOf(sipParams.getSipProxyTransport());
			}
		}else {
			transport = LoginManager.clrw.getAcc().getSc().getSst();
		}
		userName = userName.trim();
		if(autoName == null || autoName.equals("") || (PicoUtils.isStandAlone() && (sipParams.getSipUserIdVisibility() != DistributionUserCOS.FieldVisibilityStatus.READ_WRITE)) ) {
			// fall back to the user name when no auth. name is supplied or it can't be edited in stand-alone mode
			autoName = userName.trim();
		}
		autoName = autoName.trim();
		
		String displayName = sipParams.getSipDisplayName().trim(); 
		userPass = userPass.trim();
		domain = domain.trim();
		
		String sipProxyIp;
		int sipProxyPort;

		try{

			Log.e(TAG, "proxy: " + proxyAddress);
			// If parsing fails, the stored host and port are kept. With no port, -1 marks it
			// unset, and onCreate then leaves the port out of the displayed address.
			SipURL proxy = new SipURL(proxyAddress.trim());

			sipProxyIp = proxy.getHost();

			Log.e(TAG, "proxyHost: " + sipProxyIp);

			if (proxy.hasPort()) {
				Log.e(TAG, "proxyPort: " + proxy.getPort());
				sipProxyPort = proxy.getPort();
			}
			else {
				sipProxyPort = -1;
			}

		}
		catch (SipException ex) {
			Log.w(TAG, "Invalid proxy input " + proxyAddress);
			sipProxyIp = sipParams.getSipProxyIp();
			sipProxyPort = sipParams.getSipProxyPort();
		}

		Transport autoTransport = PicoUtils.getTransportType(transport);
		
		try {
			if(sipProxyIp.equals(""))
				sipProxyIp = "0.0.0.0";
			
			if(sipProxyIp.startsWith("/")){
				sipProxyIp = sipProxyIp.substring(1);
			}
			
			MVPhoneCommands.updateAccount(userName, autoName, userPass, displayName, domain, autoTransport, sipProxyIp, sipProxyPort);
		}
		catch (Exception e) {
			// On any failure, nothing is saved and the screen stays open.
			GUIUtils.createToast(this, getString(R.string.sip_change_error));
			Log.e(TAG, "update account error", e);
			return;
		}
		
		PhApp.reinitNetwork(AndroidAdapter.getContext().getApplicationContext());
		MVPhoneCommands.login();
		
		// Saved only after the update and login calls return. The port may be -1, and the
		// transport is stored in its Transport string form.
		sipParams.setSipUserName(userName); 	// the username of the user
		sipParams.setSipUserId(autoName);		// the prefered authetication ID of the user
		sipParams.setSipUserPassword(userPass);
		sipParams.setSipDisplayName(displayName);
		
		sipParams.setSipProxyDomain(domain);
		sipParams.setSipProxyTransport(autoTransport.toString());
		sipParams.setSipProxyIp(sipProxyIp);
		sipParams.setSipProxyPort(sipProxyPort);
		sipParams.updateSharedPreferences();
		finish();
	}

	/**
	 * Returns true if all the editable SIP fields are empty.
	 */
	private boolean isAllSipConfigurationEmpty(){
		// Returns false at the first field that is READ_WRITE and not blank; fields that are not
		// READ_WRITE count as empty.
		if(!isSipConfigurationEmpty(sipParams.getSipUserNameVisibility(), userName_textview)){
			return false;
		}
		if(!isSipConfigurationEmpty(sipParams.getSipUserIdVisibility(),authorizationName_textview)){
			return false;
		}
		if(!isSipConfigurationEmpty(sipParams.getSipUserPasswordVisibility(),userPass_textview)){
			return false;
		}
		if(!isSipConfigurationEmpty(sipParams.getSipProxyDomainVisibility(),domain_textview)){
			return false;
		}
		if(!isSipConfigurationEmpty(sipParams.getSipProxyIpVisibility(),proxyAddress_textview)){
			return false;
		}
		
		return true;
	}

	/**
	 * if the field rule is not read write, or the correspondant EditText value is empty, isSipConfigurationEmpty = true.
	 * otherwise, false.
	 * 
	 */
	private boolean isSipConfigurationEmpty(DistributionUserCOS.FieldVisibilityStatus visiblity, EditText editText) {
		return (visiblity != DistributionUserCOS.FieldVisibilityStatus.READ_WRITE) || (editText.getText().toString().trim().equals(""));
	}

	/**
	 * Set EditText permission according to SIP account visibility (READ_ONLY_HIDDEN, READ_ONLY, READ_WRITE).
	 * 
	 */
	private void setReadWritePermission(DistributionUserCOS.FieldVisibilityStatus permissionState, EditText editText, LinearLayout linearLayout) {
		// A status that matches none of the three branches leaves the views as the layout defined
		// them.
		if (permissionState == DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN) {
			linearLayout.setVisibility(View.GONE);
			editText.setEnabled(false);
			editText.setFocusable(false);
		}
		else if (permissionState == DistributionUserCOS.FieldVisibilityStatus.READ_WRITE) {
			linearLayout.setVisibility(View.VISIBLE);
			editText.setEnabled(true);
			editText.setFocusable(true);
		}
		else if (permissionState == DistributionUserCOS.FieldVisibilityStatus.READ_ONLY) {
			linearLayout.setVisibility(View.VISIBLE);
			editText.setEnabled(false);
			editText.setFocusable(false);
		}

	}

	/**
	 * Display a Pop-Up window indicating the user that all the SIP fields which can be edited are empty,
	 * and allow the user to delete his sip account.
	 */
	private void displayDeleteAccountPopUp() {
		final DialogInterface.OnClickListener deleteAction = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Logs out, waits a second, clears the saved settings and kills the process, so
				// the next launch starts with no account; an interrupt only shortens the wait.
				MVPhoneCommands.logout();
				try{
					
					Thread.sleep(1000);
				}catch(InterruptedException interruptedException){
					
				}
				sipParams.deleteLocalSipSettings();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		};

		final DialogInterface.OnClickListener cancelAction = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//  --nothing to do--
			}
		};

		// The dialog has no title, and cancelling just closes it.
		PicoUtils.createAlertDialog(this, null, getString(R.string.delete_local_sip_account), deleteAction, cancelAction);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen, and the key still goes on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			finish();

		return super.onKeyDown(keyCode, event);
	}

}
