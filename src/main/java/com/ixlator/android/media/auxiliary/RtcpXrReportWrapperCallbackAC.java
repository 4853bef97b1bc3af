package com.ixlator.android.media.auxiliary;

/**
 * Implemented by the application to receive RTCP XR reports; register it through AcmveApi.RegisterRtcpXrReportWrapperCallback.
 */
public interface RtcpXrReportWrapperCallbackAC {
}
