package com.ixlator.android.media.auxiliary;

/**
 * Implemented by the application to receive audio interruptions; register it through AcmveApi.registerAudioInterruptionWrapperCallback.
 */
public interface AudioInterruptionWrapperCallbackAC {
}
