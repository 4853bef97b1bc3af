/*
 * Reads two string values from a JSONObject under keys "sn" and "fn" using the inherited
 * getJsonStringValue helper, and writes them back out either as a JSONObject or as a hand-built
 * JSON string.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BShortNumber extends BaseJsonObject implements Jsonable, Serializable {

    private String sn;
    private String fn;

    public BShortNumber() {
    }

    public BShortNumber(JSONObject jo) {
        sn = getJsonStringValue(jo, "sn");
        fn = getJsonStringValue(jo, "fn");
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String shortNumber) {
        this.sn = shortNumber;
    }

    public String getFn() {
        return fn;
    }

    public void setFn(String fullNumber) {
        this.fn = fullNumber;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jo = new JSONObject();
        // With org.json, putting a null value drops the key, so an unset field is absent from this
        // object.
        jo.put("sn", this.sn);
        jo.put("fn", this.fn);
        return jo;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();
        // Each value is appended as is between quotes, so a null field comes out as the text
        // "null" in quotes rather than being left out as in toJsonObject.
        sb.append("{\"sn\":").append("\"").append(sn).append("\"");
        sb.append(",\"fn\":").append("\"").append(fn).append("\"");
        sb.append("}");
        // Every slash is written as backslash-slash, so "12/34" becomes "12\/34".
        return sb.toString().replace("/", "\\/");
    }
}
