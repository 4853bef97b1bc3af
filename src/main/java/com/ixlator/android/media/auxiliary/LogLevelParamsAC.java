package com.ixlator.android.media.auxiliary;

/**
 * Engine log settings; passed to setLogLevel and filled in by getLogLevel.
 */
public class LogLevelParamsAC
{
    /**
     * A LogLevel value, 0 none to 6 verbose.
     */
    public int logLevel;
}
