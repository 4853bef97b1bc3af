/*
 * Shared string constants: language codes, a fixed list-set JSON request, and log-level names.
 */
package com.ixlator.android.media.service;

public class AcnlpServiceConstants {

    public static final String HEBREW_LANG_CODE = "he";
    public static final String ENGLISH_LANG_CODE = "en";
    /**
     * A JSON object with one grammar entry whose type is 2 and whose info is "status".
     */
    public static final String LIST_SET_INFO= "{\"grammars\": [{\"type\": 2,\"info\": \"status\"}]}";


    /**
     * Eight level names in descending severity, the same names syslog uses.
     */
    public static final String EMERGENCY_LOG_LEVEL  = "EMERGENCY";
    public static final String ALERT_LOG_LEVEL      = "ALERT"    ;
    public static final String CRITICAL_LOG_LEVEL   = "CRITICAL" ;
    public static final String ERROR_LOG_LEVEL      = "ERROR"    ;
    public static final String WARNING_LOG_LEVEL    = "WARNING"  ;
    public static final String NOTICE_LOG_LEVEL     = "NOTICE"   ;
    public static final String INFO_LOG_LEVEL       = "INFO"     ;
    public static final String DEBUG_LOG_LEVEL      = "DEBUG"    ;

}
