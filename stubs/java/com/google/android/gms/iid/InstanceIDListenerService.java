// Stand-in for Google Instance ID (play-services-iid) InstanceIDListenerService, called members only:
// a service the manifest can declare. Each start is taken as a token refresh: onTokenRefresh runs on a
// worker thread.
package com.google.android.gms.iid;

import android.app.IntentService;
import android.content.Intent;

public class InstanceIDListenerService extends IntentService {
    public InstanceIDListenerService() {
        super("InstanceIDListenerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        onTokenRefresh();
    }

    public void onTokenRefresh() {
    }
}
