/*
 * Declares a single no-argument callback, onServiceStart, for listeners of service start.
 */
package com.ixlator.android.media.service;

public interface AcNlpListener {
    void onServiceStart();
}
