package com.oblezo.sip.resolver;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ResolverConfig;

/**
 * Resolve Location for SIP URI.
 *
 */
public class SipDnsResolver implements SipDnsResolverInterface {
    private static final Logger log = LoggerFactory.getLogger("SipResolver");

    public static void setTimeout(int seconds) {
        LocationResolver.setTimeout(seconds);
    }

    /**
     * Lookup Location(s) for SIP URI.
     *
     * @param pref preferences
     * @param scheme the scheme from uri
     * @param host the domain name host from uri
     * @param port the port from uri
     * @param transport the transport from uri parameters
     *
     * @return a List of Location.
     *
     */
    @Override
    public List<Location> lookup(IpPref pref, String scheme, String host, int port, String transport) throws UnknownHostException {
        // A null scheme defaults to "sip"; scheme and transport are lower-cased so the resolver
        // sees one spelling.
        scheme = scheme == null ? "sip" : scheme.toLowerCase(); //default scheme
        if (transport != null) {
            transport = transport.toLowerCase();
        }

        // The rebuilt URI is used only for logging and for the exception message, e.g.
        // "sip:example.com:5060;transport=udp".
        StringBuilder b = new StringBuilder();
        b.append(scheme);
        b.append(':');
        b.append(host);
        // A port of zero or less is left out of the logged URI.
        if (port > 0) {
            b.append(':');
            b.append(port);
        }
        if (transport != null) {
            b.append(";transport=");
            b.append(transport);
        }
        String uriString = b.toString();

        log.debug("Lookup: " + uriString + "  Servers: " +
                  ResolverConfig.getCurrentConfig().servers());

        long startTime = System.currentTimeMillis();

        List<Location> ret;
        try {
            // Results are first put in priority/weight order, then reordered by IP preference, so
            // the preference order wins.
            ret = new LocationResolver(scheme, host, port, transport).lookup(false);
            ret = PriorityWeightOrder.order(ret);
            ret = IpPreferencesOrder.order(pref, ret);

            // An empty result is reported as UnknownHostException; it is thrown inside the try, so
            // the catch below wraps it again with a "Resolving error:" message.
            if (ret.isEmpty()) {
                log.warn(pref.name() + " Result: \"Unknown Host\"  Duration=" +
                         (System.currentTimeMillis() - startTime) + " ms");

                throw new UnknownHostException(uriString);
            }
        } catch (Exception e) {
            throw new UnknownHostException("Resolving error:" + e.toString());
        }

        log.debug(pref.name() + " Result: " + ret + " Duration=" +
                 (System.currentTimeMillis() - startTime) + " ms");
        return ret;
    }
}
