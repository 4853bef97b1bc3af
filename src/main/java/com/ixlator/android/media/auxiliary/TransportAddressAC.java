/*
 * Holds a local and a remote endpoint, each as a host string and an int port, behind private
 * fields with setter and getter pairs. Hosts stay null and ports stay zero until set. The setters
 * store values as given, without parsing the host or range-checking the port.
 */
package com.ixlator.android.media.auxiliary;

/**
 * The Class TransportAddressAC.
 */
public class TransportAddressAC {
    private String localIPHost = null;
    private int localPort = 0;
    private String remoteIPHost = null;
    private int remotePort = 0;

    public TransportAddressAC() {
    }

    public void setLocalIPHost(String localIP) {
        this.localIPHost = localIP;
    }

    public String getLocalIPHost() {
        return localIPHost;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setRemoteIPHost(String remoteIP) {
        this.remoteIPHost = remoteIP;
    }

    public String getRemoteIPHost() {
        return remoteIPHost;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public int getRemotePort() {
        return remotePort;
    }
}
