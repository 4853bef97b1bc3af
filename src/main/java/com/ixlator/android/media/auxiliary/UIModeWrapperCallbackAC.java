/*
 * Declares one callback that receives a single int and returns nothing.
 */
package com.ixlator.android.media.auxiliary;

/**
 * The Interface UIModeWrapperCallbackAC
 */
public interface UIModeWrapperCallbackAC {

    public void UIModeWrapperCallback(int newConfig);
}
