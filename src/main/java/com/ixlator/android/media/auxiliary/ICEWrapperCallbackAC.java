package com.ixlator.android.media.auxiliary;

/**
 * Implemented by the application to receive ICE transaction results; register it through AcmveApi.registerICEWrapperCallback.
 */
public interface ICEWrapperCallbackAC {
}
