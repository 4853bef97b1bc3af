/*
 * Holds one rule that pairs mcc and mnc strings with integer wifi and mobileData values. It is
 * built either from a JSONObject or directly from the four values. Nothing in the class checks or
 * combines the fields; it only stores them and prints them in toString.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BClientVoipPolicyRule extends BaseJsonObject implements Jsonable, Serializable{
    /**
     * Reads each field from a JSON key of the same name. Unlike the other JSON constructors here,
     * this one declares no JSONException.
     */
    public BClientVoipPolicyRule(JSONObject jsonObject) {
        this.mcc = getJsonStringValue(jsonObject, "mcc");
        this.mnc = getJsonStringValue(jsonObject, "mnc");
        this.wifi = getJsonIntValue(jsonObject, "wifi");
        this.mobileData = getJsonIntValue(jsonObject, "mobileData");
    }

    /**
     * Stores the values as given, with no range check on wifi or mobileData.
     */
    public BClientVoipPolicyRule(String mcc, String mnc, int wifi, int mobileData) {
        this.mcc = mcc;
        this.mnc = mnc;
        this.wifi = wifi;
        this.mobileData = mobileData;
    }

    private String mcc;
    private String mnc;

    private int wifi;
    private int mobileData;

    public String getMcc() {
        return mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public String getMnc() {
        return mnc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    public int getWifi() {
        return wifi;
    }

    public void setWifi(int wifi) {
        this.wifi = wifi;
    }

    public int getMobileData() {
        return mobileData;
    }

    public void setMobileData(int mobileData) {
        this.mobileData = mobileData;
    }

    @Override
    public String toString() {
        return "ClientVoipPolicyRule{" +
                "mcc='" + mcc + '\'' +
                ", mnc='" + mnc + '\'' +
                ", wifi=" + wifi +
                ", mobileData=" + mobileData +
                '}';
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return null;
    }

}
