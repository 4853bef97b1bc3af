package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageUpdate;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BUiInfoUpdate extends BaseJsonObject implements Jsonable, Serializable {

    private List<ContentPageUpdate> cp;

    public BUiInfoUpdate() {
    }

    /**
     * cp always starts as an empty list, so it is never null after this constructor even when the
     * key is missing.
     */
    public BUiInfoUpdate( JSONObject jObj ) throws JSONException {
        cp = new ArrayList<>();
        Object o = getObjectValue(jObj, "cp");
        if (o != null) {
            // "cp" may hold a single page object or an array of them
            if (o instanceof JSONObject) {
                JSONObject cpObj = (JSONObject)o;
                ContentPageUpdate cp = new ContentPageUpdate(cpObj);
                this.cp.add(cp);
            } else {
                // Any value that is not an object is cast to JSONArray; another type throws
                // ClassCastException.
                JSONArray arr = (JSONArray) o;
                for (int i = 0; i < arr.length(); i++) {
                    // getJSONObject throws JSONException if an element is not an object, and the
                    // whole constructor fails.
                    JSONObject cpObj = arr.getJSONObject(i);
                    ContentPageUpdate cp = new ContentPageUpdate(cpObj);
                    this.cp.add(cp);
                }
            }
        }
    }

    public List<ContentPageUpdate> getCp() {
        return cp;
    }

    public void setCp(List<ContentPageUpdate> cp) {
        this.cp = cp;
    }

    @Override
    public String toString() {
        return "UiInfoUpdate{" +
                "contentPages=" + cp +
                '}';
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        // The pages go in as a JSONArray of their JSON objects; a null list leaves the key out.
        if (cp != null) {
            writeList(json, "cp", cp);
        }
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        // The pages are written as an array, each by its own toJsonString, which already escapes
        // its slashes.
        String s = "{" +
                "\"cp\":" + (cp == null ? null : jsonCollectionStr(cp, true)) + "}";
        return s;
    }
}
