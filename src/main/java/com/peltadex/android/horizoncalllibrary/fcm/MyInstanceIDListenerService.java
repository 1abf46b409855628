/*
 * On an FCM token refresh, fetches the current token, marks registration for a refresh and records
 * in the settings that push is in use, with the token. If any step throws, push use is switched
 * off only when no token was stored before. A token saved earlier keeps the flags as they were.
 */
package com.peltadex.android.horizoncalllibrary.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.message.AnalyticsEvent;
import com.peltadex.android.horizoncalllibrary.tasks.RegistrationTask;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {

        try {
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            Log.d("MyInstanceIDLS", "Refreshed token: " + refreshedToken);

            // The settings below are written only after this call returns. A failure in getToken
            // or here skips them all.
            sendTokenToServer(refreshedToken);

            // Update our config
            
            Settings2.putBoolean(SettingKey.UsingPushNotifications, true); 
            Settings2.putBoolean(SettingKey.PushNotificationTokenSent, true);
            Settings2.putString(SettingKey.PushNotificationToken, refreshedToken);
        }
        catch (Exception e) {

            Session.logError("MyInstanceIDLS", "Failed to complete token refresh", e);
            
            // A failure with a token already saved leaves the push flags unchanged, so that token
            // stays in use.
            if(StringUtils.isEmpty(Settings2.getString(SettingKey.PushNotificationToken))) {
                // Stop trying for now
                Settings2.putBoolean(SettingKey.UsingPushNotifications, false);
                Settings2.putBoolean(SettingKey.PushNotificationTokenSent, false);
            }
        }
    }

    /**
     * Marks the registration for refresh so that the new token is sent to the server.
     *
     * @param token The new token.
     */
    private void sendTokenToServer(String token)
    {
        Session.logDebug("MyInstanceIDLS", "Sending " + token + " to server.");
        
        // Nothing is sent from here. The completed flag is cleared and a pending refresh reason is
        // set for RegistrationTask, and then AppContext is notified.
        Settings2.putBoolean(SettingKey.RegisterRefreshCompleted, false);
        
        RegistrationTask.setPendingRefreshReason(AnalyticsEvent.PushNotificationToken);
        
        AppContext
                .onTokenRefreshed();
    }
}
