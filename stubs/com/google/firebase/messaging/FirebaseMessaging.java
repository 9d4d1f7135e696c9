/*
 * Stand-in for Firebase Cloud Messaging. Topics live on Google's servers and the client needs a
 * configured Firebase project, so each subscription and unsubscription is only recorded with
 * android.util.Log under the tag "FirebaseMessaging".
 */
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Returns void here; Firebase returns a Task for the server's reply.
     */
    public void subscribeToTopic(String topic) {
        Log.i("FirebaseMessaging", "subscribeToTopic " + topic);
    }

    public void unsubscribeFromTopic(String topic) {
        Log.i("FirebaseMessaging", "unsubscribeFromTopic " + topic);
    }
}
