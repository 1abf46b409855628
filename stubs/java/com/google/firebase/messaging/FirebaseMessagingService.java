// Stand-in for Firebase Cloud Messaging (firebase-messaging) FirebaseMessagingService, called members
// only: a service the manifest can declare. Each start with extras is a push: a RemoteMessage built
// from the extras goes to onMessageReceived on a worker thread.
package com.google.firebase.messaging;

import android.app.IntentService;
import android.content.Intent;

public class FirebaseMessagingService extends IntentService {
    public FirebaseMessagingService() {
        super("FirebaseMessagingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
