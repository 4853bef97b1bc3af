package com.ixlator.android.cmmsclient.api;

@SuppressWarnings({"unused", "WeakerAccess"})
public enum LanguageResourceFailureReason {

    // Codes match HTTP status numbers; NONE stands for a successful 200 response.
    NONE("OK", 200),
    NOT_MODIFIED("not modified", 304),
    RECONDITION_FAILED("recondition failed", 412),
    NOT_FOUND("not found", 404),
    INTERNAL_SERVER_ERROR("Internal server error", 500);

    private final String message;
    private final int code;

    LanguageResourceFailureReason(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    // Linear search over the values; any code not listed, such as 401, maps to
    // INTERNAL_SERVER_ERROR, never to null.
    public static LanguageResourceFailureReason findValue(int code) {

        LanguageResourceFailureReason[] values = LanguageResourceFailureReason.values();
        for (LanguageResourceFailureReason value : values) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return INTERNAL_SERVER_ERROR;
    }


}
