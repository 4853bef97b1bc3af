/*
 * A plain serializable holder of four result fields, with no JSON reading or writing; unlike the
 * other wrappers, or here is an int, stored and printed as given.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;

public class BTriggerCallbackResultWrapper implements Serializable {
    private String at;
    private String st;
    private int or;
    private OperationFailureReasons fr;

    /**
     * Sets only at; st and fr stay null and or stays 0.
     */
    public BTriggerCallbackResultWrapper( String aToken ) {
        at = aToken;
    }

    public BTriggerCallbackResultWrapper() {
    }

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public String getSt() {
        return st;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public int getOr() {
        return or;
    }

    public void setOr(int or) {
        this.or = or;
    }

    public OperationFailureReasons getFr() {
        return fr;
    }

    public void setFr(OperationFailureReasons fr) {
        this.fr = fr;
    }

    @Override
    public String toString() {
        return "SmsResultWrapper{" +
                "at='" + at + '\'' +
                ", st='" + st + '\'' +
                ", or=" + or +
                ", fr=" + fr +
                '}';
    }
}
