package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing single sync address book entry that is related to one of
 * users of same application
 */
@SuppressWarnings({"unused", "WeakerAccess"})
class ApplicationUserAddressBookEntry extends BaseJsonObject implements Jsonable {

    private final int nativeEntryId;
    private final String nativePhoneNumber;
    private final String e164PhoneNumber;
    private final boolean isPrimaryNumber;
    private final String primaryPhoneNumber;
    private final long userId;
    private final boolean blockCall;
    private final boolean blockChat;


    // Fields are read through the base helpers, whose missing-key behaviour is not defined here.
    ApplicationUserAddressBookEntry(JSONObject jsonObject) throws JSONException {

        this.nativeEntryId = getJsonIntValue(jsonObject, "nativeEntryId");
        this.nativePhoneNumber = getJsonStringValue(jsonObject, "nativePhoneNumber");
        this.e164PhoneNumber = getJsonStringValue(jsonObject, "e164PhoneNumber");
        this.isPrimaryNumber = getJsonBooleanValue(jsonObject, "isPrimaryNumber");
        this.primaryPhoneNumber = getJsonStringValue(jsonObject, "primaryPhoneNumber");
        this.userId = getJsonLongValue(jsonObject, "userId");
        this.blockCall = getJsonBooleanValue(jsonObject, "blockCall");
        this.blockChat = getJsonBooleanValue(jsonObject, "blockChat");
    }

    // Direct constructor with no checks; string fields may be null.
    ApplicationUserAddressBookEntry(int nativeEntryId, String nativePhoneNumber,
                                    String e164PhoneNumber, boolean isPrimaryNumber,
                                    String primaryPhoneNumber, long userId,
                                    boolean blockCall, boolean blockChat) {

        this.nativeEntryId = nativeEntryId;
        this.nativePhoneNumber = nativePhoneNumber;
        this.e164PhoneNumber = e164PhoneNumber;
        this.isPrimaryNumber = isPrimaryNumber;
        this.primaryPhoneNumber = primaryPhoneNumber;
        this.userId = userId;
        this.blockCall = blockCall;
        this.blockChat = blockChat;
    }


    int getNativeEntryId() {
        return nativeEntryId;
    }

    String getNativePhoneNumber() {
        return nativePhoneNumber;
    }

    String getE164PhoneNumber() {
        return e164PhoneNumber;
    }

    boolean isPrimaryNumber() {
        return isPrimaryNumber;
    }

    String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    public long getUserId() {
        return userId;
    }

    public boolean isBlockCall() {
        return blockCall;
    }

    public boolean isBlockChat() {
        return blockChat;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("nativeEntryId", nativeEntryId);
        jsonObject.put("nativePhoneNumber", nativePhoneNumber);
        jsonObject.put("e164PhoneNumber", e164PhoneNumber);
        jsonObject.put("isPrimaryNumber", isPrimaryNumber);
        jsonObject.put("primaryPhoneNumber", primaryPhoneNumber);
        jsonObject.put("userId", userId);
        jsonObject.put("blockCall", blockCall);
        jsonObject.put("blockChat", blockChat);
        return jsonObject;

    }

    @Override
    public String toJsonString() {

        // Strings are placed between quotes without escaping, so a null prints as "null" inside
        // quotes and an embedded quote breaks the JSON. Unlike the interface method, this one
        // declares no JSONException.
        return ("{" +
                "\"nativeEntryId\":" + nativeEntryId + "," +
                "\"nativePhoneNumber\":\"" + nativePhoneNumber + "\"," +
                "\"e164PhoneNumber\":\"" + e164PhoneNumber + "\"," +
                "\"isPrimaryNumber\":" + isPrimaryNumber + "," +
                "\"primaryPhoneNumber\":\"" + primaryPhoneNumber + "\"," +
                "\"userId\":" + userId + "," +
                "\"blockCall\":" + blockCall + "," +
                "\"blockChat\":" + blockChat +
                "}").replace("/", "\\/");

    }

    @Override
    public String toString() {
        return "ApplicationUserAddressBookEntry{" +
                "nativeEntryId=" + nativeEntryId +
                ", nativePhoneNumber='" + nativePhoneNumber + '\'' +
                ", e164PhoneNumber='" + e164PhoneNumber + '\'' +
                ", isPrimaryNumber=" + isPrimaryNumber +
                ", primaryPhoneNumber='" + primaryPhoneNumber + '\'' +
                ", userId=" + userId +
                ", blockCall=" + blockCall +
                ", blockChat=" + blockChat +
                '}';
    }
}
