/*
 * When notifications are allowed, start fetches the Firebase push token through the activity. The
 * activity is expected to hand the result for code 200 to onActivityResult, which checks again and
 * fetches the token only if notifications are now on. stop deletes the token only when a Firebase
 * app id is configured.
 */
package push;

import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;
import com.teltano.sugar.SugarActivity;

import appconfig.AppConfig;

/**
 * Turns push on and off for the game. With notifications off, start opens the app's notification
 * settings; the answer comes back on request code 200.
 */
public class PushManager {
    private final SugarActivity activity;

    public PushManager(SugarActivity activity) {
        this.activity = activity;
    }

    private boolean notificationsEnabled() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // A missing NotificationManager counts as enabled, so it never blocks the token fetch.
        return manager == null || manager.areNotificationsEnabled();
    }

    public void start() {
        if (!notificationsEnabled()) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            SugarActivity.startActivityForResultChecked(activity, intent, 200);
            return;
        }
        activity.fetchFirebaseToken();
    }

    public void stop() {
        if (!AppConfig.getFirebaseAppId(activity).isEmpty()) {
            FirebaseMessaging.getInstance().deleteToken();
        }
    }

    public void onActivityResult(Intent data) {
        if (notificationsEnabled()) {
            activity.fetchFirebaseToken();
        }
    }
}
