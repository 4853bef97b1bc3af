/*
 * Holds a status update: body text, a target and an optional target social id. It can be built
 * from values or parsed from a JSONObject. Both serializers leave out targetSocialId when it is
 * null. toJsonString passes every string through escape and then escapes slashes over the whole
 * text.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"NullableProblems", "WeakerAccess"})
class SocialStatusUpdateRequest extends BaseJsonObject implements Jsonable {

    private final String body;
    private final String target;
    private final String targetSocialId;

    SocialStatusUpdateRequest(String body, String target, String targetSocialId) {
        this.body = body;
        this.target = target;
        this.targetSocialId = targetSocialId;
    }

    SocialStatusUpdateRequest(JSONObject json) throws JSONException {
        body = getJsonStringValue(json, "body");
        target = getJsonStringValue(json, "target");
        targetSocialId = getJsonStringValue(json, "targetSocialId");
    }

    String getBody() {
        return body;
    }

    String getTarget() {
        return target;
    }

    public String getTargetSocialId() {
        return targetSocialId;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("body", body);
        json.put("target", target);
        // When targetSocialId is null the key is left out, not written as null.
        if (targetSocialId != null) {
            json.put("targetSocialId", targetSocialId);
        }
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder json = new StringBuilder();
        // Each value goes through escape first, so a quote inside a value is written escaped; e.g.
        // the body He said "hi" becomes "He said \"hi\"".
        json.append("{")
                .append("\"body\":\"")
                .append(escape(body))
                .append("\",")
                .append("\"target\":\"")
                .append(escape(target))
                .append("\"");
        if (targetSocialId != null) {
            json.append(",\"targetSocialId\":\"")
                    .append(escape(targetSocialId))
                    .append("\"");
        }
        json.append("}");
        return json.toString().replace("/", "\\/");

    }

    // Escapes quotes, backslashes and control characters; slashes are handled in toJsonString.
    static String escape(String s) {
        // Null is returned unchanged, and append then writes it as the text null.
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "SocialStatusUpdateRequest{" +
                "body='" + body + '\'' +
                ", target='" + target + '\'' +
                ", targetSocialId='" + targetSocialId + '\'' +
                '}';
    }
}
