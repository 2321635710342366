// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics): the
// crash service is remote, so the user id and keys go to logcat. Like the real one, it needs an
// initialized FirebaseApp.
package com.google.firebase.crashlytics;

import android.util.Log;

import com.google.firebase.FirebaseApp;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        FirebaseApp.getInstance();
        return INSTANCE;
    }

    public void setUserId(String id) {
        Log.d("FirebaseCrashlytics", "userId=" + id);
    }

    public void setCustomKey(String key, String value) {
        Log.d("FirebaseCrashlytics", key + "=" + value);
    }
}
