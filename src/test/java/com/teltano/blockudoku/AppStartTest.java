package com.teltano.blockudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;
import com.teltano.sugar.Sugar;
import com.teltano.sugar.SugarActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app start: the manifest's Application, then the game screen to resumed. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** The game screen's start path up to BaseActivity, until MainActivity compiles. */
    public static class StartActivity extends BaseActivity {
        boolean resumed() {
            return activityResumed && nativeLibrariesLoaded;
        }
    }

    @Test
    public void appStartsAndGameScreenComesUp() {
        BlockDokuApp app = (BlockDokuApp) RuntimeEnvironment.getApplication();
        // The system creates the manifest's providers at process start; Robolectric leaves it to
        // the test.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        StartActivity activity = controller.get();

        System.out.println("application: " + app.getClass().getName() + ", tracking started: " + app.getSdk().isStarted());
        System.out.println("activity: " + activity.getClass().getName() + ", resumed: " + activity.resumed()
                + ", ad manager: " + activity.getAdManager() + ", handler 1: " + activity.getHandler(1));
        System.out.println("game received: " + Sugar.calls);

        assertTrue(app.getSdk().isStarted());
        assertSame(activity, SugarActivity.instance);
        assertTrue(activity.resumed());
        assertEquals("64", activity.getChannelId());
        assertTrue(Sugar.calls.contains("onFirebaseRemoteConfigFetched[]"));
        assertTrue(Sugar.calls.contains("trackFirebaseToken[" + activity.getSharedPreferences(
                activity.getPackageName() + "_preferences", 0).getString("firebase_token", "") + "]"));
    }
}
