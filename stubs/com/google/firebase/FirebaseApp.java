// Stand-in for Firebase's app object (com.google.firebase.FirebaseApp): holds the application
// context that FirebaseInitProvider hands it at process start, and the named apps created with
// their own options.
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    private static FirebaseApp instance;
    private static final Map<String, FirebaseApp> namedApps = new HashMap<>();
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Creates the app of this name; like Firebase, a name can be taken only once per process. */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        if (namedApps.containsKey(name)) {
            throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
        }
        FirebaseApp app = new FirebaseApp(context);
        namedApps.put(name, app);
        return app;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp(context);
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
}
