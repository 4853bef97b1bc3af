package com.ixlator.android.media.auxiliary;

/**
 * Adaptive jitter buffer parameters; passed to setAJB and filled in by getAJB. No caller sets a field of it.
 */
public class AJBParamsAC
{
}
