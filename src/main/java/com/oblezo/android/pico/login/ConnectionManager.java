/*
 * Static helpers that classify the current network and decide whether calls and registration are
 * allowed; no state is kept, and each call queries system services again. Network type comes from
 * the system ConnectivityManager through NetworkUtils. A local connection policy (LCP) stored in
 * Prefs, when enabled, takes the place of the CMS policy checked through ConnectivityService. The
 * VoIP policy gets a mobile country code from location services or from the telephony network
 * operator, then matches it with the MNC against rules from the login result held by LoginManager:
 * the first matching rule decides by network type, and no match or no rules allow. Other helpers
 * report registration state, home-country presence and whether the Wi-Fi access point matches a
 * configured address prefix.
 */
package com.oblezo.android.pico.login;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.location.ACLocationManagerWrapper;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientVoipPolicyRule;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class ConnectionManager {
    private static final String TAG = "ConnectionManager";

    public enum ConnectionState {
        WIFI_NETWORK, MOBILE_NETWORK, NO_CONNECTION
    }

    public enum ClientActivateState {
        ENABLED, DISABLED, ENABLED_AND_OFFLINE
    }

    public enum VoipPolicyResult {
        ALLOWED, NOT_ALLOWED, LOCATION_SERVICE_DISABLED
    }
    
    /**
     * Each constant carries an int code, and findValue maps an int back to its constant.
     */
    public enum LocalConnectionPolicy {
        NONE(0), // LCP disabled
        AUTOMATIC(1),
        WIFI_ONLY(2), // allow calls with  wifi connection only regardless of cms attribute
        THIRD_GENARATION_ONLY(3), // allow calls with third generation connection only regardless of cms attribute
        BOTH_NETWORKS(4); // allow calls with wifi connection or mobile data regardless of cms attribute
        
        private final int value;

        private LocalConnectionPolicy(int valueIn) {
            this.value = valueIn;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans the constants in order. An unknown code falls back to findValue(0), which is NONE;
         * for example, 7 yields NONE.
         */
        public static LocalConnectionPolicy findValue(int toFindValue) {
            for (LocalConnectionPolicy enumValue : LocalConnectionPolicy.values()) {
                if (enumValue.value == toFindValue) {
                    return enumValue;
                }
            }
            return LocalConnectionPolicy.findValue(0);
        }
    }
    
    public enum ConnectionRegisterState {
        SIP_ALG, REGISTERED_WIFI, REGISTERED_MOBILE_DATA, NOT_REGISTERED_WIFI, NOT_REGISTERED_MOBILE_DATA, NOT_REGISTERED_NO_CONNECTION
    }
    
    public enum ConnectionPolicyState {
        NO_INTERNET, COMPETIBLE_WITH_LCP, COMPETIBLE_WITH_CMS, WIFI_CONN_WITH_THIRD_GENARATION_LCP, WIFI_CONN_WITH_THIRD_GENARATION_CMS, THIRD_GENARATION_CONN_WITH_WIFI_LCP, THIRD_GENARATION_CONN_WITH_WIFI_CMS
    }

    /**
     * Only Wi-Fi and mobile types are mapped; any other connected type is reported as
     * NO_CONNECTION, the same as no network.
     */
    public static ConnectionState getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (NetworkUtils.isNetworkConnected(cm)) {
            switch (NetworkUtils.getNetworkTypeAsInt(cm)) {
                case ConnectivityManager.TYPE_WIFI:
                    return ConnectionState.WIFI_NETWORK;
                case ConnectivityManager.TYPE_MOBILE:
                    return ConnectionState.MOBILE_NETWORK;
            }
        }
        return ConnectionState.NO_CONNECTION;
    }

    /**
     * Registration wins over the preference. An unregistered client with the mode-change
     * preference set is ENABLED_AND_OFFLINE.
     */
    public static ClientActivateState getClientActivateState() {
        if (MVPhoneCommands.isRegistered()) {
            return ClientActivateState.ENABLED;
        } else if (Prefs.getEnableApllicationOnModeChange()) {
            return ClientActivateState.ENABLED_AND_OFFLINE;
        }
        return ClientActivateState.DISABLED;
    }
    /**
     * Passes unless the connection type contradicts the policy: Wi-Fi fails only for
     * THIRD_GENARATION_ONLY, and mobile fails only for WIFI_ONLY. So NONE, AUTOMATIC and
     * BOTH_NETWORKS pass on either type. No network, or any other type, fails.
     */
    public static boolean checkLocalConnectionPolicy(LocalConnectionPolicy lcp) {
        ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!NetworkUtils.isNetworkConnected(cm)) {
            return false;
        }

        switch (NetworkUtils.getNetworkTypeAsInt(cm)) {
            case ConnectivityManager.TYPE_WIFI:
                return (lcp != LocalConnectionPolicy.THIRD_GENARATION_ONLY);

            case ConnectivityManager.TYPE_MOBILE:
                return (lcp != LocalConnectionPolicy.WIFI_ONLY);
        }

        return false;
    }

    /**
     * A missing stored policy counts as disabled, the same as NONE.
     */
    public static boolean isLocalConnectionPolicyEnabled() {
        LocalConnectionPolicy lcp = Prefs.getLocalConnectionPolicy();
        if (lcp == null) {
            return false;
        }
        return (lcp != LocalConnectionPolicy.NONE);
    }

    /**
     * Each getNetworkType call queries the system again, so the state can change between the
     * checks. NO_CONNECTION and conflicting Wi-Fi or mobile states return early; compatible
     * connections reach the LCP/CMS branch.
     */
    public static ConnectionPolicyState getConnectionPolicyState() {
        if (getNetworkType() == ConnectionState.NO_CONNECTION) {
            return ConnectionPolicyState.NO_INTERNET;
        }
        if (getNetworkType() == ConnectionState.WIFI_NETWORK) {
            if (ConnectionManager.isLocalConnectionPolicyEnabled() && Prefs.getLocalConnectionPolicy() == LocalConnectionPolicy.THIRD_GENARATION_ONLY) {
                return ConnectionPolicyState.WIFI_CONN_WITH_THIRD_GENARATION_LCP;
            }
            // With LCP disabled, the CMS policy decides, and a rejection while on Wi-Fi is
            // reported as a Wi-Fi versus third-generation conflict.
            if (!ConnectionManager.isLocalConnectionPolicyEnabled() && !ConnectivityService.checkConnectionPolicy((ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {
                return ConnectionPolicyState.WIFI_CONN_WITH_THIRD_GENARATION_CMS;
            }
        }
        // third genaration connection conflicts.
        if (getNetworkType() == ConnectionState.MOBILE_NETWORK && ConnectionManager.isLocalConnectionPolicyEnabled() && Prefs.getLocalConnectionPolicy() == LocalConnectionPolicy.WIFI_ONLY) {
            return ConnectionPolicyState.THIRD_GENARATION_CONN_WITH_WIFI_LCP;
        }
        if (getNetworkType() == ConnectionState.MOBILE_NETWORK && !ConnectionManager.isLocalConnectionPolicyEnabled() && !ConnectivityService.checkConnectionPolicy((ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {
            return ConnectionPolicyState.THIRD_GENARATION_CONN_WITH_WIFI_CMS;
        }
        // Reached only when no conflict matched. For example, Wi-Fi with LCP BOTH_NETWORKS passes
        // checkLocalConnectionPolicy and gives COMPETIBLE_WITH_LCP. Any check that fails here
        // drops to NO_INTERNET.
        if (ConnectionManager.isLocalConnectionPolicyEnabled()) {
            if (ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy())) {
                return ConnectionPolicyState.COMPETIBLE_WITH_LCP;
            }
        } else {
            ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (ConnectivityService.checkConnectionPolicy(cm)) {
                return ConnectionPolicyState.COMPETIBLE_WITH_CMS;
            }
        }
        return ConnectionPolicyState.NO_INTERNET;
    }

    /**
     * The SIP ALG flag wins whatever the network. A pending registration counts as registered, so
     * the UI can show the registered state before registration completes. Any result other than
     * Wi-Fi or mobile gives NOT_REGISTERED_NO_CONNECTION.
     */
    public static ConnectionRegisterState getConnectionRegisterState(boolean registrationPending) {
        if (MVPhoneCommands.isSipAlgNetwork) {
            return ConnectionRegisterState.SIP_ALG;
        }

        ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        switch (NetworkUtils.getNetworkType(cm)) {
            case WIFI_NETWORK:
                if (MVPhoneCommands.isRegistered() || registrationPending) {
                    return ConnectionRegisterState.REGISTERED_WIFI;
                } else {
                    return ConnectionRegisterState.NOT_REGISTERED_WIFI;
                }
            case MOBILE_NETWORK:
                if (MVPhoneCommands.isRegistered() || registrationPending) {
                    return ConnectionRegisterState.REGISTERED_MOBILE_DATA;
                } else {
                    return ConnectionRegisterState.NOT_REGISTERED_MOBILE_DATA;
                }
            default:
                return ConnectionRegisterState.NOT_REGISTERED_NO_CONNECTION;
        }
    }

    /**
     * The operator string is MCC followed by MNC, so "310260" gives "310". Strings shorter than
     * four characters give "", so the result is never null.
     */
    public static String getMCC() {
        TelephonyManager tm = (TelephonyManager) AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tm.getNetworkOperator();
        String mcc = "";
        if (networkOperator != null && networkOperator.length() >= 4) {
            mcc = networkOperator.substring(0, 3);
        }
        return mcc;
    }

    /**
     * Takes everything after the first three characters, so "310260" gives "260"; short or null
     * operator strings give "".
     */
    public static String getMNC() {
        TelephonyManager tm = (TelephonyManager) AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tm.getNetworkOperator();
        String mnc = "";
        if (networkOperator != null && networkOperator.length() >= 4) {
            mnc = networkOperator.substring(3);
        }
        return mnc;
    }

    public static VoipPolicyResult checkVoipPolicy() {
        return checkVoipPolicy(false);
    }

    /**
     * A boolean resource chooses between the location-based check and the SIM and network-operator
     * check; the no-argument overload uses the internal MCC.
     */
    public static VoipPolicyResult checkVoipPolicy(boolean externalMcc) {
        if (PicoUtils.getStringBoolean(R.string.use_location_service)) {
            return checkVoipPolicyByLocationServices(externalMcc);
        } else {
            return checkVoipPolicyBySim();
        }
    }

    /**
     * Falls back to the SIM check when location is off, or with "NOT_FOUND" as fallback MCC when
     * location has no MCC. "NO_COUNTRY_FOUND" is always allowed. Otherwise the MNC is passed as
     * "*", so only rules whose MCC is "*", or whose MCC matches and whose MNC is "*", can decide.
     */
    private static VoipPolicyResult checkVoipPolicyByLocationServices(boolean externalMcc) {
        if (!ACLocationManagerWrapper.getInstance().isLocationEnabled()) {
            return checkVoipPolicyBySim();
        }
        String mcc;
        
        if (externalMcc) {
            mcc = ACLocationManagerWrapper.getInstance().getMccExternal();
        } else {
            mcc = ACLocationManagerWrapper.getInstance().getMccInternal();
        }
        
        if (mcc == null) {
            Log.d(TAG, "Mcc is null - checking SIM Mcc");
            return checkVoipPolicyBySim("NOT_FOUND"); // NOT_FOUND is used when the network MCC is missing or not numeric
        }
        
        if("NO_COUNTRY_FOUND".equals(mcc)){
            return VoipPolicyResult.ALLOWED;
        }

        if (checkVoipPolicyByMcc(mcc, "*")) {
            return VoipPolicyResult.ALLOWED;
        }

        return VoipPolicyResult.NOT_ALLOWED;
    }

    private static VoipPolicyResult checkVoipPolicyBySim() {
        return checkVoipPolicyBySim(null);
    }
    
    /**
     * The telephony MCC replaces simMcc only when numeric. getMCC returns "" when the operator is
     * unavailable, and "" fails isNumeric, so the supplied fallback, for example "NOT_FOUND", is
     * kept. The MNC always comes from the telephony operator.
     */
    private static VoipPolicyResult checkVoipPolicyBySim(String simMcc) {
        String receivedMcc = getMCC();
        if (receivedMcc == null) {
            Log.d(TAG, "MCC not found - use supplied MCC: " + simMcc);
        } else if (!isNumeric(receivedMcc)) {
            Log.d(TAG, "MCC not null, new MCC is: {" + receivedMcc + "} susupplied MCC: " + simMcc);
        } else {
            simMcc = receivedMcc;
        }

        if (checkVoipPolicyByMcc(simMcc, getMNC())) {
            return VoipPolicyResult.ALLOWED;
        }

        return VoipPolicyResult.NOT_ALLOWED;
    }

    /**
     * Allows by default: no login result, account or rule list, and no active network, all return
     * true.
     */
    private static boolean checkVoipPolicyByMcc(String networkMcc, String networkMnc) {
        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();

        if (clrw == null || clrw.getAcc() == null || clrw.getAcc().getVpr() == null)
            return true;

        if (networkMcc == null || networkMnc == null || networkMnc.equals("") || networkMcc.equals("")) {
            // an incomplete network MCC/MNC is still checked against the rules
        }

        Log.d(TAG, "------------------------------");
        Log.d(TAG, "network mcc = " + networkMcc);
        Log.d(TAG, "network mnc = " + networkMnc);
        Log.d(TAG, "------------------------------");

        ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null && cm.getActiveNetworkInfo() != null) {
            int currentNetworkType = NetworkUtils.getNetworkTypeAsInt(cm);
            int i = 1;
            // Rules are tried in list order and the first match decides. A null MCC skips the
            // rule, an MCC of "*" matches any network, and otherwise MCC and MNC must match
            // exactly or the MNC must be "*". For example, rule 425/01 with wifi=1 and
            // mobileData=0, on network 425/01 over mobile data, returns false.
            for (BClientVoipPolicyRule clientVoipPolicyRule : clrw.getAcc().getVpr()) {
                Log.d(TAG, "------------- rule: " + i + "-----------------");
                Log.d(TAG, "rule mcc = " + clientVoipPolicyRule.getMcc());
                Log.d(TAG, "rule mnc = " + clientVoipPolicyRule.getMnc());
                Log.d(TAG, "rule wifi  = " + clientVoipPolicyRule.getWifi());
                Log.d(TAG, "rule mobile = " + clientVoipPolicyRule.getMobileData());
                Log.d(TAG, "------------------------------");
                i++;
                if (clientVoipPolicyRule.getMcc() == null) {
                    continue;
                }
                if (clientVoipPolicyRule.getMcc().equals("*")) {
                    return checkVoipRule(currentNetworkType, clientVoipPolicyRule.getWifi(), clientVoipPolicyRule.getMobileData());
                }
                if (clientVoipPolicyRule.getMcc().equals(networkMcc) && clientVoipPolicyRule.getMnc() != null) {
                    if (clientVoipPolicyRule.getMnc().equals("*")) {
                        return checkVoipRule(currentNetworkType, clientVoipPolicyRule.getWifi(), clientVoipPolicyRule.getMobileData());
                    }
                    if (clientVoipPolicyRule.getMnc().equals(networkMnc)) {
                        return checkVoipRule(currentNetworkType, clientVoipPolicyRule.getWifi(), clientVoipPolicyRule.getMobileData());
                    }
                }
            }
        } else {
            // network is not connected
            return true;
        }
        // No rule matched, so the call is allowed.
        return true;
    }

    /**
     * Anything Double.parseDouble accepts counts as numeric, such as "1e3" or " 42 ". str must not
     * be null, because only NumberFormatException is caught.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * No stored home MCC counts as home. When location service is enabled its MCC is preferred,
     * with the telephony MCC as fallback. The comparison is exact, so a telephony "" never matches
     * a stored MCC.
     */
    public static boolean isInHome() {
        String homeMcc = Prefs2.getString(Prefs2.PF.HOME_COUNTRY_MCC);
        Log.d("BBB", "homeMcc from prefs = " + homeMcc);

        String networkMcc = null;
        if (PicoUtils.getStringBoolean(R.string.use_location_service)) {
            networkMcc = ACLocationManagerWrapper.getInstance().getMccInternal();
        }
        if (networkMcc == null) {
            networkMcc = getMCC();
        }
        Log.d("BBB", "homeMcc from network = " + networkMcc);
        if (homeMcc == null) {
            return true;
        }
        return homeMcc.equals(networkMcc);
    }

    /**
     * Open unless the home-and-go feature is on. The address prefix comes from the CMS attribute,
     * else from a resource, and if both are empty every network is allowed. Otherwise only Wi-Fi
     * whose BSSID starts with the prefix, ignoring case, passes; for example, prefix "00:11:22"
     * accepts "00:11:22:AA:BB:CC". Mobile data is refused.
     */
    public static boolean isNetworkAllowed(ConnectivityManager cm) {

        if (!Prefs2.getBoolean(Prefs2.PF.HOME_AND_GO_ENABLED)) {
            return true;
        }
        String hagAddress = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.HOME_AND_GO_MAC_ADDRESS);
        if (hagAddress == null || hagAddress.equals("")) {
            hagAddress = AndroidAdapter.getContext().getString(R.string.wifi_network_registration_restriction_per_mac_address);
        }
        if (hagAddress == null || hagAddress.equals("")) {
            Log.d(TAG, "connection changed isNetworkAllowed: true");
            return true;
        }

        if (NetworkUtils.getNetworkTypeAsInt(cm) == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager) AndroidAdapter.getContext().getSystemService(Context.WIFI_SERVICE);
            String bssid = wifiManager.getConnectionInfo().getBSSID();
            Log.d(TAG, "Current MAC address: " + bssid);
            if (bssid.toLowerCase().startsWith(hagAddress.toLowerCase())) {
                Log.d(TAG, "connection changed isNetworkAllowed: true");
                return true;
            }
        }
        Log.d(TAG, "connection changed isNetworkAllowed: false");
        return false;
    }

    /**
     * A flag of 0 blocks its network type and any other value allows it; network types other than
     * Wi-Fi and mobile are always allowed.
     */
    private static boolean checkVoipRule(int networkType, int wifi, int mobileData) {
        if (networkType == ConnectivityManager.TYPE_WIFI) { // wifi
            if (wifi == 0) { // wifi is not enabled
                return false;
            }
        } else if (networkType == ConnectivityManager.TYPE_MOBILE) { // 3g/gprs
            if (mobileData == 0) { // gprs is not enabled
                return false;
            }
        }
        return true;
    }
}
