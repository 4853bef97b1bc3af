package com.ixlator.android.media;

/**
 * Ambient noise cancellation parameters for setANC and getANC, which this engine version accepts
 * without effect.
 */
public class ANCParamsAC
{
}
