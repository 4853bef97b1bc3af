/*
 * Immutable record of one resource the server allocated: its type, address, port, protocol,
 * expiration and a private copy of extra string attributes. The attributes are read through a
 * read-only view.
 */
package com.ixlator.android.cmmsclient.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class representing a resource the server allocated to the user: an address, a port, a protocol,
 * an expiration and extra attributes.
 */
@SuppressWarnings({"unused", "WeakerAccess"}) //Note: This class is part of friendly API
public class CmmsApiResourceAllocation extends BaseCmmsObject {

    private final String resourceType;
    // The address is a plain string and is never parsed, so any text passes.
    private final String ip;
    // Stored as given with no range check, so a value outside 0 to 65535 is not rejected here.
    private final int port;
    // Held, but this class has no getter for it.
    private final long allocationExpiration;
    private final String protocol;
    private final Map<String, String> attributes = new HashMap<>();

    /**
     * The attributes map is copied; a null map throws NullPointerException.
     */
    public CmmsApiResourceAllocation(String resourceType, String ip, int port, long allocationExpiration,
                                     String protocol, Map<String, String> attributes) {
        this.resourceType = resourceType;
        this.ip = ip;
        this.port = port;
        this.allocationExpiration = allocationExpiration;
        this.protocol = protocol;
        this.attributes.putAll(attributes);
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    public Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }
}
