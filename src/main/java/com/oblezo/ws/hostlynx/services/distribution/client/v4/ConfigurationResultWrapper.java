/*
 * Serializable reply for a configuration request: two tokens, a success flag with failure reason,
 * and two configuration objects, all set through unchecked setters. operationResult stays false
 * and failureReason null until set. The class does not link the flag to whether the configuration
 * objects are present, so callers set each part on its own.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.io.Serializable;

public class ConfigurationResultWrapper implements Serializable {
    private String serverToken;
    private String authorizationToken;
    private boolean operationResult;
    private OperationFailureReasons failureReason;
    /**
     * Null until set; under Java serialization a non-null value must be of a Serializable class or
     * writing the wrapper fails, and the same holds for additionalClientConfiguration.
     */
    private SimplifiedBasicClientConfiguration clientConfiguration;
    private AdditionalClientConfiguration additionalClientConfiguration;

    public ConfigurationResultWrapper() {
    }

    /**
     * Sets only the authorization token, leaving the server token, both configuration objects and
     * failureReason null and operationResult false.
     */
    public ConfigurationResultWrapper(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public String getServerToken() {
        return serverToken;
    }

    public void setServerToken(String serverToken) {
        this.serverToken = serverToken;
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public boolean isOperationResult() {
        return operationResult;
    }

    public void setOperationResult(boolean operationResult) {
        this.operationResult = operationResult;
    }

    public OperationFailureReasons getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(OperationFailureReasons failureReason) {
        this.failureReason = failureReason;
    }

    public SimplifiedBasicClientConfiguration getClientConfiguration() {
        return clientConfiguration;
    }

    public void setClientConfiguration(SimplifiedBasicClientConfiguration clientConfiguration) {
        this.clientConfiguration = clientConfiguration;
    }

    public AdditionalClientConfiguration getAdditionalClientConfiguration() {
        return additionalClientConfiguration;
    }

    public void setAdditionalClientConfiguration(AdditionalClientConfiguration additionalClientConfiguration) {
        this.additionalClientConfiguration = additionalClientConfiguration;
    }

    /**
     * Configuration objects print through their own toString, or as null when unset;
     * authorizationToken is printed before serverToken, the reverse of the field order.
     */
    @Override
    public String toString() {
        return "ConfigurationResultWrapper{" +
                "authorizationToken='" + authorizationToken + '\'' +
                ", serverToken='" + serverToken + '\'' +
                ", operationResult=" + operationResult +
                ", failureReason=" + failureReason +
                ", clientConfiguration=" + clientConfiguration +
                ", additionalClientConfiguration=" + additionalClientConfiguration +
                '}';
    }
}
