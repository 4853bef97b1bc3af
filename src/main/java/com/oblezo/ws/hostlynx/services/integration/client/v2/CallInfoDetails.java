/*
 * Holds one call record read from JSON: a GMT time as a long, plus the replaces, call id and
 * caller strings. The fields are final, so the values are fixed once the JSON constructor has run,
 * and toJsonObject writes them back under the same keys.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.rest.android.cmsclient.data.BaseJsonObject;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CallInfoDetails extends BaseJsonObject implements Serializable {

    private final long gmtTime;
    private final String replaces;
    private final String callId;
    private final String caller;


    /**
     * This is the only constructor; each field is read once through the BaseJsonObject helpers, so
     * how missing keys turn out depends on those helpers.
     */
    public CallInfoDetails(JSONObject object) {


        gmtTime = getJsonLongValue(object, "gmtTime");
        replaces = getJsonStringValue(object, "replaces");
        callId = getJsonStringValue(object, "callId");
        caller = getJsonStringValue(object, "caller");

    }


    /**
     * A null string field is left out, because org.json removes a key that is put with a null
     * value.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jso = new JSONObject();
        jso.put("gmtTime", gmtTime);
        jso.put("replaces", replaces);
        jso.put("callId", callId);
        jso.put("caller", caller);

        return jso;
    }

    public long getGmtTime() {
        return gmtTime;
    }

    public String getReplaces() {
        return replaces;
    }

    public String getCallId() {
        return callId;
    }

    public String getCaller() {
        return caller;
    }

    @Override
    public String toString() {
        return "CmpnsConfiguration{" +
                "gmtTime='" + gmtTime + '\'' +
                ", replaces=" + replaces +
                ", callId=" + callId +
                ", caller='" + caller + '\'' +
                '}';
    }
}
