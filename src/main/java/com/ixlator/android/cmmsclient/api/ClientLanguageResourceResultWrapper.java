/*
 * Carries the outcome of a language resource download as a mutable bean. The caller fills it
 * through the setters and the receiver reads it back through the getters, with no checks between
 * them.
 */
package com.ixlator.android.cmmsclient.api;

/**
 * Result of a language resource download: whether it succeeded, why not, and the language code
 * and version the server sent with the file.
 */
@SuppressWarnings({"unused", "WeakerAccess"}) //Note: This class is part of friendly API
public class ClientLanguageResourceResultWrapper {

    // False until set, because a new wrapper starts with every field at its default value.
    private boolean operationResult;
    // Read this only when operationResult is false. Setting the result to true does not clear a
    // reason set earlier.
    private LanguageResourceFailureReason failureReason;
    private String languageCode;
    private String languageVerion;

    public boolean isOperationResult() {
        return operationResult;
    }

    public void setOperationResult(boolean operationResult) {
        this.operationResult = operationResult;
    }

    public LanguageResourceFailureReason getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(LanguageResourceFailureReason failureReason) {
        this.failureReason = failureReason;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLanguageVerion() {
        return languageVerion;
    }

    public void setLanguageVerion(String languageVerion) {
        this.languageVerion = languageVerion;
    }
}
