/*
 * Holds a contact from a social network: social id and type, first, middle and last name, email,
 * image URL, and an attribute map whose key name, passed to the base class, is "attributes". The
 * constructor reads the named fields from a JSONObject and then the attributes. toJsonObject
 * writes the fields followed by the attributes. toJsonString builds the same content as text,
 * escaping slashes in its own part before it appends the attribute text.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObjectWithAttributes;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"NullableProblems", "unused"})
public class SocialContact extends BaseJsonObjectWithAttributes implements Jsonable {

    private final String socialId;
    private final String socialType;
    private final String firstName;
    private final String lastName;
    private final String middleName;
    private final String emailAddress;
    private final String imageUrl;

    SocialContact(JSONObject json) throws JSONException {
        // Passes "attributes" to the base class; toString prints the map under that name through
        // attributesKey.
        super("attributes");
        socialId = getJsonStringValue(json, "socialId");
        // Only socialType is trimmed, so " x " is stored and written back as "x"; the other
        // strings keep their surrounding spaces.
        socialType = getJsonStringValue(json, "socialType").trim();
        firstName = getJsonStringValue(json, "firstName");
        lastName = getJsonStringValue(json, "lastName");
        middleName = getJsonStringValue(json, "middleName");
        emailAddress = getJsonStringValue(json, "emailAddress");
        imageUrl = getJsonStringValue(json, "imageUrl");
        // Attributes are read only after every named field has been read.
        readAttributes(json);
    }

    public String getSocialId() {
        return socialId;
    }

    public String getSocialType() {
        return socialType;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("socialId", socialId);
        json.put("socialType", socialType);
        json.put("firstName", firstName);
        json.put("lastName", lastName);
        json.put("middleName", middleName);
        json.put("emailAddress", emailAddress);
        json.put("imageUrl", imageUrl);
        // Attributes are written after the named fields, so an attribute that shares a field's
        // name replaces that field's value in the result.
        writeAttributes(json);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder json = new StringBuilder();
        // String values are placed between quotes exactly as they are. The object is left open
        // here so the attribute text can be appended before the closing brace.
        json.append("{")
                .append("\"socialId\":\"")
                .append(socialId)
                .append("\",\"socialType\":\"")
                .append(socialType)
                .append("\",\"firstName\":\"")
                .append(firstName)
                .append("\",\"lastName\":\"")
                .append(lastName)
                .append("\",\"middleName\":\"")
                .append(middleName)
                .append("\",\"emailAddress\":\"")
                .append(emailAddress)
                .append("\",\"imageUrl\":\"")
                .append(imageUrl)
                .append("\"");
        // Attributes' output already has its slashes escaped.
        json = new StringBuilder(json.toString().replace("/", "\\/"));
        attributesToJsonString(json);
        json.append("}");
        return json.toString();
    }

    @Override
    public String toString() {
        return "SocialContact{" +
                "socialId='" + socialId + '\'' +
                ", socialType='" + socialType + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", middleName='" + middleName + '\'' +
                ", emailAddress='" + emailAddress + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", " + attributesKey + "=" + attributes +
                '}';
    }
}
