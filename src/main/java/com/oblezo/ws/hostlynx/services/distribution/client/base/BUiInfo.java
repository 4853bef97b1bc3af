/*
 * Holds a string l and a list of ContentPageDescription items, filled through setters and written
 * out by toJsonObject or toJsonString.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageDescription;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BUiInfo extends BaseJsonObject implements Jsonable, Serializable {

    private String l;
    private List<ContentPageDescription> cp;

    public BUiInfo() {
    }

    public String getL() {
        return l;
    }

    public void setL(String l) {
        this.l = l;
    }

    public List<ContentPageDescription> getCp() {
        return cp;
    }

    public void setCp(List<ContentPageDescription> cp) {
        this.cp = cp;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("l", l);
        // The cast makes the compiler pick the put(String, Object) overload for the list; a null
        // list removes the key.
        json.put("cp", (Object) cp);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        String s = "{\"l\":\"" + l + "\"," +
                "\"cp\":" + jsonCollectionStr(cp, true) + "}";
        // Escapes every slash in the finished text, the part from jsonCollectionStr included; a
        // null l is written as "null".
        s =s.replace("/","\\/");
        return s;
    }
}
