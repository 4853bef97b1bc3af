package com.ixlator.android.media.auxiliary;

/**
 * Implemented by the application to receive quality reports of channels with QoS enabled
 * (setQoSStatus); register it through AcmveApi.RegisterQoSReportWrapperCallback.
 */
public interface QoSReportWrapperCallbackAC {

    /**
     * @param channel
     * 		the reported channel
     * @param rFactor
     * 		the estimated call quality, 0 (worst) to 100 (best)
     */
	void QoSReportWrapperCallback(int channel, int rFactor);
}
