// Stand-in for Google Cloud Messaging (play-services-gcm) GcmListenerService, called members only: a
// service the manifest can declare. Each start hands the intent's extras to onMessageReceived on a
// worker thread ("from" is the sender extra).
package com.google.android.gms.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

public abstract class GcmListenerService extends IntentService {
    public GcmListenerService() {
        super("GcmListenerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            onMessageReceived(intent.getStringExtra("from"), intent.getExtras());
        }
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}
