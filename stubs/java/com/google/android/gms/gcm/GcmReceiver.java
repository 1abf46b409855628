// Stand-in for Google Cloud Messaging (play-services-gcm) GcmReceiver, called members only: a
// receiver the manifest can declare. There is no GCM here, so it hands nothing on; a subclass reads
// the broadcast's extras itself.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
