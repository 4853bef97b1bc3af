/*
 * Holds the outcome of a language resource request: a success flag, a language code and version,
 * and a LanguageResourceFailureReason whose code gives an HTTP-style status. There is no JSON
 * constructor, so every field is set through the setters and starts as false or null.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import java.io.Serializable;

public class ClientLanguageResourceResultWrapper implements Serializable {

    private boolean operationResult;

    private String languageCode;
    private String languageVerion;


    /**
     * Stays null until set; LanguageResourceFailureReason.findValue maps a numeric status to a
     * constant and turns unknown codes into INTERNAL_SERVER_ERROR.
     */
    private LanguageResourceFailureReason failureReason;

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

    @Override
    public String toString() {
        return "ClientLanguageResourceResultWrapper{" +
                "operationResult=" + operationResult +
                "languageCode=" + languageCode +
                "languageVerion=" + languageVerion +
                ", failureReason=" + failureReason +
                '}';
    }
}
