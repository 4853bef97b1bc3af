/*
 * Builds the lookup key for client transactions. The key is the top Via branch without its
 * 7-character "z9hG4bK" prefix, plus a CANCEL flag, so a CANCEL sharing a branch with the request
 * it cancels gets a distinct id. create rejects messages with no top Via, no branch, or no prefix.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.Via;

public class ClientTransactionId extends TransactionId {
    String  key;
    boolean isCancel;
    int     hash;

    private ClientTransactionId() {
    }

    public static ClientTransactionId create(SipMessage msg) throws SipException {
        Via via = msg.getVia(true);
        if( via == null )
            throw new SipException("ClientTransactionId: without Via");

        String branch = via.getBranch();
        if( branch == null )
            throw new SipException("ClientTransactionId: top Via without branch");

        if( !branch.startsWith("z9hG4bK") )
            throw new SipException("ClientTransactionId: top Via branch must starts with 'z9hG4bK'");

        ClientTransactionId id = new ClientTransactionId();
        // For example, a branch of "z9hG4bKa1" gives the key "a1".
        id.key = branch.substring(7);
        // The CSeq method is used, so a response to a CANCEL yields the same id as the CANCEL
        // request.
        id.isCancel = msg.getCSeq().getMethod().equals("CANCEL");
        return id;
    }

    public int hashCode() {
        if( hash == 0 ) {
            // The hash is cached lazily. A computed value of 0 is recomputed on each call.
            hash = key.hashCode() * 29 + (isCancel ? 1 : 0);
        }
        return hash;
    }

    public boolean equals(Object o) {
        if( !(o instanceof ClientTransactionId) ) return false;

        ClientTransactionId id = (ClientTransactionId)o;
        if( isCancel != id.isCancel ) return false;

        if( !key.equals(id.key) ) return false;

        return true;
    }

    public String toString() {
        return new StringBuffer().append("ctid:")
            .append(isCancel ? 'c' : '_')
            .append(key).toString();
    }
}
