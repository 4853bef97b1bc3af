package com.ixlator.android.media.acnlpauxiliary;

/**
 * Passed to ACNLPInit; receives the event type, result code, audio data and recognized text.
 */
public interface AcNlpCallbackEventReport 
{
    public int iAcNlpCallbackEventReport(int eventType, int result, String audioData, String recognizedText);
}
