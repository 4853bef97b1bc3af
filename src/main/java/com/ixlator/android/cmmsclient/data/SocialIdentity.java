/*
 * Holds one social identity: a numeric id, type, social id, name, email and image URL. It is read
 * from a JSONObject and written back as a JSONObject or as hand-built JSON text. SignupResponse
 * builds its knownSocialIdentities list from these.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"NullableProblems", "WeakerAccess"})
class SocialIdentity extends BaseJsonObject implements Jsonable {

    private final long id;
    private final String type;
    private final String socialId;
    private final String name;
    private final String email;
    private final String imageUrl;

    // All six fields are read here and never change afterwards.
    SocialIdentity(JSONObject json) throws JSONException {
        id = getJsonLongValue(json, "id");
        type = getJsonStringValue(json, "type");
        socialId = getJsonStringValue(json, "socialId");
        name = getJsonStringValue(json, "name");
        email = getJsonStringValue(json, "email");
        imageUrl = getJsonStringValue(json, "imageUrl");
    }

    long getId() {
        return id;
    }

    String getType() {
        return type;
    }

    String getSocialId() {
        return socialId;
    }

    String getName() {
        return name;
    }

    String getEmail() {
        return email;
    }

    String getImageUrl() {
        return imageUrl;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("type", type);
        json.put("socialId", socialId);
        json.put("name", name);
        json.put("email", email);
        json.put("imageUrl", imageUrl);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder json = new StringBuilder();
        // The id goes out unquoted as a number and every other field quoted, in the same order as
        // toJsonObject; e.g. id 5 and type "t" start the text as {"id":5,"type":"t",...
        json.append("{").append("\"id\":")
                .append(id)
                .append(",\"type\":\"")
                .append(type)
                .append("\",\"socialId\":\"")
                .append(socialId)
                .append("\",\"name\":\"")
                .append(name)
                .append("\",\"email\":\"")
                .append(email)
                .append("\",\"imageUrl\":\"")
                .append(imageUrl)
                .append("\"}");
        // Slashes are escaped last over the whole text, so an imageUrl such as a/b is written as
        // a\/b.
        return json.toString().replace("/", "\\/");
    }

    @Override
    public String toString() {
        return "SocialIdentity{" +
                "id=" + id +
                ", type='" + type + '\'' +
                ", socialId='" + socialId + '\'' +
                ", name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                '}';
    }
}
