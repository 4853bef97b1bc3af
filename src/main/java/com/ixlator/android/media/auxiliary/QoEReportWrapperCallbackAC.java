package com.ixlator.android.media.auxiliary;

/**
 * Implemented by the application to receive quality of experience reports; register it through AcmveApi.RegisterQoEReportWrapperCallback.
 */
public interface QoEReportWrapperCallbackAC {
}
