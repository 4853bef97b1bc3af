// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: holds the auto-init flag.
package com.google.firebase.messaging;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private volatile boolean autoInitEnabled;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enable) {
        // Kept only in memory, whereas Firebase keeps this flag across app restarts.
        autoInitEnabled = enable;
    }
}
