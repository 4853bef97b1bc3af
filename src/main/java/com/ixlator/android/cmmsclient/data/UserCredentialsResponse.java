/*
 * Holds a set of user credentials, namely a username, a password and a domain, parsed from a
 * JSONObject. The username is read from the JSON key "user", not "username".
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused,NullableProblems")
public class UserCredentialsResponse extends BaseJsonObject {

    private final String username;
    private final String password;
    private final String domain;

    UserCredentialsResponse(JSONObject json) throws JSONException {
        username = getJsonStringValue(json, "user");
        password = getJsonStringValue(json, "password");
        domain = getJsonStringValue(json, "domain");
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return null;
    }

}
