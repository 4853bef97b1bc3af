/*
 * Holds the request id returned by mobile number validation and a private copy of the server's
 * string attributes, read back through a read-only view. isAlreadyInstalled reads one well-known
 * key from that map.
 */
package com.ixlator.android.cmmsclient.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class representing response from mobile number validation: the request id that signup must
 * quote, and the attributes the server sent with it.
 */
@SuppressWarnings({"unused", "WeakerAccess"}) //Note: This class is part of friendly API
public class CmmsApiPhoneValidationResponse extends BaseCmmsObject {

    /**
     * Attribute telling that the number already has the application installed on a device.
     */
    public static final String ALREADY_INSTALLED = "com.ixlator.cmms.application.already.installed";

    private final String requestId;
    private final Map<String, String> attributes = new HashMap<>();

    /**
     * The attributes map is copied; a null map throws NullPointerException.
     */
    public CmmsApiPhoneValidationResponse(String requestId, Map<String, String> attributes) {
        this.requestId = requestId;
        // Copied, so later changes to the caller's map are not seen.
        this.attributes.putAll(attributes);
    }

    public String getRequestId() {
        return requestId;
    }

    public Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

    // True only when the server sent the attribute with the value "true", in any case.
    public boolean isAlreadyInstalled() {
        // A missing attribute yields null from the map, and parseBoolean(null) returns false
        // rather than throwing.
        return Boolean.parseBoolean(attributes.get(ALREADY_INSTALLED));
    }
}
