/*
 * Lazily created singleton whose first startAdFlow call registers activity lifecycle callbacks on
 * the application. Those callbacks report each activity's creation and destruction to
 * AdEventReporter by class name, skipping activities whose name contains
 * FullScreenAdHelperActivity. Later calls on the same instance return at once.
 */
package ads.mediation;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.ads.events.AdEventReporter;

public class AdFlowStarter {
    public static AdFlowStarter instance;
    public boolean started = false;

    public static synchronized AdFlowStarter getInstance() {
        if (instance == null) {
            instance = new AdFlowStarter();
        }
        return instance;
    }

    public void startAdFlow(Application application) {
        // The started flag prevents a second registration, which would report every Create and
        // Destroy event twice.
        if (started) {
            return;
        }
        started = true;
        AdLog.dTagged("ReliableAdCloser", "beginAdFlow");
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                String name = activity.getClass().getName();
                AdLog.dTagged("ReliableAdCloser", "onActivityCreated: " + name);
                // Activities whose class name contains this text are logged but not reported.
                if (name.contains("FullScreenAdHelperActivity")) {
                    return;
                }
                AdEventReporter.reportActivityRecord(name, "Create");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                String name = activity.getClass().getName();
                AdLog.dTagged("ReliableAdCloser", "onActivityDestroyed: " + name);
                if (name.contains("FullScreenAdHelperActivity")) {
                    return;
                }
                AdEventReporter.reportActivityRecord(name, "Destroy");
            }

            // Pause, resume, state saving, start and stop are not tracked.
            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }
        });
    }
}
