/*
 * Immutable result of a login. It holds resource allocations, granted services, number
 * manipulation rules, the current balance, string attributes, VoIP policy rules, override lists
 * for VoIP, mobile and SMS, and codec and audio setting strings. The constructor copies every list
 * and the map into containers this object owns. Every getter returns a read-only view of them, so
 * neither the builder nor a reader can change the contents later. The contained objects are
 * shared, not copied.
 */
package com.ixlator.android.cmmsclient.api;

import com.ixlator.android.cmmsclient.data.ClientVoipPolicyRule;
import com.ixlator.android.cmmsclient.data.NumberManipulationRules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class representing response from login operation: the user's resources, services, number
 * manipulation rules, VoIP policy, override lists, codecs and attributes.
 */
@SuppressWarnings({"unused", "WeakerAccess"}) //Note: This class is part of friendly API
public class CmmsApiLoginResponse extends BaseCmmsObject {

    private final List<CmmsApiResourceAllocation> resources = new ArrayList<>();
    private final List<CmmsApiServiceDefinition> services = new ArrayList<>();
    private final List<NumberManipulationRules> nmr = new ArrayList<>();
    // Kept as passed, possibly null, and this class has no getter for it.
    private final CmmsApiBalanceInformation currentBalance;
    // This is a HashMap, so getAttributes iterates in no fixed order.
    private final Map<String, String> attributes = new HashMap<>();
    private final List<ClientVoipPolicyRule> voipPolicyRules = new ArrayList<>();
    // Override lists hold plain strings in the order received, and duplicates are kept.
    private final List<String> overrideVoipList = new ArrayList<>();
    private final List<String> overrideMobileList = new ArrayList<>();
    private final List<String> overrideSMSList = new ArrayList<>();
    // The codec and audio setting strings pass through unchanged; nothing here parses them.
    private final String prioritizedCodecs;
    private final String audioConfiguration;

    /**
     * Lists and the attribute map are copied into this object's own containers; a null list or
     * map throws NullPointerException.
     */
    public CmmsApiLoginResponse(List<CmmsApiResourceAllocation> resources,
                                List<CmmsApiServiceDefinition> services,
                                List<NumberManipulationRules> nmr,
                                CmmsApiBalanceInformation currentBalance,
                                Map<String, String> attributes,
                                List<ClientVoipPolicyRule> voipPolicyRules,
                                List<String> overrideVoipList,
                                List<String> overrideMobileList,
                                List<String> overrideSMSList,
                                String prioritizedCodecs,
                                String audioConfiguration) {
        // A null list or map throws before the object exists, so a half-filled response never
        // escapes.
        this.resources.addAll(resources);
        this.services.addAll(services);
        this.nmr.addAll(nmr);
        this.currentBalance = currentBalance;
        this.attributes.putAll(attributes);
        this.voipPolicyRules.addAll(voipPolicyRules);
        this.overrideVoipList.addAll(overrideVoipList);
        this.overrideMobileList.addAll(overrideMobileList);
        this.overrideSMSList.addAll(overrideSMSList);
        this.prioritizedCodecs = prioritizedCodecs;
        this.audioConfiguration = audioConfiguration;
    }

    public List<CmmsApiResourceAllocation> getResources() {
        return Collections.unmodifiableList(resources);
    }

    public List<CmmsApiServiceDefinition> getServices() {
        return Collections.unmodifiableList(services);
    }

    public List<NumberManipulationRules> getNmr() {
        return Collections.unmodifiableList(nmr);
    }

    // The view is backed by the map rather than copied, so asking for it repeatedly is cheap.
    public Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

    // Null both when the key is absent and when it maps to null.
    public String getAttribute(String key) {
        return attributes.get(key);
    }

    public List<ClientVoipPolicyRule> getVoipPolicyRules() {
        return Collections.unmodifiableList(voipPolicyRules);
    }

    public List<String> getOverrideVoipList() {
        return Collections.unmodifiableList(overrideVoipList);
    }

    public List<String> getOverrideMobileList() {
        return Collections.unmodifiableList(overrideMobileList);
    }

    public List<String> getOverrideSMSList() {
        return Collections.unmodifiableList(overrideSMSList);
    }

    public String getPrioritizedCodecs() {
        return prioritizedCodecs;
    }

    public String getAudioConfiguration() {
        return audioConfiguration;
    }
}
