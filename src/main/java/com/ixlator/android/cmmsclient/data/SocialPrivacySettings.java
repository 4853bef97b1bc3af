/*
 * Carries two privacy settings, visibility and permission requirement. They can be set directly
 * from strings or parsed from a JSONObject. They are written back either as a JSONObject or as
 * hand-built JSON text.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"NullableProblems", "WeakerAccess"})
class SocialPrivacySettings extends BaseJsonObject implements Jsonable {

    private final String visibility;
    private final String permissionRequirement;

    // Builds the settings directly from values, with no JSON input involved.
    SocialPrivacySettings(String visibility, String permissionRequirement) {
        this.visibility = visibility;
        this.permissionRequirement = permissionRequirement;
    }

    SocialPrivacySettings(JSONObject json) throws JSONException {
        visibility = getJsonStringValue(json, "visibility");
        permissionRequirement = getJsonStringValue(json, "permissionRequirement");
    }

    public String getVisibility() {
        return visibility;
    }

    public String getPermissionRequirement() {
        return permissionRequirement;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("visibility", visibility);
        json.put("permissionRequirement", permissionRequirement);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder json = new StringBuilder();
        // Both values are appended between quotes exactly as they are, so a null value comes out
        // as the text null.
        json.append("{")
                .append("\"visibility\":\"")
                .append(visibility)
                .append("\",\"permissionRequirement\":\"")
                .append(permissionRequirement)
                .append("\"}");
        // Slashes are escaped over the whole text after it is built.
        return json.toString().replace("/", "\\/");
    }

    @Override
    public String toString() {
        return "SocialPrivacySettings{" +
                "visibility=" + visibility +
                ", permissionRequirement='" + permissionRequirement + '\'' +
                '}';
    }
}
