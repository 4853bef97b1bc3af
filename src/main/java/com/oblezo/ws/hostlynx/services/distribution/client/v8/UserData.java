/*
 * Holds a user's email address and mobile number, which are parsed from and written to JSON under
 * the short keys e and m. The parsing constructor, toJsonObject and toJsonString all use those
 * same two keys.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v8;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData extends BaseJsonObject implements Jsonable, Serializable {
    private String emailAddress;
    private String mobileNumber;

    public UserData(JSONObject jsonObject) {
        this.setEmailAddress(getJsonStringValue(jsonObject, "e"));
        this.setMobileNumber(getJsonStringValue(jsonObject, "m"));
    }

    public UserData() {
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    @Override
    public String toString() {
        return "UserData" +
                "{e=" + emailAddress +
                ", m=" + mobileNumber +
                '}';
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // A null field leaves its key out, since put removes any key that is given null.
        jsonObject.put("e", this.emailAddress);
        jsonObject.put("m", this.mobileNumber);
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        // A null field is written as the quoted text null rather than as a JSON null.
        String json = "{" +
                "\"e\":" + "\"" + this.emailAddress + "\"" +
                "," +
                "\"m\":" + "\"" + this.mobileNumber + "\"" +
                '}';
        return json.replace("/", "\\/");
    }
}
