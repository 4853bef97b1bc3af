/*
 * Runs a phone-number signup and login flow against CmmsApi. Each public run method records a
 * LoginPhase and starts one AsyncTask. The task calls the server in doInBackground, then reports
 * SUCCESS or FAILURE, plus any server error code, to the registered SBBLoginGuiListener in
 * onPostExecute. The singleton's fields carry state between calls: runValidate stores the numbers,
 * passkey, country, language and method that the validate and resend tasks read later, and
 * runSignup stores the code that SignupTask sends. So a full runValidate must come before
 * runResendCode or the one-argument runValidate. A listener must also be set before a task
 * finishes, or its result is only logged.
 */
package com.oblezo.android.pico.login.sbb;

import android.os.AsyncTask;

import com.ixlator.android.cmmsclient.api.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiPhoneValidationResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiSignupResponse;
import com.ixlator.android.cmmsclient.api.LanguageResourceFailureReason;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.DomainLanguagesResponse;
import com.ixlator.android.cmmsclient.data.DomainListObject;
import com.ixlator.android.cmmsclient.data.DomainListResponse;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.engine.xmpp.contentProvider.DBTables;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.genericlogin.LoginGuiListener;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CMMSClrwParser;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.LanguageManager;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.CombinedLoginResultWrapper;

import java.util.List;

public class SBBLoginHandler
{
    private static final String TAG = "SBBLoginHandler";
    /**
     * Key looked up in the validation response attributes; its value is passed to onValidateResult
     * as validationType.
     */
    private static final String VALIDATION_TYPE = "com.ixlator.cmms.application.validation.type";

    /**
     * Created lazily by getInstance. That method is synchronized, so two threads asking at once
     * still get the same single object.
     */
    private static SBBLoginHandler instance = null;

    /**
     * Read from preferences only once, when the singleton is constructed.
     */
    private String userName = Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME);
    /**
     * Holds a single listener, so each call to setLoginGuiListener replaces the previous one.
     * While it is null, tasks still run and log but deliver nothing.
     */
    private SBBLoginGuiListener loginGuiListener;

    public static synchronized SBBLoginHandler getInstance()
    {
        if (instance == null)
            instance = new SBBLoginHandler();
        return instance;
    }
    
    public enum LoginPhase
    {
        RETRIEVE_DOMAINS,
        RETRIEVE_STRINGS,
        VALIDATE,
        RESEND,
		SIGNUP,
		LOGIN, 
    	UPDATE_PUSH_TOKEN,
    	CHECK_ADDRESS_BOOK_RECORDS,
        RETRIEVE_LANGUAGES
    }
    
    /**
     * Set by each run method before its task starts; runResendCode leaves it unchanged.
     */
    private LoginPhase lastLoginPhase;
    
    /**
     * These fields hold the inputs of the most recent runValidate and runSignup calls. The tasks
     * read them from the background thread rather than taking arguments.
     */
    private String sbbNumber;
    private String mobileNumber;
    private String country;
    private String language;
    private String validateMethod;
    private String pushToken;
    private String passKey;
    private String validationCode;
    private int inStatus;
    
    /**
     * Read once from a string resource at construction, and passed to both the validate and the
     * resend server calls.
     */
    private boolean PASSIVE_VALIDATION = PicoUtils.getStringBoolean(R.string.passive_validation);

    private SBBLoginHandler()
    {

    }

    public void setLoginGuiListener(SBBLoginGuiListener loginGuiListener)
    {
        this.loginGuiListener = loginGuiListener;
    }

    public void runGetDomains()
    {
    	lastLoginPhase = LoginPhase.RETRIEVE_STRINGS;
    	Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new RetrieveDomainsTask().execute();
    }
    
    public void runRetrieveClientLanauges()
    {
    	lastLoginPhase = LoginPhase.RETRIEVE_LANGUAGES;
    	Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new RetrieveLanguagesTask().execute();
    }

    public void runGetClientLanguageResources()
    {
        lastLoginPhase = LoginPhase.RETRIEVE_STRINGS;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new RetrieveStringsTask().execute();
    }
    
    /**
     * Repeats the last full validation with only the method changed. If no full runValidate has
     * run yet, the numbers, passkey, country and language are still null.
     */
    public void runValidate(String validateMethod)
    {
    	this.runValidate(sbbNumber, mobileNumber, passKey, country, language, validateMethod);
    }
    
    /**
     * The fields must be assigned before the task starts, because ValidateTask reads the fields
     * rather than these arguments. The inputs, plus the current UPC_DOMAIN, are also persisted to
     * Prefs2.
     */
    public void runValidate(String sbbNumberStr, String mobileNumberStr, String passKeyStr, String countryStr, String languageStr, String validateMethodStr)
    {
    	lastLoginPhase = LoginPhase.VALIDATE;
    	Log.d(TAG, "LoginPhase: " + lastLoginPhase);
    	sbbNumber = sbbNumberStr;
    	mobileNumber = mobileNumberStr;
    	passKey = passKeyStr;
    	country = countryStr;
    	language = languageStr;
		validateMethod = validateMethodStr;
		
		Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_LANDLINE, sbbNumber);
		Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_MOBILE, mobileNumber);
		Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_DOMAIN, Prefs2.getString(Prefs2.PF.UPC_DOMAIN));
		Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_PASSKEY, passKey);
		
        new ValidateTask().execute();
    }

    /**
     * Reuses the stored validation inputs but always asks for the "IVR" method; lastLoginPhase is
     * not changed.
     */
    public void runResendCode()
    {
        new ResendCodeTask().execute();
    }
    
    /**
     * Sends the code stored by the previous runSignup(String) call again.
     */
    public void runSignup()
    {
    	this.runSignup(validationCode);
    }

    public void runSignup(String validationCodeStr)
    {
    	lastLoginPhase = LoginPhase.SIGNUP;
    	Log.d(TAG, "LoginPhase: " + lastLoginPhase);
    	validationCode = validationCodeStr;
        new SignupTask().execute();
    }

    public void runLogin()
    {
    	lastLoginPhase = LoginPhase.LOGIN;
    	Log.d(TAG, "LoginPhase: " + lastLoginPhase);
    	new LoginTask().execute();
    }

    /**
     * Performs the final login and, when the response parses, installs the result as the current
     * login in LoginManager.
     */
    private class LoginTask extends AsyncTask<Void, Void, Void> 
    {
    	/**
    	 * Stays -1 unless CmmsApi.login throws a JsonManagerException.
    	 */
    	private int errorCode = -1;
    	private int httpCode; 
    	
    	private CmmsApiLoginResponse calr;

		@Override
		protected Void doInBackground(Void... voids) 
		{
			try 
			{
				// If this throws, calr stays null and onPostExecute reports FAILURE.
				calr = CmmsApi.login();
			}
			catch (JsonManagerException e) 
			{
				errorCode = e.getErrorCode();
				httpCode = e.getHttpCode();
				Log.e(TAG, "LoginTask", e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			
	        LoginGuiListener.ResultState resultState;
	        
			if (calr == null)
			{
				resultState = LoginGuiListener.ResultState.FAILURE;
			} 
			else 
			{
				// The parse result may be null. SUCCESS is still reported in that case, and
				// LoginManager.setClrw receives null.
				CombinedLoginResultWrapper clrw = CMMSClrwParser.parse(calr);
				
		        // Set for every non-null response, before the parse result is checked.
		        Prefs.setSPUuid("3");
		        
		        // The offline cache and the UPC_LOGIN method are only set when parsing produced a
		        // result.
		        if (clrw != null)
		        {
        			(new OfflineMode(null)).saveClrw(clrw);
		        	LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
		        }
		        LoginManager.setClrw(clrw);
		        // Records the login time in milliseconds since the epoch.
		        Prefs2.setLong(Prefs2.PF.PEERLESS_LAST_TIME_LOGIN, System.currentTimeMillis());

	            resultState = LoginGuiListener.ResultState.SUCCESS;
			}
			
            Log.d(TAG, "LoginTask: " + resultState);
            
            if (loginGuiListener != null)
            {
            	loginGuiListener.onLoginResult(resultState, errorCode);
            }
		}
    }
    
    
    /**
     * Submits the validation code and, on success, resets local data for the newly registered
     * number.
     */
    private class SignupTask extends AsyncTask<Void, Void, Void>
    {
    	private CmmsApiSignupResponse casr; 
    	private int errorCode = -1;

		@Override
		protected Void doInBackground(Void... voids)
		{
			try
			{
	            // Set before the server call, so the flag is raised even if signup then fails.
	            Prefs2.setBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK, true);
				casr = CmmsApi.signup(validationCode);
			}
			catch (JsonManagerException e)
			{
				errorCode = e.getErrorCode();
				Log.e(TAG, "SignupTask", e);
			}
			catch (Throwable t)
			{
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
	        LoginGuiListener.ResultState resultState;
	        String cellPhoneNumber = null;
	        
			if (casr == null) 
			{
				resultState = LoginGuiListener.ResultState.FAILURE;
			}
			else
			{
                // Runs only on success: it clears the database tables, marks a first sync, and
                // removes the stored FCM push token.
                DBTables.getInstance().clear();

				Prefs2.setBoolean(Prefs2.PF.FIRST_SYNC_FLAG, true);
				Prefs2.setBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK, true);
				Prefs2.setString(Prefs2.PF.FCM_PUSH_TOKEN, null);

                Log.d(TAG, "casr.getPhoneNumber(): " + casr.getPhoneNumber());
	            // Passed to onSignupResult; it stays null on failure.
	            cellPhoneNumber = casr.getPhoneNumber();
	            resultState = LoginGuiListener.ResultState.SUCCESS;
			}
            
            Log.d(TAG, "SignupTask: " + resultState);
            
            if (loginGuiListener != null)
                loginGuiListener.onSignupResult(cellPhoneNumber, resultState, errorCode);
		}
    }

    /**
     * Asks the server to send the validation code again, using the inputs stored by runValidate.
     */
    private class ResendCodeTask extends AsyncTask<Void, Void, Void>
    {
    	private CmmsApiPhoneValidationResponse capvr;
    	private int errorCode = -1;
    	
		@Override
		protected Void doInBackground(Void... voids) 
		{
			try 
			{
				// Same call as ValidateTask except the method is fixed to "IVR".
				capvr = CmmsApi.validateMobileNumberSBB(sbbNumber, mobileNumber, country, language, PASSIVE_VALIDATION, "IVR", passKey);
			}
			catch (JsonManagerException e)
			{
				errorCode = e.getErrorCode();
				Log.e(TAG, "ResendCodeTask", e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);

	        LoginGuiListener.ResultState resultState;
			if (capvr == null) 
			{
				resultState = LoginGuiListener.ResultState.FAILURE;
			}
			else
			{
	            resultState = LoginGuiListener.ResultState.SUCCESS;
			}
            
            Log.d(TAG, "ResendCodeTask: " + resultState);
            
            if (loginGuiListener != null)
            {
            	loginGuiListener.onReSendResult(resultState, errorCode);
            }
		}
    }

    /**
     * Sends the stored numbers and method to the server and reports whether validation was
     * accepted.
     */
    private class ValidateTask extends AsyncTask<Void, Void, Void>
    {
    	private CmmsApiPhoneValidationResponse capvr; 
    	private int errorCode = -1;

		@Override
		protected Void doInBackground(Void... voids) 
		{
			try 
			{
				capvr = CmmsApi.validateMobileNumberSBB(sbbNumber, mobileNumber, country, language, PASSIVE_VALIDATION, validateMethod, passKey);
			}
			catch (JsonManagerException e)
			{
				errorCode = e.getErrorCode();
				Log.e(TAG, "ValidateTask", e);
			}
			catch (Throwable t)
			{
			    Log.e(TAG, "ValidateTask Throwable", t);
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
		    LoginGuiListener.ResultState resultState;
		    boolean isAlreadyInstalled = false;
		    String validationType = null;

			if (capvr == null) 
			{
			    resultState = LoginGuiListener.ResultState.FAILURE;
			}
			else
			{
				// Read only from a non-null response; the failure branch keeps the defaults false
				// and null.
				isAlreadyInstalled = capvr.isAlreadyInstalled();
				validationType = capvr.getAttributes().get(VALIDATION_TYPE);
	            resultState = LoginGuiListener.ResultState.SUCCESS;
			}
			
            Log.d(TAG, "ValidateTask: " + resultState);
            
            if (loginGuiListener != null)
            loginGuiListener.onValidateResult(resultState, errorCode, isAlreadyInstalled, validationType);
		}
    }
    
    /**
     * Downloads the client's string resources for the current domain and language, and parses them
     * when the server sends a new file.
     */
    private class RetrieveStringsTask extends AsyncTask<Void, Void, Void>
    {
    	private ClientLanguageResourceResultWrapper clrrw; 
    	private int errorCode = -1;

		@Override
		protected Void doInBackground(Void... voids)
		{
			String domainName = Prefs2.getString(Prefs2.PF.UPC_DOMAIN);

            // Falls back to the default_domain_name resource when no UPC_DOMAIN preference is
            // stored.
            domainName = domainName == null ? AndroidAdapter.getContext().getString(R.string.default_domain_name) : domainName;
			// Sends the current language ID and resource version. No exception is caught around
			// this call.
			clrrw = CmmsApi.getClientLanguageResource(domainName, ResourceManager.getInstance().getLanguageID(), "Android", String.valueOf(ResourceManager.getInstance().getVersion()), XmlParser.xmlfileName, true);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
	        LoginGuiListener.ResultState resultState;
			
			// A missing wrapper, or one whose operation result is false, counts as FAILURE.
			if (clrrw == null || clrrw.isOperationResult() == false) 
			{
				resultState = LoginGuiListener.ResultState.FAILURE;
			}
			else
			{
				if (clrrw != null)
				{
					// The downloaded file is parsed only when the failure reason is NONE. Any
					// other reason still reports SUCCESS, but nothing is parsed.
					if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE)
					{
						XmlParser xmlParser = new XmlParser();
						Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode() + " version: " + clrrw.getLanguageVerion());
						xmlParser.parse(clrrw.getLanguageCode());
					}
				}
				
	            resultState = LoginGuiListener.ResultState.SUCCESS;

			}
            Log.d(TAG, "ClientLanguageResourceResultWrapper: " + resultState);
            
            if (loginGuiListener != null)
            loginGuiListener.onGetClientLanguageResourcesResult(resultState);
		}
    }
    
    /**
     * Fetches the languages offered for the current domain and saves them through LanguageManager.
     */
    private class RetrieveLanguagesTask extends AsyncTask<Void, Void, Void> 
    {
    	private DomainLanguagesResponse dlr;

		@Override
		protected Void doInBackground(Void... voids)
		{
			String domain = Prefs2.getString(Prefs2.PF.UPC_DOMAIN);

            domain = domain == null ? AndroidAdapter.getContext().getString(R.string.default_domain_name) : domain;


            try
			{
				// The platform name is sent in lower case, as "android".
				dlr = CmmsApi.getDomainLanguages(domain, "Android".toLowerCase());
			}
			catch (JsonManagerException e)
			{
				Log.d(TAG, "oops: " + e.getMessage());
				return null;
			}
            
            Log.d(TAG, "success");
            return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
	        LoginGuiListener.ResultState resultState;
			
			// Both the response and its language list must be non-null before the entities are
			// saved and SUCCESS is reported.
			if (dlr != null && dlr.getDomainLanguages() != null)
			{
			    Log.d(TAG, "dlr is not empty ");
				LanguageManager.getInstance().saveDomainLanguagesEntity(dlr.getDomainLanguageEntities());
	            resultState = LoginGuiListener.ResultState.SUCCESS;
			}
			else
			{
			    Log.d(TAG, "dlr = null ");
	            resultState = LoginGuiListener.ResultState.FAILURE;
			}
            Log.d(TAG, "ClientLanguageResourceResultWrapper: " + resultState);
            
            if (loginGuiListener != null)
            loginGuiListener.onRetrieveClientLanguagesResult(resultState);
		}
    }

    /**
     * Fetches the list of available domains for the domain picker.
     */
    private class RetrieveDomainsTask extends AsyncTask<Void, Void, Void> 
    {
    	private DomainListResponse dlr; 
    	private int errorCode = -1;

		@Override
		protected Void doInBackground(Void... voids) 
		{
			try 
			{
				dlr = CmmsApi.getDomainList();
			}
			catch (Exception e)
			{
			    Log.e(TAG, "getDomainList error: " + e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
	        LoginGuiListener.ResultState resultState;
	        List<DomainListObject> dlo = null;
			
			if (dlr == null) 
			{
				resultState = LoginGuiListener.ResultState.FAILURE;
			} 
			else
			{
	            resultState = LoginGuiListener.ResultState.SUCCESS;
	            // Passed to onGetDomainList; it stays null on failure.
	            dlo = dlr.getDomainListObjects();

			}
            Log.d(TAG, "RetrieveDomainsTask: " + resultState);
            if (loginGuiListener != null)
            loginGuiListener.onGetDomainList(resultState, dlo);
		}
    }
}
