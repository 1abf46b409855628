/*
 * Reacts to an Instance ID token refresh by clearing UsingPushNotifications and
 * PushNotificationTokenSent, then starting RegistrationIntentService to fetch a new token. Because
 * the flags are cleared first, they stay false if that fetch fails.
 */
package com.peltadex.android.horizoncalllibrary.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.Session;

public class MyInstanceIDListenerService extends InstanceIDListenerService
{

    @Override
    public void onTokenRefresh() {
        // Fetch updated Instance ID token and notify our app's server of any changes (if applicable).
        Session.logDebug("MyInstanceIDLS", "TokenRefresh() called!");
        Settings2.putBoolean(SettingKey.UsingPushNotifications,false);
        Settings2.putBoolean(SettingKey.PushNotificationTokenSent,false);
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }

}
