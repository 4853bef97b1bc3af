/*
 * Converts between address text and bytes for SIP and SDP. parseIP turns literals into 4 or 16
 * bytes, and toString writes addresses back in compressed form.
 */
package com.oblezo.mvutil.network;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Text forms of IPv4 and IPv6 addresses as SIP and SDP write them.
 */
public class IPv6Utils {

    /**
     * Returns the address of a literal IPv4 or IPv6 host (brackets allowed around IPv6), or null
     * when the host is not a literal address. No name lookup is made.
     */
    public static byte[] parseIP(String host) {
        if (host == null || host.length() == 0) {
            return null;
        }
        if (host.startsWith("[") && host.endsWith("]")) {
            // Brackets as used around a SIP URI host, e.g. "[::1]", are removed before matching.
            host = host.substring(1, host.length() - 1);
        }
        boolean ipv4 = host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
        // A colon is required so a plain hex word is not taken as IPv6; a trailing zone such as
        // %wlan0 is accepted.
        boolean ipv6 = host.indexOf(':') >= 0 && host.matches("[0-9a-fA-F:.]+(%\\w+)?");
        if (!ipv4 && !ipv6) {
            return null;
        }
        try {
            // Only strings shaped like literals reach getByName.
            return InetAddress.getByName(host).getAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * The address without brackets and scope: dotted quad for IPv4, the shortest form (longest
     * run of zero groups written as "::") for IPv6. Null gives null.
     */
    public static String toString(InetAddress address) {
        if (address == null) {
            return null;
        }
        if (!(address instanceof Inet6Address)) {
            return address.getHostAddress();
        }
        byte[] b = address.getAddress();
        int[] groups = new int[8];
        for (int i = 0; i < 8; i++) {
            groups[i] = ((b[2 * i] & 0xff) << 8) | (b[2 * i + 1] & 0xff);
        }
        int bestStart = -1, bestLen = 0;
        for (int i = 0; i < 8; ) {
            if (groups[i] != 0) {
                i++;
                continue;
            }
            int j = i;
            while (j < 8 && groups[j] == 0) {
                j++;
            }
            // A run of a single zero group is never compressed. A later run must be strictly
            // longer to replace the best one, so the first of equal runs wins.
            if (j - i > bestLen && j - i > 1) {
                bestStart = i;
                bestLen = j - i;
            }
            i = j;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i == bestStart) {
                sb.append("::");
                // Skips the rest of the run; the next group then sees the trailing ':' and adds no
                // separator. Example: 2001:db8:0:0:1:0:0:1 gives "2001:db8::1:0:0:1", and all
                // zeros give "::".
                i += bestLen - 1;
                continue;
            }
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ':') {
                sb.append(':');
            }
            sb.append(Integer.toHexString(groups[i]));
        }
        return sb.toString();
    }
}
