/*
 * Holds a prefix rule made of an operation string, an access point name and a count of characters
 * to remove, and converts it to and from JSON under the short keys op, ap and noctr.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BPrefixManipulator extends BaseJsonObject implements Jsonable, Serializable {

    private String operation;
    private String accessPointName;
    private int noctr; //Number of characters to remove


    public BPrefixManipulator() {
    }

    /**
     * Fills all three fields from the op, ap and noctr keys through the base class helpers.
     */
    public BPrefixManipulator(JSONObject jsonObject) {
        this.operation = getJsonStringValue(jsonObject, "op");
        this.accessPointName = getJsonStringValue(jsonObject, "ap");
        this.noctr = getJsonIntValue(jsonObject, "noctr");
    }

    public String getOp() {
        return operation;
    }

    public void setOp(String op) {
        this.operation = op;
    }

    public String getAp() {
        return accessPointName;
    }

    public void setAp(String ap) {
        this.accessPointName = ap;
    }

    public int getNoctr() {
        return noctr;
    }

    public void setNoctr(int noctr) {
        this.noctr = noctr;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("op", operation);
        jsonObject.put("ap", accessPointName);
        jsonObject.put("noctr", noctr);

        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        // The text is built by concatenation rather than through JSONObject, so noctr is written
        // quoted: a count of 3 gives "noctr":"3", while toJsonObject writes the number 3.
        String finalResult = "{\"op\":\"" + operation + "\"," +
                "\"ap\":\"" + accessPointName + "\"," +
                "\"noctr\":\"" + noctr + "\"}";
        // Escapes every forward slash in the whole text, values included, so an ap of a/b comes
        // out as a\/b.
        finalResult = finalResult.replace("/", "\\/");

        return finalResult;
    }
}
