package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds an mcc and mnc pair with integer wifi and mobileData values. It is built either from
 * values or from a JSON object with those four key names. Unlike the other Jsonable types here,
 * every field can be changed through setters and toJsonObject returns null. Implementing
 * Serializable lets instances travel as serialized Java objects.
 */
public class ClientVoipPolicyRule extends BaseJsonObject implements Jsonable, Serializable {
    private String mcc;
    private String mnc;
    private int wifi;
    private int mobileData;

    public ClientVoipPolicyRule(String mcc, String mnc, int wifi, int mobileData) {
        this.mcc = mcc;
        this.mnc = mnc;
        this.wifi = wifi;
        this.mobileData = mobileData;
    }

    /**
     * Reads the four fields from keys of the same names, and declares no checked JSONException.
     */
    public ClientVoipPolicyRule(JSONObject jsonClientVoipPolicy) {
        mcc = getJsonStringValue(jsonClientVoipPolicy, "mcc");
        mnc = getJsonStringValue(jsonClientVoipPolicy, "mnc");
        wifi = getJsonIntValue(jsonClientVoipPolicy, "wifi");
        mobileData = getJsonIntValue(jsonClientVoipPolicy, "mobileData");
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return null;
    }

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
}
