/*
 * Fetches a GCM Instance ID token in an IntentService and hands it to the registration flow.
 * onHandleIntent gets a token for the app's sender id and calls sendTokenToServer, which clears
 * RegisterRefreshCompleted, sets a refresh reason on RegistrationTask and asks AppContext to
 * refresh registration. It then sets both push flags to true and stores the token. On failure the
 * stored token is kept, and the two flags are cleared only when no token was stored before.
 */
package com.peltadex.android.horizoncalllibrary.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.message.AnalyticsEvent;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.tasks.RegistrationTask;

public class RegistrationIntentService extends IntentService
{

    private static final String TAG = RegistrationIntentService.class.getName();
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService()
    {
        super(TAG);
    }

    /**
     * Flags the push token for sending to the server.
     *
     * @param token The new token.
     */
    private void sendTokenToServer(String token)
    {
        Session.logDebug(TAG, "Sending token to server.");
        Settings2.putBoolean(SettingKey.RegisterRefreshCompleted,false);
        RegistrationTask.setPendingRefreshReason(AnalyticsEvent.PushNotificationToken);
        AppContext.refreshRegistration();

    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken runs synchronously, and onHandleIntent runs on the IntentService worker
            // thread, so waiting for it does not hold up the main thread.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), InstanceID.INSTANCE_ID_SCOPE, null);
            Session.logDebug(TAG, "It is actually being launched...");

            sendTokenToServer(token);

            // Record that a token has been obtained and sent
            Settings2.putBoolean(SettingKey.UsingPushNotifications,true);
            Settings2.putBoolean(SettingKey.PushNotificationTokenSent,true);

            // The token is saved only after the flags, so an exception from getToken or
            // sendTokenToServer leaves the earlier token in place for the check in the catch.
            Settings2.putString(SettingKey.PushNotificationToken,token);
        } catch (Exception e) {
            Session.logError(TAG, "Failed to complete token refresh", e);
            String existingPushToken = Settings2.getString(SettingKey.PushNotificationToken);

            // Without a stored token, push notifications are marked as off
            if (StringUtils.isEmpty(existingPushToken))
            {
                Settings2.putBoolean(SettingKey.UsingPushNotifications,false);
                Settings2.putBoolean(SettingKey.PushNotificationTokenSent,false);
            }

        }
    }

}
