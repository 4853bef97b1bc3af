/*
 * Serializable login reply carrying tokens, a success flag with failure reason, update details,
 * keep-alive settings, a username, a rejected-location TTL and an optional UI info object. Callers
 * pick a constructor and then fill the rest through setters. The only non-default starting values
 * are the keep-alive pair set by field initializers, which run for both constructors. Java
 * serialization writes every field, including uiInfoUpdate, so a non-null UiInfoUpdate whose class
 * is not Serializable would make serialization throw NotSerializableException.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.io.Serializable;

public class ClientLoginResultWrapper implements Serializable {
    private String serverToken;
    private String authorizationToken;
    private boolean operationResult;
    private OperationFailureReasons failureReason;

    private boolean updateAvailable;
    private boolean criticalUpdate;
    private String updateVersionFullIdentifier;
    private String updateLink;
    /**
     * Starts enabled with a 60-second interval, so a reply whose keep-alive setters are never
     * called still carries enableKeepAlive=true and keepAliveSecondsInterval=60.
     */
    private boolean enableKeepAlive = true;
    private int keepAliveSecondsInterval = 60;
    private String username;
    /**
     * Has no initializer, so it stays 0 unless setRejectedLocationTtl is called; the code places
     * no range on it and stores negative values as given.
     */
    private int rejectedLocationTtl;

    /**
     * May be null; toString prints it through its own toString, or as null when unset.
     */
    private UiInfoUpdate uiInfoUpdate;

    public ClientLoginResultWrapper() {
    }

    /**
     * Sets only the authorization token; keep-alive still gets true and 60 from the field
     * initializers, while the rest stays false, 0 or null.
     */
    public ClientLoginResultWrapper(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public UiInfoUpdate getUiInfoUpdate() {
        return uiInfoUpdate;
    }

    public void setUiInfoUpdate(UiInfoUpdate uiInfoUpdate) {
        this.uiInfoUpdate = uiInfoUpdate;
    }


    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getRejectedLocationTtl() {
        return rejectedLocationTtl;
    }

    public void setRejectedLocationTtl(int rejectedLocationTtl) {
        this.rejectedLocationTtl = rejectedLocationTtl;
    }

    public boolean isEnableKeepAlive() {
        return enableKeepAlive;
    }

    public void setEnableKeepAlive(boolean enableKeepAlive) {
        this.enableKeepAlive = enableKeepAlive;
    }

    public int getKeepAliveSecondsInterval() {
        return keepAliveSecondsInterval;
    }

    /**
     * Stores any int, including zero or negative, and nothing ties it to enableKeepAlive.
     */
    public void setKeepAliveSecondsInterval(int keepAliveSecondsInterval) {
        this.keepAliveSecondsInterval = keepAliveSecondsInterval;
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

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public boolean isCriticalUpdate() {
        return criticalUpdate;
    }

    public void setCriticalUpdate(boolean criticalUpdate) {
        this.criticalUpdate = criticalUpdate;
    }

    public String getUpdateVersionFullIdentifier() {
        return updateVersionFullIdentifier;
    }

    public void setUpdateVersionFullIdentifier(String updateVersionFullIdentifier) {
        this.updateVersionFullIdentifier = updateVersionFullIdentifier;
    }

    public String getUpdateLink() {
        return updateLink;
    }

    public void setUpdateLink(String updateLink) {
        this.updateLink = updateLink;
    }

    /**
     * Prints all thirteen fields, with string ones in single quotes; for a default instance the
     * tail reads enableKeepAlive=true, keepAliveSecondsInterval=60, username='null',
     * rejectedLocationTtl=0, uiInfoUpdate=null.
     */
    @Override
    public String toString() {
        return "ClientLoginResultWrapper{" +
                "authorizationToken='" + authorizationToken + '\'' +
                ", serverToken='" + serverToken + '\'' +
                ", operationResult=" + operationResult +
                ", failureReason=" + failureReason +
                ", updateAvailable=" + updateAvailable +
                ", criticalUpdate=" + criticalUpdate +
                ", updateVersionFullIdentifier='" + updateVersionFullIdentifier + '\'' +
                ", updateLink='" + updateLink + '\'' +
                ", enableKeepAlive=" + enableKeepAlive +
                ", keepAliveSecondsInterval=" + keepAliveSecondsInterval +
                ", username='" + username + '\'' +
                ", rejectedLocationTtl=" + rejectedLocationTtl +
                ", uiInfoUpdate=" + uiInfoUpdate +
                '}';
    }
}
