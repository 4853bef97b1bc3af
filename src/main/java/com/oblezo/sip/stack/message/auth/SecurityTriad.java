/*
 * Holds one realm's user id and password as plain strings. The values are fixed at construction,
 * and the class offers only getters.
 */
package com.oblezo.sip.stack.message.auth;

/**
 * The credentials for one realm: realm, user id and password.
 */
public class SecurityTriad {

    /**
     * Package-private and not final, so other classes in this package can read or replace these
     * values directly.
     */
    String realm;
    String userId;
    String password;

    public SecurityTriad(String realm, String userId, String password) {
        this.realm = realm;
        this.userId = userId;
        this.password = password;
    }

    public String getRealm() {
        return realm;
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }
}
