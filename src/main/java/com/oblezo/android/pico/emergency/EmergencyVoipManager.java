/*
 * Decides whether an emergency number goes out as a SIP call carrying the device location, and
 * follows that call until it ends. Location updates come from the inherited BaseLocationUpdater,
 * which is tuned here by CMS attributes for the enabled flag, the interval and the priority;
 * start() only requests updates when the feature is enabled. makeEmergencySipCall stores the
 * number when a SIP call is allowed, and that makes isEmergencyCall true. onStartCall and
 * onEndCall then switch the location mode, and an end that counts as failed passes the number on
 * to makeGSMCall. The forceGSM flag makes the next SIP attempt decline once, so the GSM redial
 * stays on GSM.
 */
package com.oblezo.android.pico.emergency;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.location.BaseLocationUpdater;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class EmergencyVoipManager extends BaseLocationUpdater {

    private static final String TAG = "EmergencyVoipManager";
    
    private static EmergencyVoipManager instance;
    
    /**
     * One-shot flag set by makeGSMCall and cleared by the next makeEmergencySipCall, which then
     * returns false.
     */
    private boolean forceGSM;
    /**
     * Non-null only between an accepted makeEmergencySipCall and the following onEndCall.
     */
    private String emergencyNumber;
    /**
     * Number kept after an emergency SIP call ends, so that makeGSMCall can redial it once.
     */
    private String gsmNumber;
    
    private EmergencyVoipManager() {
    }
    
    public static EmergencyVoipManager getInstance(){
        if (instance == null){
            instance = new EmergencyVoipManager();
        }
        return instance;
    }

    public void start(){
        if (isEnabled()){
            createLocationRequest();
        }
    }

    @Override
    public boolean isEnabled(){
        return CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.EMERGENCY_VOIP_CALL_ENABLED);
    }

    @Override
    public long getInterval() {
        // The attribute is in seconds and is returned in milliseconds, so 30 becomes 30000.
        long interval =  CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.EMERGENCY_VOIP_CALL_INTERVAL);
        Log.d(TAG, "interval: " + interval + " seconds");
        return interval * 1000;
    }

    @Override
    public int getPriority() {
        int priority = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.EMERGENCY_VOIP_CALL_PRIORITY);
        // CMS values 0 to 3 each map to a LocationRequest priority; any other value falls back to
        // balanced power accuracy, the same as 0.
        switch (priority) {
            case 0:
                return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
            case 1:
                return LocationRequest.PRIORITY_HIGH_ACCURACY;
            case 2:
                return LocationRequest.PRIORITY_LOW_POWER;
            case 3:
                return LocationRequest.PRIORITY_NO_POWER;
            default:
                return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        }
    }

    public void onStartCall(){
        if (isEmergencyCall()){
            setHighMode();
        }
    }

    /**
     * The emergency state is cleared and the number moved to gsmNumber before the cause is
     * checked, so the next call starts clean. Causes 4, 5 and 6 return false; any other cause
     * returns true to report a failed call, after which the caller can use makeGSMCall. A
     * non-emergency call always returns false.
     */
    public boolean onEndCall(int cause) {
        if (isEmergencyCall()){
            gsmNumber = emergencyNumber;
            emergencyNumber = null;
            setNormalMode();
            if (cause == 4 || cause == 5 || cause == 6){
                return false;
            }
            Log.d(TAG, "Emeregency voip call failed");
            return true;
        }
        return false;
    }

    /**
     * Returns an empty string when no location is known; otherwise builds a PIDF-LO XML document
     * holding a latitude/longitude point and the inherited provider as the method.
     */
    public String getPIDFLO(){
        Location loc = getLocation();
        if (loc == null){
            Log.d(TAG, "no location!");
            return  "";
        }
        String result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" " +
                "xmlns:dm=\"urn:ietf:params:xml:ns:pidf:data-model\" " +
                "xmlns:gp=\"urn:ietf:params:xml:ns:pidf:geopriv10\" " +
                "xmlns:cl=\"urn:ietf:params:xml:ns:pidf:geopriv10:civicAddr\" " +
                "xmlns:gml=\"http://www.opengis.net/gml\" " +
                "entity=\"pres:point2d@example.com\"> " +
                "<tuple id=\"point2d\"> " +
                "<status> " +
                "<gp:geopriv> " +
                "<gp:location-info> " +
                "<gml:Point srsName=\"urn:ogc:def:crs:EPSG::4326\"> " +
                "<gml:pos>" + loc.getLatitude() + " " + loc.getLongitude() + "</gml:pos> " +
                "</gml:Point> " +
                "</gp:location-info> " +
                "<gp:usage-rules/> " +
                "<gp:method>" + getProvider() + "</gp:method> " +
                "</gp:geopriv> " +
                "</status> " +
                "</tuple> " +
                "</presence>";
        return result;
    }

    public boolean makeEmergencySipCall(String number){
        if (!isEnabled()){
            Log.d(TAG, "not enable");
            return false;
        }
        // The flag is reset here, so only the first attempt after a GSM redial is declined.
        if (forceGSM){
            Log.d(TAG, "force GSM");
            forceGSM = false;
            return false;
        }

        // A disabled location service is only logged; whether the call proceeds depends on
        // getLocation alone.
        if (!isLocationEnabled()){
            Log.d(TAG, "location service not enable");
        }
        Location location = getLocation();
        if (location == null){
            Log.d(TAG, "location is null");
            return false;
        }
        emergencyNumber = number;
        Log.d(TAG, "makeEmergencySipCall " + number);
        return true;
    }

    public boolean isEmergencyCall() {
        Log.d(TAG, "isEmergencyCall " + (emergencyNumber != null));
        return emergencyNumber != null;
    }

    public void makeGSMCall() {
        Log.d(TAG, "GSM call: " + gsmNumber);
        // The flag is set before dialing, so the SIP path declines when the GSM dial comes back
        // through makeEmergencySipCall; gsmNumber is cleared afterwards, which allows one redial
        // per failure.
        forceGSM = true;
        PicoUtils.dialGsmNumber(AndroidAdapter.getContext(), gsmNumber);
        gsmNumber = null;
    }
}
