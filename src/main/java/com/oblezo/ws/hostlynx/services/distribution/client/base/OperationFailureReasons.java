/*
 * Lists every failure reason with a fixed text and number. Constants are matched by name, and the
 * enum offers no way to look a reason up by code.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

/**
 * Why a CMS operation failed, as the server names it in the "fr"/"failureReason" field. NONE
 * means success. Each reason carries a text, used as the message of the error raised for it, and
 * a numeric code that the login screens map to their own result codes (401 for a failed
 * authorization, 404 for an unknown user, 423 for a locked user...).
 */
public enum OperationFailureReasons {

    /**
     * NONE is the success value; its code 200 sits outside the failure codes.
     */
    NONE("OK", 200),
    /**
     * Most codes fall in the 400 to 599 range.
     */
    ACCESS_DENIED("Access denied", 400),
    AUTHORIZATION_REQUIRED("Authorization required", 401),
    BILLING_REJECT("Rejected by billing", 402),
    USER_DOES_NOT_EXIST("User does not exist", 404),
    PLATFORM_NOT_ALLOWED("Platform is not allowed", 405),
    MOBILE_OPERATOR_IS_NOT_ALLOWED("Mobile operator is not allowed", 406),
    PASSWORD_CHANGED_NEED_ACTIVATE("Password was changed, the device must be activated again", 409),
    USER_HAS_EXPIRED("User has expired", 410),
    WRONG_DEVICE("Wrong device", 412),
    USER_IS_LOCKED("User is locked", 423),
    WRONG_VERSION("Client version is not allowed", 426),
    TOO_MANY_ONLINE_IDENTIFIERS("Too many online identifiers", 429),
    LOGIN_REQUIRED("Login required", 440),
    GEOLOCATION_IS_NOT_ALLOWED("Geolocation is not allowed", 451),
    WRONG_AUTHORIZATION_TOKEN("Wrong authorization token", 498),
    INTERNAL_SERVER_ERROR("Internal server error", 500),
    NOT_IMPLEMENTED("Not implemented", 501),
    SMSC_REJECT("Rejected by the SMSC", 502),
    TEMPORARILY_NOT_AVAILABLE("Temporarily not available", 503),
    /**
     * These three codes are below 100, so a check such as code >= 400 would not match them.
     */
    SERVICE_LOCKED("Service is locked", 14),
    DEVICE_LOCKED("Device is locked", 15),
    SERVICE_IS_DISABLED("Service is disabled", 29);

    /**
     * Holds the human-readable text for the reason.
     */
    private final String message;
    private final int code;

    /**
     * The constructor is private, as all enum constructors are; each constant fixes its text and
     * code at load time.
     */
    private OperationFailureReasons(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
