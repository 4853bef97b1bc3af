/*
 * Contract for resolving a SIP URI's parts, under an IpPref, into a list of Location entries.
 */
package com.oblezo.sip.resolver;

import java.net.UnknownHostException;
import java.util.List;

/**
 * Resolve Location for SIP URI.
 *
 */
public interface SipDnsResolverInterface {
    public List<Location> lookup(IpPref pref, String scheme, String host, int port, String transport) throws UnknownHostException;
}
