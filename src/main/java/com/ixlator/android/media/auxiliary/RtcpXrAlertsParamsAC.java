package com.ixlator.android.media.auxiliary;

/**
 * RTCP XR alert thresholds; passed to SetRTCPXRAlerts. No caller sets a field of it.
 */
public class RtcpXrAlertsParamsAC
{
}
