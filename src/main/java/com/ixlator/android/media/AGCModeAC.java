package com.ixlator.android.media;

/**
 * Automatic gain control mode passed to setTxAGC and setRxAGC, and filled in by the matching get
 * calls. No caller sets a field of it; a null mode leaves the engine's current mode in place.
 */
public class AGCModeAC
{
}
