/*
 * Serializable holder for a client info reply: status fields (st, at, or, fr) plus update flags
 * and several strings, all read and written through plain getters and setters with no checks.
 * Nothing is validated or derived, so a fresh instance has both update booleans and or set to
 * false and every reference field null until a setter runs.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.io.Serializable;

public class ClientInfoResultWrapper implements Serializable {
    private String st;
    private String at;
    /**
     * Defaults to false, so a wrapper built by either constructor reports no success until
     * setOr(true) is called.
     */
    private boolean or;
    private OperationFailureReasons fr;

    private boolean ua;
    private boolean cu;
    private String uvfi;
    private String ul;
    private String urn;
    private String fak;
    private String au;

    /**
     * Fills only at; every other field keeps its default of false or null, and fr stays null until
     * set.
     */
    public ClientInfoResultWrapper(String at) {
        this.at = at;
    }

    public ClientInfoResultWrapper() {
    }

    public String getSt() {
        return st;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public boolean isOr() {
        return or;
    }

    public void setOr(boolean or) {
        this.or = or;
    }

    public OperationFailureReasons getFr() {
        return fr;
    }

    public void setFr(OperationFailureReasons fr) {
        this.fr = fr;
    }

    public boolean isUa() {
        return ua;
    }

    public void setUa(boolean ua) {
        this.ua = ua;
    }

    public boolean isCu() {
        return cu;
    }

    public void setCu(boolean cu) {
        this.cu = cu;
    }

    public String getUvfi() {
        return uvfi;
    }

    public void setUvfi(String uvfi) {
        this.uvfi = uvfi;
    }

    public String getUl() {
        return ul;
    }

    public void setUl(String ul) {
        this.ul = ul;
    }

    public String getUrn() {
        return urn;
    }

    public void setUrn(String urn) {
        this.urn = urn;
    }

    public String getFak() {
        return fak;
    }

    public void setFak(String fak) {
        this.fak = fak;
    }

    public String getAu() {
        return au;
    }

    public void setAu(String au) {
        this.au = au;
    }

    /**
     * Prints each short-named field under a longer label, for example at as authorizationToken and
     * au as arsUrl; unset strings print as null, so new ClientInfoResultWrapper("x") starts with
     * authorizationToken='x', serverToken='null'.
     */
    @Override
    public String toString() {
        return "ClientInfoResultWrapper{" +
                "authorizationToken='" + at + '\'' +
                ", serverToken='" + st + '\'' +
                ", operationResult=" + or +
                ", failureReason=" + fr +
                ", updateAvailable=" + ua +
                ", criticalUpdate=" + cu +
                ", updateVersionFullIdentifier='" + uvfi + '\'' +
                ", updateLink='" + ul + '\'' +
                ", updateReleaseNotes='" + urn + '\'' +
                ", facebookApplicationKey='" + fak + '\'' +
                ", arsUrl='" + au + '\'' +
                '}';
    }
}
