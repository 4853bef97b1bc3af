/*
 * Holds one user's ranking entry, made up of a user id, a primary phone number and a current
 * ranking. The entry is read from a JSONObject and written back either as a JSONObject or as
 * hand-built JSON text.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"NullableProblems", "WeakerAccess"})
class SingleUserRanking extends BaseJsonObject implements Jsonable {

    private final long userId;
    private final String primaryPhoneNumber;
    private final int currentRanking;

    // Each field is read once here and is final afterwards.
    SingleUserRanking(JSONObject json) throws JSONException {
        userId = getJsonLongValue(json, "userId");
        primaryPhoneNumber = getJsonStringValue(json, "primaryPhoneNumber");
        currentRanking = getJsonIntValue(json, "currentRanking");
    }

    public long getUserId() {
        return userId;
    }

    public String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    public int getCurrentRanking() {
        return currentRanking;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("userId", userId);
        json.put("primaryPhoneNumber", primaryPhoneNumber);
        json.put("currentRanking", currentRanking);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        // Numbers are written unquoted and the phone number quoted: userId 7, number 123 and
        // ranking 3 give {"userId":7,"primaryPhoneNumber":"123","currentRanking":3}.
        StringBuilder json = new StringBuilder();
        json.append("{")
                .append("\"userId\":")
                .append(userId)
                .append(",\"primaryPhoneNumber\":\"")
                .append(primaryPhoneNumber)
                .append("\",\"currentRanking\":")
                .append(currentRanking)
                .append("}");
        // Every forward slash in the finished text becomes \/, which JSON readers decode back to
        // /.
        return json.toString().replace("/", "\\/");
    }

    @Override
    public String toString() {
        return "SingleUserRanking{" +
                "userId=" + userId +
                ", primaryPhoneNumber='" + primaryPhoneNumber + '\'' +
                ", currentRanking=" + currentRanking +
                '}';
    }
}
