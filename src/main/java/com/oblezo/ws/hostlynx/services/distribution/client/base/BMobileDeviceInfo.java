package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for the information maintained about a mobile device.<br>
 */
public class BMobileDeviceInfo extends BaseJsonObject implements Jsonable, Serializable {

    /**
     * A unique specific device ID (IMEI or MEID).
     */
    public String imei = "";
    /**
     * The Unique Subscriber ID code.
     */
    public String imsi = "";

    /**
     * The UUID for this particular application’s installation.
     */
    public String uuid = "";

    /**
     * The WiFi Mac address.
     */
    public String mac = "";

    /**
     * The MSISDN (Mobile Subscriber Integrated Services Digital Network Number) the phone number.
     */
    public String msisdn = "";

    /**
     * Device identifier - it may be IMEI or not.
     */
    public String di = "";

    /**
     * The OS identifier.
     */
    public String oi = "";

    /**
     * Version Major
     */
    public int vmj = 0;

    /**
     * Version Minor
     */
    public int vmn = 0;

    /**
     * Version Patch
     */
    public int vpt = 0;

    /**
     * Version Branch
     */
    public String vbr = "";

    /**
     * Platform identifier
     */
    public String pi = "";

    /**
     * Blank constructor.
     */
    public BMobileDeviceInfo() {

    }

    /**
     * Load  data members from JSON.
     *
     * @param jsonObject the JSON object
     */
    public BMobileDeviceInfo(JSONObject jsonObject) {
        // Each field is read through the base class helpers, so what an absent key yields depends
        // on those helpers rather than on the empty-string defaults above.
        this.imei = getJsonStringValue(jsonObject, "imei");
        this.imsi = getJsonStringValue(jsonObject, "imsi");
        this.uuid = getJsonStringValue(jsonObject, "uuid");
        this.mac = getJsonStringValue(jsonObject, "mac");
        this.msisdn = getJsonStringValue(jsonObject, "msisdn");
        this.di = getJsonStringValue(jsonObject, "di");
        this.oi = getJsonStringValue(jsonObject, "oi");
        this.vbr = getJsonStringValue(jsonObject, "vbr");
        this.pi = getJsonStringValue(jsonObject, "pi");
        // Version parts are read as integers, although toJsonString writes them as quoted strings;
        // reading that output back relies on the helper accepting numeric strings.
        this.vmj = getJsonIntValue(jsonObject, "vmj");
        this.vmn = getJsonIntValue(jsonObject, "vmn");
        this.vpt = getJsonIntValue(jsonObject, "vpt");
    }


    /**
     * Gets the pi.
     *
     * @return the pi
     */
    public String getPi() {
        return pi;
    }

    /**
     * Sets the pi.
     *
     * @param pi the new pi
     */
    public void setPi(String pi) {
        this.pi = pi;
    }

    /**
     * Gets the vmj.
     *
     * @return the vmj
     */
    public int getVmj() {
        return vmj;
    }

    /**
     * Sets the vmj.
     *
     * @param vmj the new vmj
     */
    public void setVmj(int vmj) {
        this.vmj = vmj;
    }

    /**
     * Gets the vmn.
     *
     * @return the vmn
     */
    public int getVmn() {
        return vmn;
    }

    /**
     * Sets the vmn.
     *
     * @param vmn the new vmn
     */
    public void setVmn(int vmn) {
        this.vmn = vmn;
    }

    /**
     * Gets the vpt.
     *
     * @return the vpt
     */
    public int getVpt() {
        return vpt;
    }

    /**
     * Sets the vpt.
     *
     * @param vpt the new vpt
     */
    public void setVpt(int vpt) {
        this.vpt = vpt;
    }

    /**
     * Gets the vbr.
     *
     * @return the vbr
     */
    public String getVbr() {
        return vbr;
    }

    /**
     * Sets the vbr.
     *
     * @param vbr the new vbr
     */
    public void setVbr(String vbr) {
        this.vbr = vbr;
    }

    /**
     * Gets the oi.
     *
     * @return the oi
     */
    public String getOi() {
        return oi;
    }

    /**
     * Sets the oi.
     *
     * @param oi the new oi
     */
    public void setOi(String oi) {
        this.oi = oi;
    }

    /**
     * Gets the imei.
     *
     * @return the imei
     */
    public String getImei() {
        return imei;
    }

    /**
     * Sets the imei.
     *
     * @param imei the new imei
     */
    public void setImei(String imei) {
        this.imei = imei;
    }

    /**
     * Gets the imsi.
     *
     * @return the imsi
     */
    public String getImsi() {
        return imsi;
    }

    /**
     * Sets the imsi.
     *
     * @param imsi the new imsi
     */
    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    /**
     * Gets the uuid.
     *
     * @return the uuid
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * Sets the uuid.
     *
     * @param uuid the new uuid
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Gets the mac.
     *
     * @return the mac
     */
    public String getMac() {
        return mac;
    }

    /**
     * Sets the mac.
     *
     * @param mac the new mac
     */
    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * Gets the msisdn.
     *
     * @return the msisdn
     */
    public String getMsisdn() {
        return msisdn;
    }

    /**
     * Sets the msisdn.
     *
     * @param msisdn the new msisdn
     */
    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    /**
     * Gets the di.
     *
     * @return the di
     */
    public String getDi() {
        return di;
    }

    /**
     * Sets the di.
     *
     * @param di the new di
     */
    public void setDi(String di) {
        this.di = di;
    }

    /**
     * Full versionName string.
     *
     * @return the version string.
     */
    public String fullVersionString(){
        // Joins the three version numbers with dots, then the branch after another dot and the
        // platform after an underscore: 2, 5, 1, branch rc and platform and give 2.5.1.rc_and.
        return String.valueOf(vmj)  + "." +
                String.valueOf(vmn) + "." +
                String.valueOf(vpt) + "." +
                vbr + "_" +
                pi;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BMobileDeviceInfo that = (BMobileDeviceInfo) o;

        // Every one of the twelve fields takes part, so two records differing only in, say, msisdn
        // are not equal.
        if (vmj != that.vmj) return false;
        if (vmn != that.vmn) return false;
        if (vpt != that.vpt) return false;
        if (di != null ? !di.equals(that.di) : that.di != null)
            return false;
        if (imei != null ? !imei.equals(that.imei) : that.imei != null) return false;
        if (mac != null ? !mac.equals(that.mac) : that.mac != null) return false;
        if (imsi != null ? !imsi.equals(that.imsi) : that.imsi != null) return false;
        if (oi != null ? !oi.equals(that.oi) : that.oi != null) return false;
        if (pi != null ? !pi.equals(that.pi) : that.pi != null)
            return false;
        if (uuid != null ? !uuid.equals(that.uuid) : that.uuid != null) return false;
        if (msisdn != null ? !msisdn.equals(that.msisdn) : that.msisdn != null) return false;
        if (vbr != null ? !vbr.equals(that.vbr) : that.vbr != null)
            return false;

        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the same twelve fields as equals, which keeps equal objects at equal hash codes;
        // any field added to one must be added to the other.
        int result = imei != null ? imei.hashCode() : 0;
        result = 31 * result + (mac != null ? mac.hashCode() : 0);
        result = 31 * result + (imsi != null ? imsi.hashCode() : 0);
        result = 31 * result + (uuid != null ? uuid.hashCode() : 0);
        result = 31 * result + (msisdn != null ? msisdn.hashCode() : 0);
        result = 31 * result + (di != null ? di.hashCode() : 0);
        result = 31 * result + (oi != null ? oi.hashCode() : 0);
        result = 31 * result + vmj;
        result = 31 * result + vmn;
        result = 31 * result + vpt;
        result = 31 * result + (vbr != null ? vbr.hashCode() : 0);
        result = 31 * result + (pi != null ? pi.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // getClass() prints as "class " followed by the full type name, not the simple name.
        return getClass() +
                " {imei='" + imei + '\'' +
                ", imsi='" + imsi + '\'' +
                ", uuid='" + uuid + '\'' +
                ", macAddress='" + mac + '\'' +
                ", msisdn='" + msisdn + '\'' +
                ", deviceIdentifier='" + di + '\'' +
                ", osIdentifier='" + oi + '\'' +
                ", versionMajor=" + vmj +
                ", versionMinor=" + vmn +
                ", versionPatch=" + vpt +
                ", versionBranch='" + vbr + '\'' +
                ", platformIdentifier='" + pi + '\'' +
                '}';
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("imei", imei);
        jsonObject.put("imsi", imsi);
        jsonObject.put("uuid", uuid);
        jsonObject.put("mac", mac);
        jsonObject.put("msisdn", msisdn);
        jsonObject.put("di", di);
        jsonObject.put("oi", oi);
        // Numbers are stored as JSON numbers here but as quoted strings in toJsonString.
        jsonObject.put("vmj", vmj);
        jsonObject.put("vmn", vmn);
        jsonObject.put("vpt", vpt);
        jsonObject.put("vbr", vbr);
        jsonObject.put("pi", pi);

        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        // Unlike the other wrappers this one does not escape slashes, and no value is escaped, so
        // a quote in any field yields invalid JSON.
        String finalResult = "{\"imei\":\"" + imei + "\"," +
                "\"imsi\":\"" + imsi + "\"," +
                "\"uuid\":\"" + uuid + "\"," +
                "\"mac\":\"" + mac + "\"," +
                "\"msisdn\":\"" + msisdn + "\"," +
                "\"di\":\"" + di + "\"," +
                "\"oi\":\"" + oi + "\"," +
                "\"vmj\":\"" + vmj + "\"," +
                "\"vmn\":\"" + vmn + "\"," +
                "\"vpt\":\"" + vpt + "\"," +
                "\"vbr\":\"" + vbr + "\"," +
                "\"pi\":\"" + pi + "\"}";

        return finalResult;

    }

}
