package com.oblezo.sip.stack.transport;

import java.net.InetSocketAddress;

/**
 * Maps a local UDP address to the public one a NAT shows for it (e.g. learnt by STUN), so that
 * Via and Contact carry the public address.
 */
public interface NATBindingInterface {

    /**
     * @return the public address of local, or null when it is unknown
     */
    InetSocketAddress getSipBinding(InetSocketAddress local);
}
