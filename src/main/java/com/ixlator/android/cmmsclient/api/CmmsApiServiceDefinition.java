/*
 * Pairs a service type with a private copy of its string settings. The map is also exposed as a
 * public final field, so code holding the object can read or change the settings directly.
 * getAttributes offers a read-only view of the same map.
 */
package com.ixlator.android.cmmsclient.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class representing a service granted to the user (call, chat, video...) with its settings.
 */
@SuppressWarnings({"unused", "WeakerAccess"}) //Note: This class is part of friendly API
public class CmmsApiServiceDefinition extends BaseCmmsObject {

    private final String serviceType;

    /**
     * Own copy of the settings, read directly by the login parser.
     */
    public final Map<String, String> attributes = new HashMap<>();

    /**
     * The attributes map is copied; a null map throws NullPointerException.
     */
    public CmmsApiServiceDefinition(String serviceType, Map<String, String> attributes) {
        this.serviceType = serviceType;
        // Copying means later changes to the caller's map do not reach this object.
        this.attributes.putAll(attributes);
    }

    public String getServiceType() {
        return serviceType;
    }

    public Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

    // Null both when the key is absent and when it maps to null.
    public String getAttribute(String key) {
        return attributes.get(key);
    }
}
