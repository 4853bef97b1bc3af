/*
 * Parses the server's login reply into a user id and the following parts: resource, service,
 * number-rule and VoIP-policy lists, override number lists, codec and audio settings, a balance, a
 * configuration version and generic attributes. For the four typed lists the constructor accepts
 * either a single object or an array under each key. toJsonObject and toJsonString write back only
 * a subset: user id, resources, services, policy rules and attributes, with the balance added in
 * the object form only. Resources and services are exposed read-only, while the rule and override
 * getters hand out the live lists the constructor fills.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObjectWithAttributes;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LoginResponse extends BaseJsonObjectWithAttributes implements Jsonable {
    private final long userId;
    private final String prioritizedCodecs;
    private final String audioConfiguration;
    private final BalanceInformation currentBalance;
    private final List<ResourceAllocation> resources = new ArrayList<>();
    private final List<ServiceDefinition> services = new ArrayList<>();
    private final List<NumberManipulationRules> nmr = new ArrayList<>();
    private final List<ClientVoipPolicyRule> voipPolicyRules = new ArrayList<>();

    /**
     * Plain strings from the override arrays, filled through their getters, which return these
     * same lists.
     */
    private final List<String> overrideMobileList = new ArrayList<>();
    private final List<String> overrideVoipList = new ArrayList<>();
    private final List<String> smsOverrideList = new ArrayList<>();
    private final String clientConfigurationVersion;


    LoginResponse(JSONObject object) throws JSONException {
        super("attributes");

        userId = getJsonLongValue(object, "userId");

        // A lone object becomes a one-element list and an array adds one entry per element. Any
        // other value type fails the JSONArray cast with ClassCastException, and a non-object
        // element makes getJSONObject throw JSONException. The same rule applies to services,
        // numberManipulationRules and voipPolicyRules below.
        Object jsonObject = getObjectValue(object, "resources");
        if (jsonObject != null) {
            if (jsonObject instanceof JSONObject) {
                resources.add(new ResourceAllocation((JSONObject)jsonObject));
            } else {
                JSONArray array = (JSONArray) jsonObject;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jo = array.getJSONObject(i);
                    resources.add(new ResourceAllocation(jo));
                }
            }
        }

        jsonObject = getObjectValue(object, "services");
        if (jsonObject != null) {
            if (jsonObject instanceof JSONObject) {
                services.add(new ServiceDefinition((JSONObject) jsonObject));
            } else {
                JSONArray array = (JSONArray) jsonObject;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jo = array.getJSONObject(i);
                    services.add(new ServiceDefinition(jo));
                }
            }
        }

        jsonObject = getObjectValue(object, "numberManipulationRules");
        if (jsonObject != null) {
            if (jsonObject instanceof JSONObject) {
                nmr.add(new NumberManipulationRules((JSONObject) jsonObject));
            } else {
                JSONArray array = (JSONArray) jsonObject;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jo = array.getJSONObject(i);
                    nmr.add(new NumberManipulationRules(jo));
                }
            }
        }
        Object jsonRule = getObjectValue(object, "voipPolicyRules");
        if (jsonRule != null) {
            if (jsonRule instanceof JSONObject) {
                ClientVoipPolicyRule rule = new ClientVoipPolicyRule((JSONObject) jsonRule);
                getVoipPolicyRules().add(rule);
            } else {
                JSONArray array = (JSONArray) jsonRule;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jo = array.getJSONObject(i);
                    ClientVoipPolicyRule rule = new ClientVoipPolicyRule(jo);
                    getVoipPolicyRules().add(rule);
                }
            }

        }

        // Whatever value is present is kept as its text form, e.g. the array ["opus","pcmu"]
        // becomes the string ["opus","pcmu"]; when getObjectValue yields null the field is an
        // empty string.
        Object prioritizedCodecsObj = getObjectValue(object, "prioritizedCodecs");
        if (prioritizedCodecsObj != null) {
            prioritizedCodecs = prioritizedCodecsObj.toString();
        } else {
            prioritizedCodecs = "";
        }

        Object audioConfigurationObj = getObjectValue(object, "audioConfiguration");
        if (audioConfigurationObj != null) {
            audioConfiguration = audioConfigurationObj.toString();
        } else {
            audioConfiguration = "";
        }

        // Unlike the typed lists, override entries must be arrays, and each element is read with
        // getString.
        Object keyOverVoip = getObjectValue(object, "overrideVoipList");
        if (keyOverVoip!= null){
            JSONArray array = (JSONArray) keyOverVoip;
            for (int i = 0; i < array.length(); i++) {
                getOverrideVoipList().add(array.getString(i));
             }
        }

        Object keyOverMobile = getObjectValue(object, "overrideMobileList");
        if (keyOverMobile!= null){
            JSONArray array = (JSONArray) keyOverMobile;
            for (int i = 0; i < array.length(); i++) {
                getOverrideMobileList().add(array.getString(i));
            }
        }

        // The JSON key is "overrideSmsList", while the field is smsOverrideList, reached through
        // getOverrideSMSList.
        Object keySMSOverride = getObjectValue(object, "overrideSmsList");
        if (keySMSOverride != null){
            JSONArray array = (JSONArray) keySMSOverride;
            for (int i = 0; i < array.length(); i++) {
                getOverrideSMSList().add(array.getString(i));
            }
        }
        JSONObject jsonobject = getJsonObjectValue(object,"currentBalance");
        currentBalance = new BalanceInformation(jsonobject);

        // Read from the "configurationVersion" key and never written back by toJsonObject or
        // toJsonString.
        clientConfigurationVersion = getJsonStringValue(object,"configurationVersion");

        readAttributes(object);
    }

    /**
     * Returns the live list, so a caller's changes alter this response; the same holds for the
     * policy-rule and override getters.
     */
    public List<NumberManipulationRules> getNmr() {
        return nmr;
    }

    long getUserId() {
        return userId;
    }

    /**
     * Unmodifiable view: adding or removing throws UnsupportedOperationException, but the view
     * still reflects the backing list.
     */
    List<ResourceAllocation> getResources() {
        return Collections.unmodifiableList(resources);
    }

    List<ServiceDefinition> getServices() {
        return Collections.unmodifiableList(services);
    }

    BalanceInformation getCurrentBalance() {
        return currentBalance;
    }

    public String getClientConfigurationVersion(){
        return clientConfigurationVersion;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // nmr, the override lists, the codec and audio settings and configurationVersion are left
        // out, and currentBalance is put as the BalanceInformation object itself.
        JSONObject json = new JSONObject();
        json.put("userId", userId);
        writeList(json, "resources", resources);
        writeList(json, "services", services);
        writeList(json, "voipPolicyRules", getVoipPolicyRules());
        json.put("currentBalance", currentBalance);
        writeAttributes(json);
        return json;
    }

    /**
     * Builds the text by hand, enclosed in one opening and one closing brace.
     * Empty lists are left out. Every "/" is escaped as "\/", including any inside values.
     */
    @Override
    public String toJsonString() throws JSONException {
        // Unlike toJsonObject, the balance is left out. E.g. userId 42 with one service and no
        // resources or rules gives {"userId":42,"services":..., followed by any attributes and the
        // closing brace.
        StringBuilder result = new StringBuilder();
        result.append('{');
        result.append("\"userId\":").append(userId);

        if (!resources.isEmpty()) {
            result.append(",\"resources\":").append(jsonCollectionStr(resources, true));
        }
        if (!services.isEmpty()) {
            result.append(",\"services\":").append(jsonCollectionStr(services, true));
        }
        if (!getVoipPolicyRules().isEmpty()) {
            result.append(",\"voipPolicyRules\":").append(jsonCollectionStr(getVoipPolicyRules(), true));
        }
        attributesToJsonString(result);

        result.append('}');
        return result.toString().replace("/", "\\/");
    }

    @Override
    public String toString() {
        // Includes nmr and the balance, which toJsonString leaves out; nmr and the policy rules
        // are wrapped in single quotes.
        return "LoginResponse{"
                + "userId=" + userId
                + ", resources=" + resources
                + ", services=" + services
                + ", nmr='" + nmr + '\''
                + ", voipPolicyRules='" + getVoipPolicyRules() + '\''
                + ", currentBalance=" + currentBalance
                + ", " + attributesKey + "=" + attributes
                + '}';
    }

    public List<ClientVoipPolicyRule> getVoipPolicyRules() {
        return voipPolicyRules;
    }

    public String getPrioritizedCodecs() {
        return prioritizedCodecs;
    }

    public String getAudioConfiguration() {
        return audioConfiguration;
    }

    public List<String> getOverrideVoipList() {
        return overrideVoipList;
    }

    public List<String> getOverrideMobileList() {
        return overrideMobileList;
    }

    public List<String> getOverrideSMSList() {
        return smsOverrideList;
    }
}
