package com.ixlator.android.media.auxiliary;

/**
 * Holds the target energy level used by automatic gain control; passed to setTxAGCConfig and
 * setRxAGCConfig, and filled in by the matching get calls.
 */
public class AGCParamsAC
{
    /**
     * Target number of energy for AGC
     */
    public int TargetEnergy;

    /**
     * Constructor
     */
    public AGCParamsAC()
    {
        // A new instance starts at 19, so a caller who never calls setTargetEnergy sends 19.
        TargetEnergy = 19;
    }
    /**
     * Set the Target number of energy for AGC
     *
     * @param val
     */
    public void setTargetEnergy(int val)
    {
        // No range check is made here; any int is passed on as given.
        this.TargetEnergy = val;
    }
    /**
     * Get the Target number of energy for AGC
     */
    public int getTargetEnergy() {
        return TargetEnergy;
    }
}
