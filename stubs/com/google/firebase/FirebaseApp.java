// Stand-in for Firebase's app object (com.google.firebase.FirebaseApp): holds the application
// context that FirebaseInitProvider hands it at process start, and the named apps created with
// their own options; each keeps its name, from which its persistence key is made.
package com.google.firebase;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    private static FirebaseApp instance;
    private static final Map<String, FirebaseApp> namedApps = new HashMap<>();
    private final Context context;
    private final String name;

    private FirebaseApp(Context context, String name) {
        this.context = context.getApplicationContext();
        this.name = name;
    }

    /** Creates the app of this name; like Firebase, a name can be taken only once per process. */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        if (namedApps.containsKey(name)) {
            throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
        }
        FirebaseApp app = new FirebaseApp(context, name);
        namedApps.put(name, app);
        return app;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp(context, "[DEFAULT]");
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }

    /** A file-name-safe key that tells this app's stored data apart from the other apps'. */
    public String getPersistenceKey() {
        return Base64.encodeToString(name.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
