/*
 * Describes a social contact who is also a user of the application. It holds a required nested
 * SocialContact plus the user's id, primary phone number, call and chat blocking flags, visibility
 * status, username, graph node id, and SIP and XMPP usernames. The constructor parses all of these
 * from a JSONObject and rejects input that has no socialContact object. Both serializers write the
 * nested contact first and then userId, primaryPhoneNumber, blockCall, blockChat and
 * visibilityStatus. The username, graph node id and SIP and XMPP names are reachable only through
 * getters and toString.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"NullableProblems", "unused"})
public class SocialApplicationContact extends BaseJsonObject implements Jsonable {

    private final SocialContact socialContact;
    private final long userId;
    private final String primaryPhoneNumber;
    private final boolean blockCall;
    private final boolean blockChat;
    private final String visibilityStatus;
    private final String username;
    private final long userGraphNodeId;
    private final String sipUsername;
    private final String xmppUsername;

    SocialApplicationContact(JSONObject json) throws JSONException {
        // The nested contact is checked first, so a missing or non-object socialContact fails
        // before any other field is read.
        Object o = getObjectValue(json, "socialContact");
        if (o == null  ||  !(o instanceof JSONObject)) {
            throw new JSONException("Missing socialContact");
        }
        JSONObject object = (JSONObject) o;
        socialContact = new SocialContact(object);
        userId = getJsonLongValue(json,"userId");
        primaryPhoneNumber = getJsonStringValue(json, "primaryPhoneNumber");
        blockCall = getJsonBooleanValue(json, "blockCall");
        blockChat = getJsonBooleanValue(json, "blockChat");
        visibilityStatus = getJsonStringValue(json, "visibilityStatus");
        username = getJsonStringValue(json, "username");
        userGraphNodeId = getJsonLongValue(json, "userGraphNodeId");
        sipUsername = getJsonStringValue(json, "sipUsername");
        xmppUsername = getJsonStringValue(json, "xmppUsername");
    }

    public String getUsername() {
        return username;
    }

    public long getUserGraphNodeId() {
        return userGraphNodeId;
    }

    public String getSipUsername() {
        return sipUsername;
    }

    public String getXmppUsername() {
        return xmppUsername;
    }

    public SocialContact getSocialContact() {
        return socialContact;
    }

    public long getUserId() {
        return userId;
    }

    public String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    public boolean isBlockCall() {
        return blockCall;
    }

    public boolean isBlockChat() {
        return blockChat;
    }

    public String getVisibilityStatus() {
        return visibilityStatus;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Keys are put in the same order that toJsonString writes them.
        JSONObject json = new JSONObject();
        // The nested SocialContact is written as its own JSON object.
        json.put("socialContact", socialContact.toJsonObject());
        json.put("userId", userId);
        json.put("primaryPhoneNumber", primaryPhoneNumber);
        json.put("blockCall", blockCall);
        json.put("blockChat", blockChat);
        json.put("visibilityStatus", visibilityStatus);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder json = new StringBuilder();
        // This builder starts with a comma and ends with the closing brace because the return line
        // places it after the opening brace and the nested contact's text; e.g. userId 4 continues
        // the text with ,"userId":4.
        json.append(",\"userId\":")
                .append(userId)
                .append(",\"primaryPhoneNumber\":\"")
                .append(primaryPhoneNumber)
                .append("\",\"blockCall\":")
                .append(blockCall)
                .append(",\"blockChat\":")
                .append(blockChat)
                .append(",\"visibilityStatus\":\"")
                .append(visibilityStatus)
                .append("\"}");
        // The nested contact's output already has its slashes escaped.
        return "{\"socialContact\":" + socialContact.toJsonString() + json.toString().replace("/", "\\/");
    }

    @Override
    public String toString() {
        return "SocialApplicationContact{" +
                "socialContact=" + socialContact +
                ", userId=" + userId +
                ", primaryPhoneNumber='" + primaryPhoneNumber + '\'' +
                ", blockCall=" + blockCall +
                ", blockChat=" + blockChat +
                ", visibilityStatus='" + visibilityStatus + '\'' +
                ", username='" + username + '\'' +
                ", userGraphNodeId=" + userGraphNodeId +
                ", sipUsername=" + sipUsername +
                ", xmppUsername='" + xmppUsername + '\'' +
                '}';
    }
}
