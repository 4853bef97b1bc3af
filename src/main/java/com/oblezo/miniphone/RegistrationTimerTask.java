/*
 * Re-sends REGISTER for one RegistrationClient each time it runs, unless cancel() was called
 * first. Cancelling only sets a flag, so a run that is already scheduled still fires but just
 * logs.
 */
package com.oblezo.miniphone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RegistrationTimerTask implements Runnable {
    final static Logger log = LoggerFactory.getLogger("MfRegTimer");
    final int id;
    boolean cancelled;
    final RegistrationClient registrationClient;
    
    /**
     * Shared counter: each new task takes the current value and then increments it, so the first
     * task gets id 0.
     */
    static int allocateId;
    
    RegistrationTimerTask(RegistrationClient rc) {
        id = allocateId++;
        registrationClient = rc;
    }
    
    public boolean cancel() {
        cancelled = true;
        return true;
    }
    
    @Override
    public void run() {
        try {
            if (!cancelled) {
                log.debug("send register");
                registrationClient.sendRegister(true, false);
            } else {
                log.debug("Registration client is cancelled");
            }
        } catch (Exception e) {
            log.error("TimerTask: Can't send REGISTER", e);
        }
    }
    
}
