// Stand-in for Firebase's instance id (push token) service: makes one random token per process and
// hands it out.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        // Never null here, where Firebase returns null until its token has been generated.
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
