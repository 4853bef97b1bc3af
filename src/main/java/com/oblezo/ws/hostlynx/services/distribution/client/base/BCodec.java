/*
 * Carries one codec entry, made of nine short-named settings plus a configuration string, and
 * converts it between a JSONObject and Java fields. The JSON constructor, toJsonObject and
 * toJsonString all use the same keys, with configuration kept under "conf". toString prints the
 * same values under different labels.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BCodec extends BaseJsonObject implements Jsonable, Serializable {

    private String cdc;
    private String pr;
    private int pt;
    private int jbs;
    private int ptm;
    private int ect;
    private int ecp;
    private int nsp;
    private int vadp;
    /**
     * Kept under the JSON key "conf", not "configuration", in the constructor and in both
     * serializers.
     */
    private String configuration;

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    /**
     * Leaves every int at 0 and the three strings null until the setters run.
     */
    public BCodec()
    {}

    /**
     * Each key matches the same-named field except configuration, which is read from "conf". The
     * values are read through BaseJsonObject's getJsonStringValue and getJsonIntValue helpers.
     */
    public BCodec(JSONObject jsonObject) {
        this.cdc = getJsonStringValue(jsonObject, "cdc");
        this.pr = getJsonStringValue(jsonObject, "pr");
        this.pt = getJsonIntValue(jsonObject, "pt");
        this.jbs = getJsonIntValue(jsonObject, "jbs");
        this.ptm = getJsonIntValue(jsonObject, "ptm");
        this.ect = getJsonIntValue(jsonObject, "ect");
        this.ecp = getJsonIntValue(jsonObject, "ecp");
        this.nsp = getJsonIntValue(jsonObject, "nsp");
        this.vadp = getJsonIntValue(jsonObject, "vadp");
        this.configuration = getJsonStringValue(jsonObject, "conf");
    }

    public String getCdc() {
        return cdc;
    }

    public void setCdc(String cdc) {
        this.cdc = cdc;
    }

    public int getPt() {
        return pt;
    }

    public void setPt(int pt) {
        this.pt = pt;
    }

    public String getPr() {
        return pr;
    }

    public void setPr(String pr) {
        this.pr = pr;
    }

    public int getJbs() {
        return jbs;
    }

    public void setJbs(int jbs) {
        this.jbs = jbs;
    }

    public int getPtm() {
        return ptm;
    }

    public void setPtm(int ptm) {
        this.ptm = ptm;
    }

    public int getEct() {
        return ect;
    }

    public void setEct(int ect) {
        this.ect = ect;
    }

    public int getEcp() {
        return ecp;
    }

    public void setEcp(int ecp) {
        this.ecp = ecp;
    }

    public int getNsp() {
        return nsp;
    }

    public void setNsp(int nsp) {
        this.nsp = nsp;
    }

    public int getVadp() {
        return vadp;
    }

    public void setVadp(int vadp) {
        this.vadp = vadp;
    }

    /**
     * Only the conf label matches its JSON key; the others use longer names. Values are printed
     * without quoting or escaping, so this text cannot be parsed back as JSON.
     */
    @Override
    public String toString() {
        return "Codec{" +
                "codec='" + cdc + '\'' +
                ", payloadType=" + pt +
                ", params='" + pr + '\'' +
                ", jitterBufferSize=" + jbs +
                ", ptime=" + ptm +
                ", echoCancellationType=" + ect +
                ", echoCancellationParam=" + ecp +
                ", noiseSupressionParam=" + nsp +
                ", conf=" + configuration +
                ", vadParam=" + vadp +
                '}';
    }

    /**
     * All ten fields go in under their keys, with the ints stored as numbers. A null cdc, pr or
     * configuration drops its key, because org.json's put removes a key when given null.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cdc", this.cdc);
        jsonObject.put("pt", this.pt);
        jsonObject.put("jbs", this.jbs);
        jsonObject.put("pr", this.pr);
        jsonObject.put("ptm", this.ptm);
        jsonObject.put("ect", this.ect);
        jsonObject.put("ecp", this.ecp);
        jsonObject.put("nsp", this.nsp);
        jsonObject.put("vadp", this.vadp);
        jsonObject.put("conf", this.configuration);
        return jsonObject;
    }

    /**
     * Every value is quoted, so the ints come out as strings, e.g. a pt of 8 is written as
     * "pt":"8". A null string field is written as the quoted text "null", and after assembly each
     * "/" in the text becomes "\/".
     */
    @Override
    public String toJsonString() throws JSONException {
        String res = "{\"cdc\":\"" + this.cdc
                + "\",\"pt\":\"" + this.pt
                +"\",\"pr\":\"" + this.pr
                +"\",\"jbs\":\"" + this.jbs
                +"\",\"ptm\":\"" + this.ptm
                +"\",\"ect\":\"" + this.ect
                +"\",\"ecp\":\"" + this.ecp
                +"\",\"nsp\":\"" + this.nsp
                +"\",\"conf\":\"" + this.configuration
                +"\",\"vadp\":\"" + this.vadp + "\"}";
        return res.replace("/", "\\/");
    }
}
