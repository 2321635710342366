package ads.mediation;

import android.app.Application;
import android.content.Context;

/**
 * Starts the activity-lifecycle records (AdFlowStarter) at SDK start. track and bind take the
 * ads being loaded; the code gives them no further job.
 */
public class SessionTracker {
    private static final SessionTracker instance = new SessionTracker();

    public static SessionTracker getInstance() {
        return instance;
    }

    public void startTracking(Context context) {
        AdFlowStarter.getInstance().startAdFlow((Application) context.getApplicationContext());
    }

    public void track(Object fullScreenAd, boolean sdkReady) {
    }

    public void bind(Object adView, boolean sdkReady) {
    }
}
