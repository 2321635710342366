package tracking;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's tracking session: it is made in the application's onCreate and started when the
 * activity first asks for the tracker. No tracking server is part of this build, so the session
 * keeps its state here and logs it in debug mode.
 */
public class TrackingSdk implements Tracker {
    private final TrackingConfig config;
    private final Runnable onStarted;
    private final Map<String, String> userProperties = new ConcurrentHashMap<>();
    private boolean started;
    private String pushToken;

    private TrackingSdk(TrackingConfig config, Runnable onStarted) {
        this.config = config;
        this.onStarted = onStarted;
    }

    public static TrackingSdk init(Context context, TrackingConfig config, Runnable onStarted) {
        return new TrackingSdk(config, onStarted);
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        log("session started for " + config.appId);
        if (onStarted != null) {
            onStarted.run();
        }
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public void setPushToken(String token) {
        pushToken = token;
        log("push token " + token);
    }

    @Override
    public void setUserProperty(String key, String value, int type) {
        userProperties.put(key, value);
        log("user property " + key + "=" + value);
    }

    private void log(String message) {
        if (config.debugMode) {
            Log.d("TrackingSdk", message);
        }
    }
}
