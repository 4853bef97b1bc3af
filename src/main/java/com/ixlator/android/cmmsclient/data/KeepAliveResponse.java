/*
 * Holds the server's reply to a keep-alive request: a request id, generic attributes, a client
 * instruction and optional app-update details. The constructor reads all of these from one
 * JSONObject. toJsonObject writes back only the request id and attributes, so the message and
 * update fields are lost on a round trip. ClientMessageType turns the clientMessage text into one
 * of its constants.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObjectWithAttributes;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

public class KeepAliveResponse extends BaseJsonObjectWithAttributes implements Jsonable {
    private final String requestId;
    private String clientMessage;
    private boolean versionUpdateAvailable;
    private boolean criticalUpdate;
    private String majorVersion;
    private String minorVersion;
    private String patchVersion;
    private String downloadLink;

    /**
     * Package-private, so only code in this package builds replies. requestId is fixed here, while
     * the other fields keep setters and can be changed after parsing.
     */
    KeepAliveResponse(JSONObject object) throws JSONException {
        super("attributes");

        requestId = getJsonStringValue(object, "requestId");

        readAttributes(object);

        clientMessage = getJsonStringValue(object, "clientMessage");
        versionUpdateAvailable = getJsonBooleanValue(object, "versionUpdateAvailable");
        criticalUpdate = getJsonBooleanValue(object, "criticalUpdate");
        majorVersion = getJsonStringValue(object, "majorVersion");
        minorVersion = getJsonStringValue(object, "minorVersion");
        patchVersion = getJsonStringValue(object, "patchVersion");
        downloadLink = getJsonStringValue(object, "downloadLink");
    }

    String getRequestId() {
        return requestId;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("requestId", requestId);

        writeAttributes(json);

        return json;
    }

    @Override
    public String toString() {
        // Lists every parsed field except the attributes.
        return "KeepAliveResponse [requestId=" + requestId
                + ", clientMessage=" + clientMessage
                + ", versionUpdateAvailable=" + versionUpdateAvailable
                + ", criticalUpdate=" + criticalUpdate
                + ", majorVersion=" + majorVersion
                + ", minorVersion=" + minorVersion
                + ", patchVersion=" + patchVersion
                + ", downloadLink=" + downloadLink + "]";
    }

    public String getClientMessage() {
        return clientMessage;
    }

    public void setClientMessage(String clientMessage) {
        this.clientMessage = clientMessage;
    }

    public boolean isVersionUpdateAvailable() {
        return versionUpdateAvailable;
    }

    public void setVersionUpdateAvailable(boolean versionUpdateAvailable) {
        this.versionUpdateAvailable = versionUpdateAvailable;
    }

    public boolean isCriticalUpdate() {
        return criticalUpdate;
    }

    public void setCriticalUpdate(boolean criticalUpdate) {
        this.criticalUpdate = criticalUpdate;
    }

    public String getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(String majorVersion) {
        this.majorVersion = majorVersion;
    }

    public String getMinorVersion() {
        return minorVersion;
    }

    public void setMinorVersion(String minorVersion) {
        this.minorVersion = minorVersion;
    }

    public String getPatchVersion() {
        return patchVersion;
    }

    public void setPatchVersion(String patchVersion) {
        this.patchVersion = patchVersion;
    }

    /**
     * Joins the three parts with dots, e.g. "2", "5" and "1" give "2.5.1"; a null part appears as
     * the word null, as in "2.null.1".
     */
    public String getVersionName() {
        return majorVersion + "." +
               minorVersion + "." +
               patchVersion;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    /**
     * Instructions a keep-alive reply can carry in clientMessage, with OTHER as the catch-all.
     */
    public enum ClientMessageType {
        RELOAD_CONFIGURATION("RELOAD_CONFIGURATION"),
        SIGN_OFF("SIGN_OFF"),
        NO_CHANGE("NO_CHANGE"),
        OTHER("");

        private final String value;

        ClientMessageType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Linear, case-sensitive comparison against each stored value; anything unmatched,
         * including null or a lowercase "sign_off", yields OTHER.
         */
        public static ClientMessageType findValue(String value) {
            for (ClientMessageType type : ClientMessageType.values()) {
                if (type.getValue().equals(value)) {
                    return type;
                }
            }
            return OTHER;
        }
    }
}
