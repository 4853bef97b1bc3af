/*
 * Holds engine setup values as public mutable fields that callers assign directly. The Context and
 * all strings start null, and both int settings start at zero.
 */
package com.ixlator.android.media.auxiliary;

import android.content.Context;

/**
 * The Class EngineConfigurationParamsAC
 */

public class EngineConfigurationParamsAC {

    public Context auxData = null;
    public String date = null;
    public String license = null;
    public int logMethod = 0;
    public int logLevel = 0;
    public String logFilePath = null;
    public String audiocalFilePath = null;

}
