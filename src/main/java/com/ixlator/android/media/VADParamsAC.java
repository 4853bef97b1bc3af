package com.ixlator.android.media;

/**
 * Voice activity detection parameters passed to setVad and filled in by getVad. Callers pass a new
 * instance, so the engine keeps its own defaults.
 */
public class VADParamsAC
{
}
