/*
 * Carries one snapshot of call network counters as int fields, each starting at zero. The fields
 * are public and also wrapped by setter and getter pairs, so a write through either path changes
 * the same value. No method checks ranges or signs, or keeps counters consistent with one another.
 */
package com.ixlator.android.media.auxiliary;

/**
 * The Class NetworkStatisticsAC.
 */

public class NetworkStatisticsAC {

    public int jitter = 0;
    public int roundTrip = 0;
    /**
     * Stored as given; nothing here derives it from FractionLost or the packet counts.
     */
    public int CumLost = 0;
    public int FractionLost = 0;
    public int ReceivePacketCount = 0;
    public int ReceiveOctetCount = 0;
    /**
     * An int can hold at most 2147483647, so a larger count cannot be represented; the setter
     * stores whatever int it receives.
     */
    public int TransmitPacketCount = 0;
    public int TransmitOctetCount = 0;

    public void setJitter(int mjitter) {
        this.jitter = mjitter;
    }

    public int getJitter() {
        return jitter;
    }

    public void setRoundTrip(int mroundTrip) {
        this.roundTrip = mroundTrip;
    }

    public int getRoundTrip() {
        return roundTrip;
    }

    public void setCumLost(int mCumLost) {
        this.CumLost = mCumLost;
    }

    public int getCumLost() {
        return CumLost;
    }

    public void setFractionLost(int mFractionLost) {
        this.FractionLost = mFractionLost;
    }

    public int getFractionLost() {
        return FractionLost;
    }

    public void setReceivePacketCount(int mReceivePacketCount) {
        this.ReceivePacketCount = mReceivePacketCount;
    }

    public int getReceivePacketCount() {
        return ReceivePacketCount;
    }

    public void setReceiveOctetCount(int mReceiveOctetCount) {
        this.ReceiveOctetCount = mReceiveOctetCount;
    }

    public int getReceiveOctetCount() {
        return ReceiveOctetCount;
    }

    public void setTransmitPacketCount(int mTransmitPacketCount) {
        this.TransmitPacketCount = mTransmitPacketCount;
    }

    public int getTransmitPacketCount() {
        return TransmitPacketCount;
    }

    public void setTransmitOctetCount(int mTransmitOctetCount) {
        this.TransmitOctetCount = mTransmitOctetCount;
    }

    public int getTransmitOctetCount() {
        return TransmitOctetCount;
    }
}
