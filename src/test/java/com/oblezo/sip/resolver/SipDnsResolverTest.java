/*
 * Resolves SIP URIs to lists of transport, address and port through TransportManager.resolveURL,
 * with a SipDnsResolver installed and dnsjava's default Lookup answering from a zone file through
 * ZoneResolver. Before each test, useZone installs the zone, an empty cache and an empty search
 * path. Afterwards, restore puts the previous stack resolver back and resets dnsjava's defaults,
 * so no state leaks into other tests.
 */
package com.oblezo.sip.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.transport.TransportHostPort;
import com.oblezo.sip.stack.transport.TransportManager;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.xbill.DNS.Cache;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;

/**
 * A SIP URI resolved to locations (RFC 3263) the way the stack does it, through
 * TransportManager and SipDnsResolver, with dnsjava answered from the records of
 * sip/example.test.zone.
 */
public class SipDnsResolverTest {

    /**
     * The resolver that TransportManager held before the test; restore puts it back.
     */
    private SipDnsResolverInterface previous;

    @Before
    public void useZone() throws Exception {
        previous = TransportManager.getResolver();
        Lookup.setDefaultResolver(new ZoneResolver("/sip/example.test.zone"));
        // A new cache per test keeps answers from earlier tests out. The empty search path stops a
        // name from also being tried with domains appended.
        Lookup.setDefaultCache(new Cache(), DClass.IN);
        Lookup.setDefaultSearchPath(new Name[0]);
        TransportManager.setResolver(new SipDnsResolver());
    }

    @After
    public void restore() {
        TransportManager.setResolver(previous);
        Lookup.refreshDefault();
    }

    private static String resolve(IpPref pref, String uri) throws SipException {
        return Arrays.toString(TransportManager.resolveURL(pref, new SipURL(uri)));
    }

    /** No port, no transport: NAPTR (sorted, only SIP+D2T/D2U), then SRV, then A/AAAA. */
    @Test
    public void naptrThenSrvThenAddresses() throws Exception {
        assertEquals("[TCP/127.0.0.1:5070, UDP/127.0.0.2:5080, TCP/0:0:0:0:0:0:0:1:5070]",
                resolve(IpPref.IPv4or6, "sip:alice@example.test"));
        // IPv6or4 moves the IPv6 address ahead of the IPv4 ones while keeping their relative
        // order; IPv4 drops it.
        assertEquals("[TCP/0:0:0:0:0:0:0:1:5070, TCP/127.0.0.1:5070, UDP/127.0.0.2:5080]",
                resolve(IpPref.IPv6or4, "sip:alice@example.test"));
        assertEquals("[TCP/127.0.0.1:5070, UDP/127.0.0.2:5080]", resolve(IpPref.IPv4, "sip:alice@example.test"));
    }

    /** A transport without port goes straight to SRV; a port skips NAPTR and SRV. */
    @Test
    public void transportOrPortShortenTheSearch() throws Exception {
        assertEquals("[UDP/127.0.0.2:5080]", resolve(IpPref.IPv4or6, "sip:alice@example.test;transport=udp"));
        assertEquals("[UDP/127.0.0.1:5099, UDP/0:0:0:0:0:0:0:1:5099]",
                resolve(IpPref.IPv4or6, "sip:alice@a.example.test:5099"));
    }

    @Test
    public void unknownHostFails() throws Exception {
        try {
            resolve(IpPref.IPv4or6, "sip:alice@nowhere.example.test:5060");
            // Reached only if resolveURL returns for a host the zone does not have; the expected
            // SipException ends the test.
            fail();
        } catch (SipException expected) {
        }
    }
}
