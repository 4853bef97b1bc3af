/*
 * Holds the server's reply to a signup: notification text, phone number, username and password,
 * lists of known additional and social identities, a nested LoginResponse, and an attribute map
 * whose key name, passed to the base class, is "preferences". The constructor reads every field
 * from a JSONObject and throws JSONException when loginResponse is absent or not an object. The
 * identity lists accept either a single object or an array. toJsonObject and the hand-built
 * toJsonString turn the same data back into JSON, and toString gives a readable dump.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObjectWithAttributes;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"NullableProblems"})
class SignupResponse extends BaseJsonObjectWithAttributes implements Jsonable {

    private final String signupLoginNotification;
    private final String phoneNumber;
    private final String username;
    private final String password;
    // Filled only by the constructor and left empty when the JSON has no knownAdditionalIdentities
    // value; getters hand out a read-only view.
    private final List<AdditionalIdentity> knownAdditionalIdentities = new ArrayList<>();
    private final List<SocialIdentity> knownSocialIdentities = new ArrayList<>();
    private final LoginResponse loginResponse;

    SignupResponse(JSONObject json) throws JSONException {
        // Passes "preferences" to the base class; toString prints the attribute map under that
        // name through attributesKey.
        super("preferences");
        signupLoginNotification = getJsonStringValue(json, "signupLoginNotification");
        phoneNumber = getJsonStringValue(json, "phoneNumber");
        username = getJsonStringValue(json, "username");
        password = getJsonStringValue(json, "password");
        // The value may be one bare object or an array of objects, so both shapes are accepted:
        // {"id":1,...} yields a one-element list, and [{...},{...}] a two-element one.
        Object o = getObjectValue(json, "knownAdditionalIdentities");
        if (o != null) {
            if (o instanceof JSONObject) {
                JSONObject object = (JSONObject) o;
                knownAdditionalIdentities.add(new AdditionalIdentity(object));
            } else {
                // Any value that is not a JSONObject is cast to JSONArray, so a value of another
                // type, such as a string, throws ClassCastException; an array element that is not
                // an object makes getJSONObject throw JSONException.
                JSONArray array = (JSONArray) o;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    knownAdditionalIdentities.add(new AdditionalIdentity(object));
                }
            }
        }
        o = getObjectValue(json, "knownSocialIdentities");
        if (o != null) {
            if (o instanceof JSONObject) {
                JSONObject object = (JSONObject) o;
                knownSocialIdentities.add(new SocialIdentity(object));
            } else {
                JSONArray array = (JSONArray) o;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    knownSocialIdentities.add(new SocialIdentity(object));
                }
            }
        }
        // Unlike the identity lists, loginResponse is required, so construction stops here before
        // the attributes are read.
        o = getObjectValue(json, "loginResponse");
        if (o == null  ||  !(o instanceof JSONObject)) {
            throw new JSONException("Missing loginResponse");
        }
        loginResponse = new LoginResponse((JSONObject) o);
        readAttributes(json);
    }

    String getSignupLoginNotification() {
        return signupLoginNotification;
    }

    String getPhoneNumber() {
        return phoneNumber;
    }

    String getUsername() {
        return username;
    }

    String getPassword() {
        return password;
    }

    List<AdditionalIdentity> getKnownAdditionalIdentities() {
        // Callers get a read-only view; the backing list stays owned by this object.
        return Collections.unmodifiableList(knownAdditionalIdentities);
    }

    List<SocialIdentity> getKnownSocialIdentities() {
        return Collections.unmodifiableList(knownSocialIdentities);
    }

    LoginResponse getLoginResponse() {
        return loginResponse;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject object = new JSONObject();
        // Attributes go in first, so a named field put afterwards under the same key replaces that
        // attribute in the result.
        writeAttributes(object);
        writeList(object, "knownAdditionalIdentities", knownAdditionalIdentities);
        writeList(object, "knownSocialIdentities", knownSocialIdentities);
        object.put("signupLoginNotification", signupLoginNotification);
        object.put("phoneNumber", phoneNumber);
        object.put("username", username);
        object.put("password", password);
        object.put("loginResponse", loginResponse.toJsonObject());
        return object;
    }

    @Override
    public String toJsonString() throws JSONException {
        // Builds the text by hand in a fixed order: the four string fields, the identity lists,
        // then the attributes, with loginResponse last; string values are placed between quotes
        // exactly as they are.
        StringBuilder json = new StringBuilder();
        json.append("{");
        json.append("\"signupLoginNotification\":\"")
                .append(signupLoginNotification)
                .append("\",");
        json.append("\"phoneNumber\":\"")
                .append(phoneNumber)
                .append("\",");
        json.append("\"username\":\"")
                .append(username)
                .append("\",");
        json.append("\"password\":\"")
                .append(password)
                .append("\"");
        // An empty list is left out entirely. The leading comma works because the password pair is
        // always written before it.
        if (!knownAdditionalIdentities.isEmpty()) {
            json.append(",\"knownAdditionalIdentities\":")
                    .append(jsonCollectionStr(knownAdditionalIdentities, true));
        }
        if (!knownSocialIdentities.isEmpty()) {
            json.append(",\"knownSocialIdentities\":")
                    .append(jsonCollectionStr(knownSocialIdentities, true));
        }
        attributesToJsonString(json);
        // loginResponse is kept last so its text can be appended after the slash replacement and
        // is not escaped a second time.
        json.append(",\"loginResponse\":");
        // Every slash in the finished text is escaped, including any inside values, e.g. "a/b"
        // becomes "a\/b". The nested login response's output already has its slashes escaped.
        return json.toString().replace("/", "\\/") + loginResponse.toJsonString() + "}";
    }

    @Override
    public String toString() {
        // Lists are printed through their elements' toString, and the attribute map is printed
        // under the key name given to the base class.
        return "SignupResponse{" +
                "signupLoginNotification='" + signupLoginNotification + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", knownAdditionalIdentities=" + knownAdditionalIdentities +
                ", knownSocialIdentities=" + knownSocialIdentities +
                ", " + attributesKey + "=" + attributes +
                '}';
    }
}
