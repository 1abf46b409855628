/*
 * Accepts GCM messages through onMessageReceived and does nothing with them, because the method
 * body is empty.
 */
package com.peltadex.android.horizoncalllibrary.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService
{

    private static final String TAG = MyGcmListenerService.class.getName();

    @Override
    public void onMessageReceived(String from, Bundle data)
    {
    }

}
