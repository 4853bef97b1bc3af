/*
 * Describes one blocklist change for a user: a primary phone number, whether calls and chats are
 * blocked, a contact type, an alternative phone number, and a social id and type. It is built
 * either from values or from a JSON object. It is written back either as a JSONObject or as a
 * hand-built JSON string, and both outputs use the same eight keys that the JSON constructor
 * reads. The string form passes each text value through quote and then escapes every forward slash
 * as \/.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single black list manipulation instruction.
 */
class BlackListManipulationInstruction extends BaseJsonObject implements Jsonable {

    private final long userId;

    private final String primaryPhoneNumber;

    private final boolean blockCall;

    private final boolean blockChat;

    private final String contactType;
    private final String alternativeIdentityPhoneNumber;
    private final String socialId;
    private final String socialType;

    /**
     * Stores the values as given with no checks, so any of the text fields may be null;
     * toJsonString then writes that field as a bare null.
     */
    BlackListManipulationInstruction(long userId, String primaryPhoneNumber, boolean blockCall, boolean blockChat, String contactType,
                                     String alternativeIdentityPhoneNumber, String socialId, String socialType) {
        this.userId = userId;
        this.primaryPhoneNumber = primaryPhoneNumber;
        this.blockCall = blockCall;
        this.blockChat = blockChat;
        this.contactType = contactType;
        this.alternativeIdentityPhoneNumber = alternativeIdentityPhoneNumber;
        this.socialId = socialId;
        this.socialType = socialType;
    }

    /**
     * Reads the same eight key names that both serializers write.
     */
    BlackListManipulationInstruction(JSONObject jsonBlackListInstruction) throws JSONException {
        userId = getJsonLongValue(jsonBlackListInstruction, "userId");
        primaryPhoneNumber = getJsonStringValue(jsonBlackListInstruction, "primaryPhoneNumber");
        blockCall = getJsonBooleanValue(jsonBlackListInstruction, "blockCall");
        blockChat = getJsonBooleanValue(jsonBlackListInstruction, "blockChat");
        contactType = getJsonStringValue(jsonBlackListInstruction, "contactType");
        alternativeIdentityPhoneNumber = getJsonStringValue(jsonBlackListInstruction, "alternativeIdentityPhoneNumber");
        socialId = getJsonStringValue(jsonBlackListInstruction, "socialId");
        socialType = getJsonStringValue(jsonBlackListInstruction, "socialType");
    }

    long getUserId() {
        return userId;
    }

    String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    boolean isBlockCall() {
        return blockCall;
    }

    boolean isBlockChat() {
        return blockChat;
    }

    public String getContactType() {
        return contactType;
    }

    public String getAlternativeIdentityPhoneNumber() {
        return alternativeIdentityPhoneNumber;
    }

    public String getSocialId() {
        return socialId;
    }

    public String getSocialType() {
        return socialType;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject blackListInstructionJson = new JSONObject();
        blackListInstructionJson.put("userId", userId);
        // JSONObject.put with a null value removes the key. A null text field is therefore absent
        // here, while toJsonString writes it as null.
        blackListInstructionJson.put("primaryPhoneNumber", primaryPhoneNumber);
        blackListInstructionJson.put("blockCall", blockCall);
        blackListInstructionJson.put("blockChat", blockChat);
        blackListInstructionJson.put("contactType", contactType);
        blackListInstructionJson.put("alternativeIdentityPhoneNumber", alternativeIdentityPhoneNumber);
        blackListInstructionJson.put("socialId", socialId);
        blackListInstructionJson.put("socialType", socialType);
        return blackListInstructionJson;
    }

    @Override
    public String toJsonString() throws JSONException {
        // Numbers and booleans are written bare, so userId 42 and blockCall true give "userId":42
        // and "blockCall":true. The trailing replace runs over the finished string, so a slash in
        // any value, such as a/b, comes out as a\/b.
        return ("{\"userId\":" + userId
                + ",\"primaryPhoneNumber\":" + quote(primaryPhoneNumber)
                + ",\"blockCall\":" + blockCall
                + ",\"blockChat\":" + blockChat
                + ",\"contactType\":" + quote(contactType)
                + ",\"alternativeIdentityPhoneNumber\":" + quote(alternativeIdentityPhoneNumber)
                + ",\"socialId\":" + quote(socialId)
                + ",\"socialType\":" + quote(socialType) + "}").replace("/", "\\/");
    }

    /** A JSON string escaped by SocialStatusUpdateRequest.escape, or null for a missing value. */
    private static String quote(String text) {
        // The null check comes first, so escape is never called with null.
        return text == null ? "null" : "\"" + SocialStatusUpdateRequest.escape(text) + "\"";
    }

    @Override
    public String toString() {
        // Lists the fields for logging, with strings in single quotes and no escaping; a null text
        // field shows as 'null'.
        return "BlackListManipulationInstruction{" +
                "userId=" + userId +
                ", primaryPhoneNumber='" + primaryPhoneNumber + '\'' +
                ", blockCall=" + blockCall +
                ", blockChat=" + blockChat +
                ", contactType='" + contactType + '\'' +
                ", alternativeIdentityPhoneNumber='" + alternativeIdentityPhoneNumber + '\'' +
                ", socialId='" + socialId + '\'' +
                ", socialType='" + socialType + '\'' +
                '}';
    }

}
