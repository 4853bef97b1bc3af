/*
 * Plain serializable bean for a domain links response: two tokens, a result flag, an optional
 * failure reason and a map of links whose keys and values are strings. It has no JSON parsing or
 * output of its own, so callers fill it through setters and read it through getters.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.io.Serializable;
import java.util.Map;

/**
 * Represents domain links
 */
public class DomainLinksResultWrapper implements Serializable {

    private String authorizationToken;
    private String serverToken;
    /**
     * The map is kept by reference: setDomainLinks stores the caller's map and getDomainLinks
     * returns that same map, so later changes on either side are shared. Java serialization of the
     * wrapper fails with NotSerializableException if the assigned map implementation is not
     * serializable.
     */
    private Map<String,String> domainLinks;
    private boolean operationResult;
    private OperationFailureReasons failureReason;

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public String getServerToken() {
        return serverToken;
    }

    public void setServerToken(String serverToken) {
        this.serverToken = serverToken;
    }

    public Map<String,String> getDomainLinks() {
        return domainLinks;
    }

    public void setDomainLinks(Map<String,String> domainLinks) {
        this.domainLinks = domainLinks;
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

    /**
     * Describes the wrapper, also while domainLinks is still null.
     */
    @Override
    public String toString() {
        return "DomainLinksResultWrapper{" +
                "operationResult=" + operationResult +
                ", domainLinks=" + domainLinks +
                ", authorizationToken=" + authorizationToken +
                ", serverToken=" + serverToken +
                ", failureReason=" + failureReason +
                '}';
    }
}
