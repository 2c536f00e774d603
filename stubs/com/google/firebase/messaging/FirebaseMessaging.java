// Stand-in for Firebase Cloud Messaging: the served SDK starts only inside a Firebase project, which
// this build has none of; it only logs the setting.
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enabled) {
        Log.d("FirebaseMessaging", "auto init " + enabled);
    }
}
