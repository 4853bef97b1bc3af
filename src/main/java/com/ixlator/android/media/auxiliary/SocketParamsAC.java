/*
 * Holds two int values behind private fields that only their setter and getter pairs can reach.
 * The empty constructor leaves both at zero until set.
 */
package com.ixlator.android.media.auxiliary;

/**
 * The Class SocketParamsAC.
 */

public class SocketParamsAC {
    private int ICEServinfo = 0;
    private int iceSocket = 0;

    public SocketParamsAC() {
    }

    public void setICEServinfo(int sip) {
        this.ICEServinfo = sip;
    }

    public int getICEServinfo() {
        return ICEServinfo;
    }

    public void setIceSocket(int iceSocket) {
        this.iceSocket = iceSocket;
    }

    public int getIceSocket() {
        return iceSocket;
    }
}
