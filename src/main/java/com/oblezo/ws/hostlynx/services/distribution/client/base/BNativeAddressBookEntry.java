/*
 * Describes one device address-book number exchanged with the CMS. It is filled by setters or read
 * from a JSONObject with the same six keys that toJsonObject writes. toJsonString goes through
 * toJsonObject, so both forms always match.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One number of the device address book, sent to the CMS to learn which contacts use the
 * application; the CMS answers with the entries of its users, hasApp set.
 */
public class BNativeAddressBookEntry extends BaseJsonObject implements Jsonable, Serializable {

    /**
     * All three strings stay null when the no-argument constructor is used.
     */
    private String uid;
    private String phoneNumber;
    private String displayName;
    /**
     * False unless it is set or read from JSON.
     */
    private boolean hasApp;
    /**
     * Both ids default to 0 when not set. contactId has a setter but no getter; it leaves the
     * object only through toString and the JSON forms.
     */
    private long photoId;
    private long contactId;

    public BNativeAddressBookEntry() {
    }

    /**
     * Reads each field through the BaseJsonObject helpers for its type: strings, a boolean and two
     * longs.
     */
    public BNativeAddressBookEntry(JSONObject jsonObject) {
        uid = getJsonStringValue(jsonObject, "uid");
        phoneNumber = getJsonStringValue(jsonObject, "phoneNumber");
        displayName = getJsonStringValue(jsonObject, "displayName");
        hasApp = getJsonBooleanValue(jsonObject, "hasApp");
        photoId = getJsonLongValue(jsonObject, "photoId");
        contactId = getJsonLongValue(jsonObject, "contactId");
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isHasApp() {
        return hasApp;
    }

    public void setHasApp(boolean hasApp) {
        this.hasApp = hasApp;
    }

    public long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }

    /**
     * Stores the id that toJsonObject writes under the key contactId.
     */
    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    @Override
    public String toString() {
        return "NativeAddressBookEntry{" +
                "uid='" + uid + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", displayName='" + displayName + '\'' +
                ", hasApp=" + hasApp +
                ", photoId=" + photoId +
                ", contactId=" + contactId +
                '}';
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Keys match the names read in the JSON constructor, so an entry survives a round trip
        // through JSON.
        JSONObject json = new JSONObject();
        // With org.json, putting a null string removes the key, so unset text fields are left out.
        json.put("uid", uid);
        json.put("phoneNumber", phoneNumber);
        json.put("displayName", displayName);
        // Written as JSON boolean and number values, not as strings.
        json.put("hasApp", hasApp);
        json.put("photoId", photoId);
        json.put("contactId", contactId);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        // Goes through toJsonObject instead of building text by hand, so org.json handles the
        // escaping.
        return toJsonObject().toString();
    }
}
