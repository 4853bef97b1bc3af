package com.ixlator.android.media.auxiliary;

/**
 * Call recording parameters; passed to startRecordingCall. No caller sets a field of it.
 */
public class RecordingParamsAC
{
}
