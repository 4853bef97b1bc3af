package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing additional identity
 * that was linked to system
 */
@SuppressWarnings({"unused", "WeakerAccess"})
class AdditionalIdentity extends BaseJsonObject implements Jsonable {

    private final String phoneNumber;
    private final long id;

    // Reads both fields through the base helpers; what happens on missing keys depends on those
    // helpers.
    AdditionalIdentity(JSONObject jsonObject) throws JSONException {

        this.phoneNumber = getJsonStringValue(jsonObject, "phoneNumber");
        this.id = getJsonLongValue(jsonObject, "id");

    }

    long getId() {
        return id;
    }

    String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("phoneNumber", phoneNumber);
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        // Built by hand with no escaping of quotes or backslashes in the phone number. Every "/"
        // becomes "\/", so "a/b" is written as "a\/b", which JSON reads back as "a/b".
        return ("{" +
                "\"id\":" + id + ","  +
                "\"phoneNumber\":\"" + phoneNumber + "\"" +
                "}").replace("/", "\\/");
    }

    @Override
    public String toString() {
        return "AdditionalIdentity{" +
                "id=" + id +
                ", phoneNumber='" + phoneNumber + '\'' +
                '}';
    }
}
