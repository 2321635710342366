package com.teltano.sugar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ads.mediation.AppExecutors;

import com.google.firebase.provider.FirebaseInitProvider;
import com.teltano.ad.AdManager;
import com.teltano.blockudoku.BlockDokuApp;
import com.teltano.blockudoku.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.billing.GooglePlayBilling;
import app.sdk.SdkCore;
import app.share.FacebookLoginHandler;

/** The app start: the manifest's Application, then MainActivity to resumed. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** Starts the app as the system does and returns the game screen, resumed. */
    public static MainActivity start() {
        // The system creates the manifest's providers at process start; Robolectric leaves it to
        // the test.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Lets the ad reporter's background thread finish the work the app handed it, so that none of
     * it runs after the test, when Robolectric has torn the app down.
     */
    public static void awaitBackgroundWork() throws InterruptedException {
        for (int round = 0; round < 2; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch done = new CountDownLatch(1);
            AppExecutors.getInstance().getIoHandler().post(done::countDown);
            done.await(5, TimeUnit.SECONDS);
        }
    }

    @After
    public void finishBackgroundWork() throws InterruptedException {
        awaitBackgroundWork();
    }

    @Test
    public void appStartsAndGameScreenComesUp() {
        BlockDokuApp app = (BlockDokuApp) RuntimeEnvironment.getApplication();
        MainActivity activity = start();

        System.out.println("application: " + app.getClass().getName() + ", tracking started: " + app.getSdk().isStarted());
        System.out.println("activity: " + activity.getClass().getName() + ", resumed: " + activity.isResumed()
                + ", ad manager: " + activity.getAdManager() + ", billing: " + activity.payment
                + ", handler 1: " + activity.getHandler(1) + ", ad SDK started: " + SdkCore.getInstance().isInitialized());
        System.out.println("game received: " + Sugar.calls);

        assertTrue(app.getSdk().isStarted());
        assertSame(activity, SugarActivity.instance);
        assertTrue(activity.isResumed());
        assertTrue(activity.getAdManager() instanceof AdManager);
        assertTrue(activity.payment instanceof GooglePlayBilling);
        assertTrue(activity.getHandler(1) instanceof FacebookLoginHandler);
        assertTrue(SdkCore.getInstance().isInitialized());
        assertEquals("64", activity.getChannelId());
        assertTrue(Sugar.calls.contains("onFirebaseRemoteConfigFetched[]"));
        assertTrue(Sugar.calls.contains("trackFirebaseToken[" + activity.getSharedPreferences(
                activity.getPackageName() + "_preferences", 0).getString("firebase_token", "") + "]"));
    }
}
