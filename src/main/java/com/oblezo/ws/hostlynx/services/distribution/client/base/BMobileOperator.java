package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detailed information about mobile operator
 *
 *
 */
public class BMobileOperator extends BaseJsonObject implements Jsonable, Serializable {

    /**
     * The Country name.
     */
    private String countryName;

    /**
     * The Mobile country code.
     */
    private String mobileCountryCode;

    /**
     * The Operator name.
     */
    private String operatorName;

    /**
     * The Mobile network code.
     */
    private String mobileNetworkCode;

    /**
     * The International prefix.
     */
    private String internationalPrefix;

    /**
     * Is local VOIP vcall is enabled.
     */
    private boolean allowLocalVoipCalls;

    /**
     * Is Allow manual apn selection.
     */
    private boolean amas;

    /**
     * The known APNs.
     */
    private List<String> knownApns;

    /**
     * Initialize a MobileOperator instance.
     */
    public BMobileOperator() {

    }

    /**
     * Initialize a MobileOperator instance from a JSONObject.
     *
     * @param jsonObject The JSONObject.
     */
    public BMobileOperator(JSONObject jsonObject) throws JSONException {
        this.countryName = getJsonStringValue(jsonObject, "cn");
        this.mobileCountryCode = getJsonStringValue(jsonObject, "mcc");
        this.operatorName = getJsonStringValue(jsonObject, "on");
        this.mobileNetworkCode = getJsonStringValue(jsonObject, "mnc");
        this.internationalPrefix = getJsonStringValue(jsonObject, "ip");
        this.allowLocalVoipCalls = getJsonBooleanValue(jsonObject, "alvc");
        this.amas = getJsonBooleanValue(jsonObject, "amas");
        // The list is always created, so it is empty rather than null when the ka array is absent.
        knownApns = new ArrayList<String>();
        JSONArray jsonArray = getJsonArrayValue(jsonObject, "ka");
        if (jsonArray != null){
            for (int i = 0; i < jsonArray.length(); i++) {
                // getString throws JSONException for a null element, which aborts construction.
                String jsonArrayEntry = jsonArray.getString(i);
                knownApns.add(jsonArrayEntry);
            }
        }
    }

    /**
     * Gets the cn.
     *
     * @return the cn
     */
    public String getCn() {
        return countryName;
    }

    /**
     * Sets the cn.
     *
     * @param cn the new cn
     */
    public void setCn(String cn) {
        this.countryName = cn;
    }

    /**
     * Gets the mcc.
     *
     * @return the mcc
     */
    public String getMcc() {
        return mobileCountryCode;
    }

    /**
     * Sets the mcc.
     *
     * @param mcc the new mcc
     */
    public void setMcc(String mcc) {
        this.mobileCountryCode = mcc;
    }

    /**
     * Gets the on.
     *
     * @return the on
     */
    public String getOn() {
        return operatorName;
    }

    /**
     * Sets the on.
     *
     * @param on the new on
     */
    public void setOn(String on) {
        this.operatorName = on;
    }

    /**
     * Gets the mnc.
     *
     * @return the mnc
     */
    public String getMnc() {
        return mobileNetworkCode;
    }

    /**
     * Sets the mnc.
     *
     * @param mnc the new mnc
     */
    public void setMnc(String mnc) {
        this.mobileNetworkCode = mnc;
    }

    /**
     * Gets the ip.
     *
     * @return the ip
     */
    public String getIp() {
        return internationalPrefix;
    }

    /**
     * Sets the ip.
     *
     * @param ip the new ip
     */
    public void setIp(String ip) {
        this.internationalPrefix = ip;
    }

    /**
     * Checks if is alvc.
     *
     * @return true, if is alvc
     */
    public boolean isAlvc() {
        return allowLocalVoipCalls;
    }

    /**
     * Sets the alvc.
     *
     * @param alvc the new alvc
     */
    public void setAlvc(boolean alvc) {
        this.allowLocalVoipCalls = alvc;
    }

    /**
     * Checks if is amas.
     *
     * @return true, if is amas
     */
    public boolean isAmas() {
        return amas;
    }

    /**
     * Sets the amas.
     *
     * @param amas the new amas
     */
    public void setAmas(boolean amas) {
        this.amas = amas;
    }

    /**
     * Gets the known Apns.
     *
     * @return the known Apns
     */
    public List<String> getKa() {
        return knownApns;
    }

    /**
     * Sets the known Apns.
     *
     * @param kna the new known APNs
     */
    public void setKa(List<String> kna) {
        this.knownApns = kna;

    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "MobileOperator{" +
                "countryName='" + countryName + '\'' +
                ", MCC='" + mobileCountryCode + '\'' +
                ", operatorName='" + operatorName + '\'' +
                ", MNC='" + mobileNetworkCode + '\'' +
                ", internationalPrefix='" + internationalPrefix + '\'' +
                ", allowLocalVoipCalls=" + allowLocalVoipCalls +
                ", allowManualApnSelection=" + amas +
                ", knownApns=" + knownApns +
                '}';
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("cn", countryName);
        jsonObject.put("mcc", mobileCountryCode);
        jsonObject.put("on", operatorName);
        jsonObject.put("mnc", mobileNetworkCode);
        jsonObject.put("ip", internationalPrefix);
        jsonObject.put("alvc", allowLocalVoipCalls);
        jsonObject.put("amas", amas);
        // The cast selects put(String, Object); the list is handed to the JSON library as is.
        jsonObject.put("ka", (Object) knownApns);

        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        String finalResult = "{\"cn\":\"" + countryName + "\"," +
                "\"mcc\":\"" + mobileCountryCode + "\"," +
                "\"on\":\"" + operatorName + "\"," +
                "\"mnc\":\"" + mobileNetworkCode + "\"," +
                "\"ip\":\"" + internationalPrefix + "\"," +
                "\"alvc\":\"" + allowLocalVoipCalls + "\"," +
                "\"ka\":\"" + knownApns + "\"," +
                "\"amas\":\"" + amas + "\"}";

        // Slashes, as in APN names or prefixes, are written as backslash-slash, which JSON readers
        // treat as the same character.
        finalResult = finalResult.replace("/", "\\/");

        return finalResult;
    }
}
