/*
 * Picks the login screen for the current build from its vendor string resource. getLoginActivity
 * calls getLoginBrandingType, which reads R.string.vendor through the application context and
 * matches it against each branding value. The matched type then selects an activity class. A
 * vendor that matches no value falls back to the generic client and its GenericLoginActivity.
 */
package com.oblezo.android.pico.genericlogin;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.genericlogin.bezeq.BezeqLoginActivity;
import com.oblezo.android.pico.genericlogin.gvt.GVTTutorialActivity;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.login.sbb.SBBLoginActivity;
import com.oblezo.android.pico.paltel.CMMSLoginActivity;
import com.oblezo.android.pico.peerless.PeerlessLoginActivity;
import com.oblezo.android.pico.pelephone.PelephoneLoginActivity;
import com.oblezo.mvutil.Log;

public class LoginClassification {

    private static final String TAG = "LoginClassification";

    public enum LoginMethod{
        PICO_LOGIN, UPC_LOGIN, PUSH_LOGIN, SILENT_LOGIN, OFFLINE_LOGIN, RELOAD_CONFIGURATION
    }

    public enum LoginBrandingType{
        GENERIC_CLIENT (""),
        UPC_CLIENT("UPC"),
        PEERLESS("PEERLESS"),
        GVT_CLIENT("GVT"),
        BEZEQ("bezeq"),
        PALTEL_CLIENT("PALTEL"),
        SBB("SBB"),
        PELEPHONE_CLIENT("PELEPHONE"),

        ;

        private final String value;

        private LoginBrandingType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Both sides are lowercased before comparing, so a vendor of "Bezeq" or "BEZEQ" still
         * yields BEZEQ. The loop returns the first match in declaration order, and a null argument
         * throws NullPointerException from toLowerCase.
         */
        public static LoginBrandingType findValue(String loginBrandingType) {
            for (LoginBrandingType brandingType : LoginBrandingType.values()) {
                if (brandingType.getValue().toLowerCase().equals(loginBrandingType.toLowerCase())) {
                    return brandingType;
                }
            }
            return GENERIC_CLIENT;
        }
    }

    public static LoginBrandingType getLoginBrandingType(){
        // The resource is read on every call, so callers get no cached value.
        LoginBrandingType type = LoginBrandingType.findValue(AndroidAdapter.getContext().getString(R.string.vendor));
        Log.d(TAG, type.toString());
        return  type;
    }

    /**
     * Every current branding type has its own case, so the default branch only returns the generic
     * screen for types that have no case here.
     */
    public static Class<?> getLoginActivity(){
        switch (getLoginBrandingType()){
            case GENERIC_CLIENT:
                return GenericLoginActivity.class;
            case UPC_CLIENT:
                return UPCLoginActivity.class;
            case GVT_CLIENT:
                return GVTTutorialActivity.class;
            case BEZEQ:
                return BezeqLoginActivity.class;
            case SBB:
                return SBBLoginActivity.class;
            case PELEPHONE_CLIENT:
                return PelephoneLoginActivity.class;
            case PALTEL_CLIENT:
                return CMMSLoginActivity.class;
            case PEERLESS:
                return PeerlessLoginActivity.class;
            default:
                return GenericLoginActivity.class;
        }
    }
}
