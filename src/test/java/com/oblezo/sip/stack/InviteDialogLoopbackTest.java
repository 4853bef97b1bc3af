/*
 * Runs two isolated stacks in one JVM over UDP on loopback: bob serves with a password for alice,
 * and alice calls him. The test checks the order of the events each side reports across the whole
 * call.
 */
package com.oblezo.sip.stack;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * An INVITE dialog between two stacks on loopback: a 401 challenge answered with digest
 * credentials, then 180, 200, ACK, and BYE.
 */
public class InviteDialogLoopbackTest {

    @Test
    public void inviteWithChallengeThenBye() throws Exception {
        // Bob's port is chosen first because alice's INVITE target has to name it.
        int port = IsolatedStack.freePort(true);
        try (IsolatedStack bob = new IsolatedStack(); IsolatedStack alice = new IsolatedStack()) {
            bob.call("start", "UDP", port, null, null);
            bob.call("serve", "alice", "secret");
            alice.call("start", "UDP", IsolatedStack.freePort(true), null, null);

            alice.call("invite", "sip:bob@127.0.0.1:" + port, "alice", "secret");
            assertEquals("request INVITE", bob.event()); // challenged with 401
            assertEquals("request INVITE", bob.event()); // with Authorization
            assertEquals("provisional 180", alice.event());
            assertEquals("ok 200 v=0", alice.event());
            assertEquals("ACK", bob.event());
            // After the ACK the client dialog is open. hangUp sends BYE, which bob sees as
            // RECEIVE_BYE, and alice's dialog ends as CALLED_CLOSE.
            assertEquals("OPEN", alice.call("callState"));

            alice.call("hangUp");
            assertEquals("terminated RECEIVE_BYE", bob.event());
            assertEquals("terminated CALLED_CLOSE", alice.event());
            assertEquals("TERMINATED", alice.call("callState"));
        }
    }
}
