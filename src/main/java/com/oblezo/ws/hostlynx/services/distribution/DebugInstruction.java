/*
 * Groups the enums of a CMS debug instruction: upload trigger type, trigger event and log level.
 */
package com.oblezo.ws.hostlynx.services.distribution;

/**
 * Enumerations of the debug instructions the CMS can hand to a client: when the collected log is
 * uploaded, which event triggers it, and the log level to collect at.
 */
public class DebugInstruction {

    /**
     * Gives the trigger type of an upload; DebugTriggerEvent applies when the type is EVENT.
     */
    public enum DebugUploadTriggerType {
        TIME, SIZE, EVENT
    }

    public enum DebugTriggerEvent {
        CALL, MANUAL
    }

    public enum DebugLevel {
        DL_TRACE, DL_DEBUG, DL_ACTION, DL_WARN, DL_ERROR
    }
}
