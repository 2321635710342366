// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessaging): there is
// no push server, so the registration token is made once per install and kept until deleted.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        FirebaseApp.getInstance();
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return FirebaseApp.getInstance().getApplicationContext().getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
    }

    public Task<String> getToken() {
        String token = prefs().getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs().edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }

    public Task<Void> deleteToken() {
        prefs().edit().remove("token").apply();
        return Tasks.forResult(null);
    }
}
