// Stand-in for Firebase Instance ID (firebase-iid) FirebaseInstanceIdService, called members only: a
// service the manifest can declare. Each start is taken as a token refresh: it gives FirebaseInstanceId
// the app's context (where the token is kept) and runs onTokenRefresh on a worker thread.
package com.google.firebase.iid;

import android.app.IntentService;
import android.content.Intent;

public class FirebaseInstanceIdService extends IntentService {
    public FirebaseInstanceIdService() {
        super("FirebaseInstanceIdService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FirebaseInstanceId.context = getApplicationContext();
        onTokenRefresh();
    }

    public void onTokenRefresh() {
    }
}
