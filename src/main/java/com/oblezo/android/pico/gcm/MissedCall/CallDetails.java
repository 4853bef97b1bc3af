/*
 * Holds one call record, made of a GMT time plus replaces, call ID and caller strings, and moves
 * it between JSON, Parcel and plain setters. The JSON constructor reads the keys written by
 * toJsonObject through BaseJsonObject helpers. The Parcel constructor reads fields in the order
 * writeToParcel writes them.
 */
package com.oblezo.android.pico.gcm.MissedCall;

import android.os.Parcel;
import android.os.Parcelable;

import com.oblezo.android.pico.gcm.json.BaseJsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class CallDetails extends BaseJsonObject implements Parcelable {
    private long gmtTime;
    private String replaces;
    private String callId;
    private String caller;

    public CallDetails() {
        // Starts with zero and empty strings rather than null, so getters return non-null values
        // until a setter passes null.
        this.gmtTime = 0;
        this.replaces = "";
        this.callId = "";
        this.caller = "";
    }

    public CallDetails(JSONObject json) {
        // These keys must match those written by toJsonObject for a JSON round trip to restore the
        // same record.
        this.gmtTime = getJsonLongValue(json, "gmtTime");
        this.replaces = getJsonStringValue(json, "replaces");
        this.callId = getJsonStringValue(json, "callId");
        this.caller = getJsonStringValue(json, "caller");
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject object = new JSONObject();

        object.put("gmtTime", this.gmtTime);
        object.put("replaces", this.replaces);
        object.put("callId", this.callId);
        object.put("caller", this.caller);

        return object;
    }

    public long getGmtTime() {
        return gmtTime;
    }

    public String getReplaces() {
        return replaces;
    }

    public String getCallId() {
        return callId;
    }

    public String getCaller() {
        return caller;
    }

    public void setGmtTime(long gmtTime) {
        this.gmtTime = gmtTime;
    }

    public void setReplaces(String replaces) {
        this.replaces = replaces;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    @Override
    public String toString() {
        return "CmpnsConfiguration{" +
                "gmtTime='" + gmtTime + '\'' +
                ", replaces=" + replaces +
                ", callId=" + callId +
                ", caller='" + caller + '\'' +
                '}';
    }

    public CallDetails(Parcel parcel) {
        // Read order must mirror writeToParcel: the long first, then replaces, callId and caller;
        // swapping two reads would silently mix up the strings.
        this.gmtTime = parcel.readLong();
        this.replaces = parcel.readString();
        this.callId = parcel.readString();
        this.caller = parcel.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(this.gmtTime);
        out.writeString(this.replaces);
        out.writeString(this.callId);
        out.writeString(this.caller);
    }

    /**
     * Android unmarshals this class through this static field, which must be named CREATOR.
     */
    public static final Parcelable.Creator<CallDetails> CREATOR = new Parcelable.Creator<CallDetails>() {
        @Override
        public CallDetails[] newArray(int size) {
            return new CallDetails[size];
        }

        @Override
        public CallDetails createFromParcel(Parcel in) {
            return new CallDetails(in);
        }

    };
}
