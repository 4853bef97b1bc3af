package com.oblezo.android.pico.data;

public class IPHolder {
    public final String ip;
    public final int port;

    public IPHolder(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    public String toString() {
        return getHttpPrefix() + ip + ":" + port;
    }

    /**
     * An ip that already starts with "http" is used as is; otherwise port 443 gets https and all
     * other ports http.
     */
    public String getHttpPrefix() {
        if (ip.startsWith("http"))
            return ""; // May be http(s), the port is overloaded, assume URL is used
        else
            return (port == 443 ? "https://" : "http://");
    }

}
