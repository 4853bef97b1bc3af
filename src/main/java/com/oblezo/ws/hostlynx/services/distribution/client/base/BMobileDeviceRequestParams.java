package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request parameters describing a user's mobile device and its connection.
 */
public class BMobileDeviceRequestParams extends BaseJsonObject implements Jsonable, Serializable {


    private String uid = ""; //Unique User Id
    private String authToken = ""; // Authorization Token
    private String clientToken = ""; // Client Token
    private DistributionEnums.MobileTransports cnt; // Connection Type
    private BMobileDeviceInfo mobileDeviceInfo; // Information about the mobile device
    private String mobileCountryCode = "";
    private String mobileNetworkCode = "";
    private float gpsLatitude; // GPS latitude coordinate
    private float gpsLongitude; // GPS longitude coordinate
    private DistributionEnums.NetworkType networkType; // Network Type

    /**
     * Instantiates a new BMobileDeviceRequestParams instance.
     *
     * @param uuid the unique user id.
     */
    public BMobileDeviceRequestParams(String uuid) {
        // The parameter is called uuid but is stored as the user id, not as the device uuid in
        // BMobileDeviceInfo.
        this.uid = uuid;
    }

    /**
     * Instantiates a new BMobileDeviceRequestParams instance.
     *
     * @param jsonObject the JSON object.
     */
    public BMobileDeviceRequestParams(JSONObject jsonObject) throws JSONException {
        // The short keys read here (at, ct, mcc, mnc, gpst, gpsn, cnt, nt, mdi) must match those
        // written by toJsonObject and toJsonString.
        this.uid = getJsonStringValue(jsonObject, "uid");
        this.authToken = getJsonStringValue(jsonObject, "at");
        this.clientToken = getJsonStringValue(jsonObject, "ct");
        this.mobileCountryCode = getJsonStringValue(jsonObject, "mcc");
        this.mobileNetworkCode = getJsonStringValue(jsonObject, "mnc");
        // Coordinates are read as doubles and narrowed to float, so precision beyond about seven
        // significant digits is lost.
        this.gpsLatitude = (float) getJsonDoubleValue(jsonObject, "gpst");
        this.gpsLongitude = (float) getJsonDoubleValue(jsonObject, "gpsn");
        // Enum.valueOf throws IllegalArgumentException for a name that is not a constant and
        // NullPointerException for null, so an unknown or absent connection type fails the whole
        // constructor.
        this.cnt = DistributionEnums.MobileTransports.valueOf(getJsonStringValue(jsonObject, "cnt"));
        this.networkType = DistributionEnums.NetworkType.valueOf(getJsonStringValue(jsonObject, "nt"));

        // The device info is required: a missing or non-object mdi ends construction with a
        // JSONException, after the other fields have already been read.
        Object jsonMdi = getObjectValue(jsonObject, "mdi");

        if (jsonMdi != null && jsonMdi instanceof JSONObject){
            this.mobileDeviceInfo = new BMobileDeviceInfo((JSONObject) jsonMdi);
        } else {
            throw new JSONException("Missing BMobileDeviceInfo");
        }

    }

    /**
     * Gets the ct.
     *
     * @return the ct
     */
    public String getCt() {
        return clientToken;
    }

    /**
     * Sets the ct.
     *
     * @param ct the new ct
     */
    public void setCt(String ct) {
        this.clientToken = ct;
    }

    /**
     * Gets the cnt.
     *
     * @return the cnt
     */
    public DistributionEnums.MobileTransports getCnt() {
        return cnt;
    }

    /**
     * Sets the cnt.
     *
     * @param cnt the new cnt
     */
    public void setCnt(DistributionEnums.MobileTransports cnt) {
        this.cnt = cnt;
    }

    /**
     * Gets the authorization token.
     *
     * @return the authorization token.
     */
    public String getAt() {
        return authToken;
    }

    /**
     * Sets the authorization token.
     *
     * @param at the new authorization token.
     */
    public void setAt(String at) {
        this.authToken = at;
    }

    /**
     * Gets the user id.
     *
     * @return the user id.
     */
    public String getUid() {
        return uid;
    }

    /**
     * Sets the user id.
     *
     * @param uid the new user id.
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Gets the mdi.
     *
     * @return the mdi
     */
    public BMobileDeviceInfo getMdi() {
        return mobileDeviceInfo;
    }

    /**
     * Sets the mdi.
     *
     * @param mdi the new mdi
     */
    public void setMdi(BMobileDeviceInfo mdi) {
        this.mobileDeviceInfo = mdi;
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
     * Gets the gpst.
     *
     * @return the gpst
     */
    public float getGpst() {
        return gpsLatitude;
    }

    /**
     * Sets the gpst.
     *
     * @param gpst the new gpst
     */
    public void setGpst(float gpst) {
        this.gpsLatitude = gpst;
    }

    /**
     * Gets the gpsn.
     *
     * @return the gpsn
     */
    public float getGpsn() {
        return gpsLongitude;
    }

    /**
     * Sets the gpsn.
     *
     * @param gpsn the new gpsn
     */
    public void setGpsn(float gpsn) {
        this.gpsLongitude = gpsn;
    }

    /**
     * Gets the nt.
     *
     * @return the nt
     */
    public DistributionEnums.NetworkType getNt() {
        return networkType;
    }

    /**
     * Sets the nt.
     *
     * @param nt the new nt
     */
    public void setNt(DistributionEnums.NetworkType nt) {
        this.networkType = nt;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BMobileDeviceRequestParams that = (BMobileDeviceRequestParams) o;

        // Only the device info and user id count for equality; tokens, codes, coordinates and
        // network settings are ignored.
        if (mobileDeviceInfo != null ? !mobileDeviceInfo.equals(that.mobileDeviceInfo) : that.mobileDeviceInfo != null)
            return false;
        if (uid != null ? !uid.equals(that.uid) : that.uid != null) return false;

        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int result;
        // Hashes the same two fields that equals compares.
        result = (uid != null ? uid.hashCode() : 0);
        result = 31 * result + (mobileDeviceInfo != null ? mobileDeviceInfo.hashCode() : 0);
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return getClass() +
                " {authToken='" + authToken + '\'' +
                ", clientToken='" + clientToken + '\'' +
                ", uniqueUserIdentifier='" + uid + '\'' +
                ", mobileDeviceInfo=" + mobileDeviceInfo.toString() +
                ", mcc='" + mobileCountryCode + '\'' +
                ", mnc='" + mobileNetworkCode + '\'' +
                ", gpsLatitude=" + gpsLatitude +
                ", gpsLongitude=" + gpsLongitude +
                ", connectionType=" + cnt +
                ", networkType=" + networkType +
                '}';
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("uid", uid);
        jsonObject.put("at", authToken);
        jsonObject.put("ct", clientToken);
        jsonObject.put("mcc", mobileCountryCode);
        jsonObject.put("mnc", mobileNetworkCode);
        // Floats go in as JSON numbers here but as quoted strings in toJsonString.
        jsonObject.put("gpst", gpsLatitude);
        jsonObject.put("gpsn", gpsLongitude);
        jsonObject.put("cnt", cnt);
        jsonObject.put("nt", networkType);
        jsonObject.put("mdi", mobileDeviceInfo != null ? mobileDeviceInfo.toJsonObject() : null);

        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {

        // The device info is embedded as a nested object rather than a quoted string, and this
        // throws NullPointerException when it is unset.
        String finalResult = "{\"uid\":\"" + uid + "\"," +
                "\"at\":\"" + authToken + "\"," +
                "\"ct\":\"" + clientToken + "\"," +
                "\"mcc\":\"" + mobileCountryCode + "\"," +
                "\"mnc\":\"" + mobileNetworkCode + "\"," +
                "\"gpst\":\"" + gpsLatitude + "\"," +
                "\"gpsn\":\"" + gpsLongitude + "\"," +
                "\"cnt\":\"" + cnt + "\"," +
                "\"nt\":\"" + networkType + "\"," +
                "\"mdi\":" + mobileDeviceInfo.toJsonString() + "}";

        return finalResult;
    }
}
