// Stand-in for Firebase Instance ID (firebase-iid) FirebaseInstanceId, called members only: a token
// source with no server behind it. The token is made once (a random UUID) and kept in the app's own
// preferences. Like the real one, getToken() returns null while no token can be had yet (here: before
// FirebaseInstanceIdService has given it the app's context).
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    static Context context;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (context == null) {
            return null;
        }
        SharedPreferences tokens = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = tokens.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            tokens.edit().putString("token", token).commit();
        }
        return token;
    }
}
