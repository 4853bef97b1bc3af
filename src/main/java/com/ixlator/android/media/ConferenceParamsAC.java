package com.ixlator.android.media;

/**
 * Conference parameters passed to setConference and filled in by getConference. Callers pass a new
 * instance; only the conference on/off flag beside it is set.
 */
public class ConferenceParamsAC
{
}
