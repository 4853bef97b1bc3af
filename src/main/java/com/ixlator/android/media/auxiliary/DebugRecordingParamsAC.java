/*
 * A plain holder of public fields, each starting at its Java default, so maxFileSize is 0, not -1,
 * until it is set.
 */
package com.ixlator.android.media.auxiliary;

/**
 * One debug recording of the signal at a point of the audio path; passed to startDebugRecording.
 */
public class DebugRecordingParamsAC
{
    /**
     * 1 appends to an existing file, 0 replaces it.
     */
    public int appendToFile;
    public int channel;
    /**
     * Largest file size in bytes; -1 for no limit.
     */
    public int maxFileSize;
    public String path;
    /**
     * A RecordLocation value.
     */
    public int recordLocation;
}
