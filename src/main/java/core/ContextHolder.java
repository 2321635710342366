package core;

import android.app.Application;
import android.content.Context;

import tracking.TrackingSdk;
import util.AppEnv;

/**
 * The application object that the rest of the app reaches statically, and the owner of the
 * tracking SDK that the subclass starts.
 */
public class ContextHolder extends Application {
    private static ContextHolder instance;
    protected TrackingSdk sdk;

    public static ContextHolder getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public TrackingSdk getSdk() {
        return sdk;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
    }

    /** Starts the tracking session; later calls change nothing. */
    public void init() {
        if (sdk != null) {
            sdk.start();
        }
    }

    /** Hands the push token to the tracking SDK once Firebase has one. */
    public void onTokenReady() {
        if (sdk != null) {
            sdk.setPushToken(AppEnv.getPushToken());
        }
    }
}
