package com.oblezo.ws.manager.v5;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams;
import com.oblezo.ws.manager.DeviceIdGenerator;
import com.oblezo.ws.manager.DistributionServerUtils;
import com.oblezo.ws.manager.WsException;
import com.rest.android.cmsclient.api.V7.CmsRestIntegrationInterfaceV7;
import com.rest.android.cmsclient.data.HttpManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Builds the device request parameters and the client token. setContext must be called before
 * initParams or any preference method, since they all read the context.
 */
public abstract class V5Base extends HttpManager implements CmsRestIntegrationInterfaceV7 {

    private final static String TAG = "V5Base";
    private static final String PREF_UUID = "CmsClientUuid";
    private static final String PREF_CMSCLIENT = "CmsClient";
    private static final String PREF_FA = "CmsClientFa";

    public static final int UUID = 0;
    public static final int IMSI = 1;
    public static final int IMEI = 2;
    public static final int OS_IDENTIFIER = 3;

    /**
     * Chooses which identifier feeds the client token; values outside UUID..OS_IDENTIFIER fall
     * back to the unique user identifier.
     */
    protected int af = UUID;

    private MobileDeviceRequestParams params;
    // This is necessary for storing the preference with the UUID
    private Context context;

    protected String uniqueUserIdentifier = "unknown";

    /**
     * Client variable used as indication of the login method used when the client token is calculated.
     * Values can be any of the following constants: {@link V5Base#UUID}, {@link V5Base#IMSI}, {@link V5Base#IMEI} or
     * {@link V5Base#OS_IDENTIFIER}.
     * The value is set when the authorization token for the client is calculated based on the value of the
     * {@link V5Base#af}.
     */
    protected int loginMethod = UUID;

    /**
     * Flag indicating that the login type needs to be overridden. This is the case when the device identifiers
     * cannot be read. Allowed values for the variable are:<br/>
     * <ul>
     * <li>{@link V5Base#UUID} - for UUID authorization method.</li>
     * <li>{@link V5Base#IMSI} - for IMSI authorization method.</li>
     * <li>{@link V5Base#IMEI} - for IMEI authorization method.</li>
     * <li>{@link V5Base#OS_IDENTIFIER} - for OS Identifier authorization method.</li>
     * </ul>
     */
    protected int overrideLoginType = -1;  // init with unsupported value

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Initializes the mobile device request parameters
     *
     * @param appBuild  the String describing the build version
     */
    public void initParams(String appBuild) {

        // Every branch below fills IMSI and IMEI with a non-null value, so later token code reads
        // an empty string rather than null for them.
        MobileDeviceInfo mdi = new MobileDeviceInfo();

        mdi.setVmj(getVersionMajor());
        mdi.setVmn(getVersionMinor());
        mdi.setVpt(getVersionPatch());
        mdi.setVbr(appBuild);
        mdi.setPi("Android");

        TelephonyManager mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // IMSI
            String imsi = mTelephonyMgr.getSubscriberId();
            if (imsi == null) {
                mdi.setImsi("");
            } else {
                mdi.setImsi(imsi);
            }
            Log.d(TAG, "Current IMSI " + imsi);

            // IMEI
            String imei = mTelephonyMgr.getDeviceId();
            // With no IMEI, a generated id is used and login is forced to UUID; that generated id
            // also becomes the UUID field, because the IMEI value is copied into both.
            if (imei == null) {
                Log.w(TAG,"No IMEI could be read from the device. Forcing login method to UUID.");
                // Override login type when there is no IMEI found
                overrideLoginType = UUID;
                // Generate a device id instead
                imei = DeviceIdGenerator.generateDeviceID();
                if (imei == null) {
                    imei = "";
                }
            }
            mdi.setImei(imei);
            // update the UUID
            mdi.setUuid(imei);
            Log.d(TAG, "Current IMEI " + imei);

            // MSISDN
            String msisdn = mTelephonyMgr.getLine1Number();
            if (msisdn == null) {
                mdi.setMsisdn("");
            } else {
                mdi.setMsisdn(msisdn);
            }
            Log.d(TAG, "Current MSISDN " + msisdn);
        } catch (Exception e) {
            // Any failure while reading telephony data forces UUID login, blanks IMSI and IMEI and
            // sets a generated id as the UUID; MSISDN may be left unset here.
            Log.w(TAG, "Oops IMSI/IMEI/MSISDN. Forcing login method to UUID.");
            overrideLoginType = UUID;
            mdi.setImsi("");
            mdi.setImei("");
            String uuid = DeviceIdGenerator.generateDeviceID();
            mdi.setUuid(uuid == null ? "" : uuid);
        }

        mdi.setDi(Build.BRAND + " " + Build.MODEL);
        mdi.setOi(Build.VERSION.SDK);

        // The params object is built after the device info, so a setUniqueUserIdentifier call made
        // before this point is only picked up through the uniqueUserIdentifier field.
        params = new MobileDeviceRequestParams(uniqueUserIdentifier);

        // The operator string is MCC (first 3 chars) followed by MNC, e.g. "310260" gives MCC
        // "310" and MNC "260". A string shorter than 3 chars makes substring throw, and both codes
        // fall back to "0".
        String networkOperator = mTelephonyMgr.getNetworkOperator();
        if (networkOperator != null) {
            try {
                String mcc = networkOperator.substring(0, 3);
                // mcc Mobile Country Code
                params.setMcc(mcc);


                String mnc = networkOperator.substring(3);
                // mnc Mobile Network Code
                params.setMnc(mnc);
            } catch (Exception e) {
                Log.e(TAG, "Error getting network operator: " + networkOperator);
                params.setMcc("0");
                params.setMnc("0");
            }
        } else {
            params.setMcc("0");
            params.setMnc("0");
        }
        params.setGpsn(0);
        params.setGpst(0);
        params.setMdi(mdi);

        Log.i(TAG, "CMS Manager was initialized OK: " + params.toString());

    }

    protected int getVersionMajor() {
        return DeviceUtils.getVersion(context, 0);
    }

    protected int getVersionMinor() {
        return DeviceUtils.getVersion(context, 1);
    }

    protected int getVersionPatch() {
        return DeviceUtils.getVersion(context, 2);
    }

    protected void printObject(Object object) {
        if (object == null) {
            return;
        }
        final String message = object.toString();
        // Splits long text into two log calls at 4000 chars; a message of 9000 chars is logged as
        // 4000 plus 5000, so the second part is not capped.
        if (message != null && message.length() > 4000) {
            Log.d(TAG, "Object part 1: " + message.substring(0, 4000));
            Log.d(TAG, "Object part 2: " + message.substring(4000));
        } else {
            Log.d(TAG, message);
        }
    }

    protected void checkFailureReason(OperationFailureReasons reason) throws WsException {
        // NONE and PASSWORD_CHANGED_NEED_ACTIVATE both count as success; any other non-null reason
        // becomes a WsException carrying its message.
        if (reason != null && reason != OperationFailureReasons.NONE && reason != OperationFailureReasons.PASSWORD_CHANGED_NEED_ACTIVATE) {
            String message = reason.getMessage();
            throw new WsException(message);
        }
    }

    /**
     * Obtains the UUID from the shared preferences for the application
     * @return the UUID or null if no UUID has been set up
     */
    protected String getUUIDFromPreferences() {
        SharedPreferences settings = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
        return settings.getString(PREF_UUID, null);
    }

    /**
     * Sets up the UUID within the shared preferences, so it can be used again and for better consistency among
     * different runs of the application
     *
     * @param uuid uuid to be used
     */
    protected void setUUIDToPreferences(String uuid) {
        SharedPreferences settings = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_UUID, uuid);
        // commit writes synchronously and blocks until the value is stored.
        editor.commit();
    }

    /**
     * Obtains the fa value from the shared preferences for the application
     * @return the fa value or null if none has been set up
     */
    protected String getFaFromPreferences() {
        SharedPreferences settings = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
        return settings.getString(PREF_FA, null);
    }

    /**
     * Sets up the fa value within the shared preferences
     *
     * @param fa fa to be used
     */
    protected void setFaToPreferences(String fa) {
        SharedPreferences settings = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_FA, fa);
        editor.commit();
    }

    protected void calculateClientToken() throws WsException {
        calculateClientToken(params.getAt());
    }

    /**
     * Requires initParams to have run first, since params is dereferenced directly. The given
     * token is stored even when no client token gets computed.
     */
    protected void calculateClientToken(String at) throws WsException {
        Log.d(TAG, "calculateClientToken CmsManagerBase");

        String authIdentifierString;
        params.setAt(at);

        // loginMethod records the identifier actually chosen; with IMSI selected and IMSI null, it
        // still records IMSI even though the uid is used.
        switch (af) {
            case UUID:
                authIdentifierString = params.getUid();
                loginMethod = UUID;
                Log.d(TAG, "Client token calculated using Unique User Identifier \"" + authIdentifierString + "\"");
                break;
            case IMSI:
                authIdentifierString = params.getMdi().getImsi();
                if (authIdentifierString != null) {
                    Log.d(TAG, "Client token calculated using IMSI \"" + authIdentifierString + "\"");
                } else {
                    authIdentifierString = params.getUid();
                    Log.d(TAG, "IMSI is null! Client token calculated using Unique User Identifier \"" + authIdentifierString + "\"");
                }
                loginMethod = IMSI;
                break;
            case IMEI:
                authIdentifierString = params.getMdi().getImei();
                Log.d(TAG, "Client token calculated using IMEI \"" + authIdentifierString + "\"");
                loginMethod = IMEI;
                break;
            case OS_IDENTIFIER:
                authIdentifierString = params.getMdi().getOi();
                Log.d(TAG, "Client token calculated using OS Identifier \"" + authIdentifierString + "\"");
                loginMethod = OS_IDENTIFIER;
                break;
            default:
                Log.e(TAG, "Invalid Authorization Field value " + af + ". Using unique identifier.");
                authIdentifierString = params.getUid();
                Log.d(TAG, "Client token calculated using Unique User Identifier \"" + authIdentifierString + "\"");
                loginMethod = UUID;
        }

        // A null identifier is allowed only in UUID mode; there, and whenever at is null, no
        // client token is set, and any earlier value stays in params.
        if (authIdentifierString == null && af != UUID) {
            throw new WsException("The value of the parameter to be used for Authorization is null and the authorization field type is " + af);
        }

        if (at != null && authIdentifierString != null) {
            String pwh = DistributionServerUtils.getAuthValue(at, authIdentifierString);
            params.setCt(pwh);
        }
    }

    @Override
    public void setUniqueUserIdentifier(String uniqueUserIdentifier) {
        // Also updates params if already built, so the uid used for later tokens stays in step
        // with this field.
        this.uniqueUserIdentifier = uniqueUserIdentifier;
        // Check if the current device params has been already initialized
        if (params != null) {
            // Change the uid
            params.setUid(this.uniqueUserIdentifier);
        }
    }

    /**
     * @return the uniqueUserIdentifier
     */
    @Override
    public String getUniqueUserIdentifier() {
        return uniqueUserIdentifier;
    }

    protected void printMobileDeviceRequestParams() {
        if (params == null) {
            return;
        }
        Log.d(TAG, params.toString());
    }

    protected void saveInputStream(InputStream is, String path) {

        try {

            File fil = new File(path);

            // Creating the path as directories and then deleting the last one leaves only the
            // parent folders, so the FileOutputStream below can create the file.
            if (!fil.exists()) {
                fil.mkdirs();
                fil.delete();
            }
            OutputStream output = new FileOutputStream(new File(path));

            int read = 0;
            byte[] bytes = new byte[1024];

            // Copies in 1024-byte chunks until end of stream. On an IOException the error is printed
            // and rethrown unchecked, and the streams are not closed.
            while ((read = is.read(bytes)) != -1) {
                output.write(bytes, 0, read);
            }
            is.close();

            output.flush();
            output.close();

            Log.d(TAG, "file saved successfully");
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the same selection and checks as calculateClientToken, apart from its log line.
     */
    protected void calculateClientTokenOld(String at) throws WsException {
        String authIdentifierString;
        params.setAt(at);

        switch (af) {
            case UUID:
                authIdentifierString = params.getUid();
                loginMethod = UUID;
                Log.d(TAG, "Client token calculated using Unique User Identifier \"" + authIdentifierString + "\"");
                break;
            case IMSI:
                authIdentifierString = params.getMdi().getImsi();
                if (authIdentifierString != null) {
                    Log.d(TAG, "Client token calculated using IMSI \"" + authIdentifierString + "\"");
                } else {
                    authIdentifierString = params.getUid();
                    Log.d(TAG, "IMSI is null! Client token calculated using Unique User Identifier \"" + authIdentifierString + "\"");
                }
                loginMethod = IMSI;
                break;
            case IMEI:
                authIdentifierString = params.getMdi().getImei();
                Log.d(TAG, "Client token calculated using IMEI \"" + authIdentifierString + "\"");
                loginMethod = IMEI;
                break;
            case OS_IDENTIFIER:
                authIdentifierString = params.getMdi().getOi();
                Log.d(TAG, "Client token calculated using OS Identifier \"" + authIdentifierString + "\"");
                loginMethod = OS_IDENTIFIER;
                break;
            default:
                Log.e(TAG, "Invalid Authorization Field value " + af + ". Using unique identifier.");
                authIdentifierString = params.getUid();
                Log.d(TAG, "Client token calculated using Unique User Identifier \"" + authIdentifierString + "\"");
                loginMethod = UUID;
        }

        if (authIdentifierString == null && af != UUID) {
            throw new WsException("The value of the parameter to be used for Authorization is null and the authorization field type is " + af);
        }

        if (at != null && authIdentifierString != null) {
            String pwh = DistributionServerUtils.getAuthValue(at, authIdentifierString);
            params.setCt(pwh);

        }
    }

    public void setAuthorizationToken(String at) {
        this.params.setAt(at);
    }

    /**
     * Order matters: the token must be stored before calculateClientToken reads it back from
     * params, and the body is set only after the client token is in place.
     */
    public void handleParams(String at) throws WsException {
        this.setAuthorizationToken(at);
        calculateClientToken();
        this.setParamsBody();
    }

    /**
     * @return the params
     */
    public MobileDeviceRequestParams getParams() {
        return params;
    }

    public void setParamsBody() {
        setBody(this.params);
    }

    @Override
    public int getKeepAliveSecondsInterval() {
        return -1;
    }
}
