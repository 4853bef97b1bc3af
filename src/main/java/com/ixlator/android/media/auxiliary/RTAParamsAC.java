package com.ixlator.android.media.auxiliary;

/**
 * Real-time adaptation parameters; passed to SetRTAConfig and filled in by GetRTAConfig. No caller sets a field of it.
 */
public class RTAParamsAC
{
}
