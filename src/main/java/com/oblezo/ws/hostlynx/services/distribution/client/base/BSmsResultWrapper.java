/*
 * Holds four result fields, at, st, or and fr, filled from a JSON object, from a token alone or
 * through setters, and printed by toString; fr is kept as an OperationFailureReasons constant.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class to handle SMS Result data
 */
public class BSmsResultWrapper extends BaseJsonObject implements Jsonable, Serializable {
    private String at;
    private String st;
    private boolean or;
    private OperationFailureReasons fr;

    public BSmsResultWrapper( JSONObject json ) {
        at = getJsonStringValue(json, "at");
        st = getJsonStringValue(json, "st");
        or = getJsonBooleanValue(json, "or");
        // Only a null or empty value leaves fr null; any other text, the word "null" included,
        // must match a constant name exactly or valueOf throws IllegalArgumentException.
        String fr = getJsonStringValue(json, "fr");
        if (fr != null && !fr.equals("")) {
            this.fr = OperationFailureReasons.valueOf(fr);
        }
    }
    /**
     * Sets only at; st and fr stay null and or stays false.
     */
    public BSmsResultWrapper( String aToken ) {
        at = aToken;
    }

    public BSmsResultWrapper() {
    }

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public String getSt() {
        return st;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public boolean isOr() {
        return or;
    }

    public void setOr(boolean or) {
        this.or = or;
    }

    public OperationFailureReasons getFr() {
        return fr;
    }

    public void setFr(OperationFailureReasons fr) {
        this.fr = fr;
    }

    @Override
    public String toString() {
        return "SmsResultWrapper{" +
                "at='" + at + '\'' +
                ", st='" + st + '\'' +
                ", or=" + or +
                ", fr=" + fr +
                '}';
    }

    /*****************
     * jsonable implementation methods
     */

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return null;
    }
}
