package com.ixlator.android.media;

/**
 * Echo canceller parameters passed to setEC and filled in by getEC. Callers pass a new instance,
 * so the engine keeps its own defaults.
 */
public class ECParamsAC
{
}
