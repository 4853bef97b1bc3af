package com.ixlator.android.media;

/**
 * Implemented by the application to receive audio from the engine; registered through
 * RegisterAudioCallback and switched per channel by SetAudioCallbackStatus.
 */
public interface AudioCallbackAC
{
}
