package com.ixlator.android.media.auxiliary;

/**
 * Implemented by the application to receive RTCP XR alerts set by SetRTCPXRAlerts; register it through AcmveApi.RegisterRtcpXrAlertWrapperCallback.
 */
public interface RtcpXrAlertWrapperCallbackAC {
}
