/*
 * Maps outcomes of a language resource request to a message and an HTTP-style status code, with
 * NONE standing for 200.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

public enum LanguageResourceFailureReason {

    NONE("OK", 200), NOT_MODIFIED("not modified", 304), RECONDITION_FAILED("recondition failed", 412),
    NOT_FOUND("not found", 404), INTERNAL_SERVER_ERROR("Internal server error", 500);

    private final String message;
    private final int code;

    private LanguageResourceFailureReason(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

     /**
      * Searches values() in order; the codes are distinct, so at most one constant matches.
      * findValue(304) gives NOT_MODIFIED, while an unlisted code such as 401 falls back to
      * INTERNAL_SERVER_ERROR.
      */
     public static LanguageResourceFailureReason findValue(int code) {
        for(LanguageResourceFailureReason language : values()){
            if(language.getCode() == code) {
                return language;
            }
        }

        return INTERNAL_SERVER_ERROR;
     }
}
