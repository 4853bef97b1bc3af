/*
 * Describes one network configuration (link type, local address and two DNS servers) and builds
 * lists of them for the current connection. get asks getNetConfig for WiFi first and repeats the
 * query for mobile data only when that returns an empty list. getNetConfig reads the DNS servers
 * from system properties and falls back to two fixed public resolver addresses when neither one
 * parses. It then creates one NetConfig for each local IPv4 or IPv6 address it finds, ordered by
 * the caller's IPv6 preference.
 */
package com.oblezo.android.infra;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class NetConfig {
    static final String TAG = "MVNetConfig";

    public enum Type {
        /**
         * Each constant carries a display label that getName returns, such as "3G" for MOBILE;
         * toString uses name() instead, so it prints the constant, for example MOBILE.
         */
        NONE("None"), WIFI("WiFi"), MOBILE("3G"), WIMAX("WiMax"), BLUETOOTH("Bluetooth");
        private String name;

        private Type(String name) {
            this.name = name;
        }

        /**
         * Returns name of a type
         */
        public String getName() {
            return name;
        }
    }

    private final Type type;
    InetAddress localIP = null;

    InetAddress dns1 = null;
    InetAddress dns2 = null;

    /**
     * Leaves all three addresses null with type NONE, the state toString reports as "No network".
     */
    NetConfig() {
        type = Type.NONE;
    }

    public NetConfig(Type type, InetAddress localIP, InetAddress dns1, InetAddress dns2) {
        this.type = type;
        this.localIP = localIP;

        this.dns1 = dns1;
        this.dns2 = dns2;
    }

    @Override
    public boolean equals(Object _other) {
        if (!(_other instanceof NetConfig)) {
            return false;
        }
        NetConfig other = (NetConfig) _other;
        if (type != other.type) {
            return false;
        }
        // Each address field is compared in two passes: these checks reject a null here against a
        // non-null there, and the equals calls below reject the reverse case, so null matches only
        // null.
        if (localIP == null && other.localIP != null) {
            return false;
        }
        if (dns1 == null && other.dns1 != null) {
            return false;
        }
        if (dns2 == null && other.dns2 != null) {
            return false;
        }
        if (localIP != null && !localIP.equals(other.localIP)) {
            return false;
        }
        if (dns1 != null && !dns1.equals(other.dns1)) {
            return false;
        }
        if (dns2 != null && !dns2.equals(other.dns2)) {
            return false;
        }
        return true;
    }

    public Type getType() {
        return type;
    }

    public InetAddress getLocalIP() {
        return localIP;
    }

    public InetAddress getDNS1() {
        return dns1;
    }

    public InetAddress getDNS2() {
        return dns2;
    }

    @Override
    public String toString() {
        if (type == Type.NONE) {
            return "No network";
        }
        return type.name() + " ip=" + localIP + " dns1=" + dns1 + " dns2=" + dns2;
    }

    /**
     * Return a List of NetConfig objects, for IPv4 and IPv6, of the WiFi network, or of mobile data if WiFi has none.
     *
     * @param ipv6Preferred True to put IPv6 configs before IPv4 ones
     * @return the list of NetConfig objects
     */
    public static ArrayList<NetConfig> get(boolean ipv6Preferred) {
        ArrayList<NetConfig> result = new ArrayList<NetConfig>();

        boolean wifi = true; // we always try WiFi first

        // WiFi is queried first; an empty list, meaning no local address or no usable DNS, makes
        // the second query use mobile data, whose result is returned even when it is also empty.
        ArrayList<NetConfig> configs = getNetConfig(wifi, ipv6Preferred);
        if (configs.isEmpty()) {
            // No WiFi config found, try mobile data
            configs = getNetConfig(!wifi, ipv6Preferred);
        }
        return configs;
    }

    public static ArrayList<NetConfig> getNetConfig(boolean wifi, boolean ipv6Preferred) {
        ArrayList<NetConfig> result = new ArrayList<NetConfig>();

        InetAddress systemDNS1 = null;
        InetAddress systemDNS2 = null;

        try {
            String dns1 = NetworkUtils.getSystemProp("net.dns1");
            String dns2 = NetworkUtils.getSystemProp("net.dns2");
            Log.d(TAG, "getprop net.dns1=" + dns1 + " net.dns2=" + dns2);
            // An empty or absent property leaves that server null; if the first parses and the
            // second throws, only the first is kept and the fallback below is skipped, because it
            // runs only when both are null.
            if (dns1 != null && dns1.length() > 0) {
                systemDNS1 = InetAddress.getByName(dns1);
            }
            if (dns2 != null && dns2.length() > 0) {
                systemDNS2 = InetAddress.getByName(dns2);
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot get system 3G dns", e);
        }
        // cannot resolve dns (system property absent), so let's use public dns from OpenDNS
        if (systemDNS1 == null && systemDNS2 == null) {
            try {
                Log.w(TAG, "cannot get DNS from system property, so use opendns instead");
                // Numeric address literals are parsed without a name lookup, so this branch fails
                // only on a malformed literal, and then an empty list is returned.
                systemDNS1 = InetAddress.getByName("208.67.222.222");
                systemDNS2 = InetAddress.getByName("208.67.220.220");
            } catch (UnknownHostException e) {
                Log.e(TAG, "cannot resolve", e);
                return result;
            }
        }
        Type type = Type.NONE;
        if (wifi) {
            Log.d(TAG, "Netconfig for WIFI");
            type = Type.WIFI;
        } else {
            Log.d(TAG, "Netconfig for mobile data");
            type = Type.MOBILE;
        }
        Log.d(TAG, "IPv6 preferred = " + ipv6Preferred);
        InetAddress ipv6 = NetworkUtils.getLocalIPAddress(wifi, true);
        InetAddress ipv4 = NetworkUtils.getLocalIPAddress(wifi, false);

        // Having neither address yields an empty list, which is what makes get retry with mobile
        // data.
        if (ipv6 == null && ipv4 == null) {
            Log.e(TAG, "cannot get local IP");
            return result;
        }
        // Example: with both addresses present and ipv6Preferred true the list is [IPv6, IPv4],
        // otherwise [IPv4, IPv6]; every entry shares the same type and DNS pair.
        if (ipv6Preferred) {
            if (ipv6 != null) {
                Log.d(TAG, "localIP = IPv6");
                result.add(new NetConfig(type, ipv6, systemDNS1, systemDNS2));
            }
            if (ipv4 != null) {
                Log.d(TAG, "localIP = IPv4");
                result.add(new NetConfig(type, ipv4, systemDNS1, systemDNS2));
            }
        } else {
            if (ipv4 != null) {
                Log.d(TAG, "localIP = IPv4");
                result.add(new NetConfig(type, ipv4, systemDNS1, systemDNS2));
            }
            if (ipv6 != null) {
                Log.d(TAG, "localIP = IPv6");
                result.add(new NetConfig(type, ipv6, systemDNS1, systemDNS2));
            }
        }
        return result;
    }

    /**
     * Reads the hardware address reported by the current WiFi connection info, through the shared
     * application context.
     */
    public static String getWifitMacAddress() {
        // Get WIFI status
        WifiManager wifiManager = (WifiManager) AndroidAdapter.getContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        return info.getMacAddress();
    }
}
