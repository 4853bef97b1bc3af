/*
 * Splits a social contacts reply into two lists: contacts who use the application, each a
 * SocialApplicationContact, and contacts who do not, each a plain SocialContact. The constructor
 * fills both lists from a JSONObject. For each key it accepts either a single object or an array,
 * and it leaves the list empty when the key is absent. Getters return read-only views, and the two
 * serializers write the lists back out.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("NullableProblems")
public class SocialContactsResponse extends BaseJsonObject implements Jsonable {

    private final List<SocialApplicationContact> applicationUsers = new ArrayList<>();
    private final List<SocialContact> nonApplicationUsers = new ArrayList<>();

    SocialContactsResponse(JSONObject json) throws JSONException {
        // A single object becomes a one-element list, and an array gives one element per entry;
        // any other value is cast to JSONArray and throws ClassCastException.
        Object o = getObjectValue(json, "applicationUsers");
        if (o != null) {
            if (o instanceof JSONObject) {
                JSONObject object = (JSONObject) o;
                applicationUsers.add(new SocialApplicationContact(object));
            } else {
                JSONArray array = (JSONArray) o;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    applicationUsers.add(new SocialApplicationContact(object));
                }
            }
        }
        // Parsed the same way as applicationUsers, but each entry becomes a plain SocialContact.
        o = getObjectValue(json, "nonApplicationUsers");
        if (o != null) {
            if (o instanceof JSONObject) {
                JSONObject object = (JSONObject) o;
                nonApplicationUsers.add(new SocialContact(object));
            } else {
                JSONArray array = (JSONArray) o;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    nonApplicationUsers.add(new SocialContact(object));
                }
            }
        }
    }

    /**
     * Read-only view; the list itself is never exposed for changes.
     */
    public List<SocialApplicationContact> getApplicationUsers() {
        return Collections.unmodifiableList(applicationUsers);
    }

    public List<SocialContact> getNonApplicationUsers() {
        return Collections.unmodifiableList(nonApplicationUsers);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        writeList(json, "applicationUsers", applicationUsers);
        writeList(json, "nonApplicationUsers", nonApplicationUsers);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder json = new StringBuilder();
        json.append("{");
        // Records whether a key has been written yet, so the second key gets a comma only when the
        // first came before it. Both lists empty gives {}, and only nonApplicationUsers gives
        // {"nonApplicationUsers":...} with no leading comma.
        boolean noElements = true;
        if (!applicationUsers.isEmpty()) {
            noElements = false;
            json.append("\"applicationUsers\":").append(jsonCollectionStr(applicationUsers, true));
        }
        if (!nonApplicationUsers.isEmpty()) {
            if (!noElements) {
                json.append(",");
            }
            json.append("\"nonApplicationUsers\":").append(jsonCollectionStr(nonApplicationUsers, true));
        }
        json.append("}");
        // Nested elements' output already has its slashes escaped.
        return json.toString();
    }

    @Override
    public String toString() {
        return "SocialContactsResponse{" +
                "applicationUsers=" + applicationUsers +
                ", nonApplicationUsers=" + nonApplicationUsers +
                '}';
    }
}
