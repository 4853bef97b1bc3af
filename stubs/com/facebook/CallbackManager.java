// Stand-in for Facebook's callback manager (the sign-in service is not available here): the
// stand-in's sign-in opens no screen, so there is no activity result to hand on.
package com.facebook;

/**
 * Declares no onActivityResult, which Facebook's CallbackManager has for passing sign-in results
 * on.
 */
public interface CallbackManager {

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
