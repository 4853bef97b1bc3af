/*
 * Holds a number manipulation resource result: a success flag, a version string and a
 * LanguageResourceFailureReason, all set through setters with no JSON handling.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import java.io.Serializable;

public class NumberManipulationResourceResultWrapper implements Serializable {

    private boolean operationResult;
    private String languageVerion;

    /**
     * Uses the same enum as the language resources, so findValue gives INTERNAL_SERVER_ERROR for
     * any status code the enum does not list.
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
                ", languageVerion=" + languageVerion +
                ", failureReason=" + failureReason +
                '}';
    }
}
