// Stand-in for Firebase Cloud Messaging (a push service): no push reaches this machine, so a
// topic subscription goes nowhere.
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void subscribeToTopic(String topic) {
    }
}
