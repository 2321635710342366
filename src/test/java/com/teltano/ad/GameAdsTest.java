/*
 * Runs the whole app start for each mediation type and checks the game's ad calls end to end. This
 * covers banner placement and hiding, the ANR banner block, a banner waterfall, interstitial and
 * rewarded show, close and reload, and the rewarded wait limit. Before each start,
 * resetProcessState resets the singletons, caches, request logs and remote config values that
 * otherwise live for the whole process, and the mediation type is stored first. Ad work runs
 * partly on worker threads, so waitFor alternates real sleeps with main looper idling, while
 * idle(seconds) moves the looper clock to fire timers.
 */
package com.teltano.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.StandInMaxNetwork;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.StandInGoogleNetwork;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.teltano.blockudoku.MainActivity;
import com.teltano.sugar.AppStartTest;
import com.teltano.sugar.Sugar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ads.banner.BannerAdBase;
import ads.banner.BannerListener;
import ads.mediation.AdMobProvider;
import ads.mediation.MaxSdkAdapter;
import ads.mediation.MediationSwitch;
import ads.mediation.RewardedAdHelper;
import app.interstitial.InterstitialAdHelper;
import app.sdk.SdkCore;

/**
 * The game's banner, interstitial and rewarded ads from the app start, for each network type
 * (0 MAX, 1 AdMob): the game's calls on the activity reach the stand-in network and the results
 * come back to the game through Sugar.
 */
@RunWith(RobolectricTestRunner.class)
public class GameAdsTest {
    /**
     * Indexes PREFIX: type 0 gives unit ids starting with YOUR_MAX_ and type 1 with YOUR_ADMOB_,
     * so type 1 with BANNER_UNIT_ID names YOUR_ADMOB_BANNER_UNIT_ID.
     */
    private static final int[] NETWORK_TYPES = {0, 1};
    private static final String[] PREFIX = {"YOUR_MAX_", "YOUR_ADMOB_"};

    /** The process-wide ad state, so that each start picks its network afresh. */
    private static void resetProcessState() throws Exception {
        // Each pair names a class and a private static field, including BannerAdController's
        // anrCache. Singleton fields are set to null, maps are cleared and the initialized flag
        // goes back to false.
        for (Object[] f : new Object[][]{{SdkCore.class, "instance"}, {MaxSdkAdapter.class, "instance"},
                {AdMobProvider.class, "instance"}, {RewardedAdHelper.class, "instance"},
                {InterstitialAdHelper.class, "instances"}, {AppLovinSdk.class, "instance"},
                {MobileAds.class, "initialized"}, {BannerAdController.class, "anrCache"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            // The primitive flag is tested first, because set(null, null) on a boolean field
            // throws IllegalArgumentException and its boxed value is never a Map.
            if (field.getType() == boolean.class) {
                field.setBoolean(null, false);
            } else if (field.get(null) instanceof Map) {
                ((Map<?, ?>) field.get(null)).clear();
            } else {
                field.set(null, null);
            }
        }
        StandInMaxNetwork.requests.clear();
        StandInMaxNetwork.noFillAdUnitIds.clear();
        StandInGoogleNetwork.requests.clear();
        StandInGoogleNetwork.noFillAdUnitIds.clear();
        // Clears the remote config values that tests put, such as bottom and high_anr_devices, so
        // they do not carry into the next start.
        FirebaseRemoteConfig.serverValues.clear();
    }

    /**
     * Runs before and after each test; background work from an earlier start is awaited first so
     * it cannot write into state that was just reset.
     */
    @Before
    @After
    public void reset() throws Exception {
        AppStartTest.awaitBackgroundWork();
        resetProcessState();
    }

    /** Starts the app on a network type, stored as MediationSwitch stores it. */
    private static MainActivity start(int networkType) throws Exception {
        resetProcessState();
        // The type is stored before AppStartTest.start so that the start picks it up.
        MediationSwitch.setMediationType(RuntimeEnvironment.getApplication(), networkType);
        return AppStartTest.start();
    }

    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Waits for what the ad tasks do on their worker threads (the MAX loads run on a thread pool)
     * and what they post back to the main looper.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep and a looper idle, about five seconds of wall time,
        // before the condition is asserted.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static List<String> requests(int networkType) {
        return networkType == 0 ? StandInMaxNetwork.requests : StandInGoogleNetwork.requests;
    }

    private static void assertCalls(String... expected) {
        assertEquals(Arrays.asList(expected), Sugar.calls);
    }

    @Test
    public void bannerShownAtStartWaitsForTheSdkThenSitsAtTheBottomAndHides() throws Exception {
        for (int type : NETWORK_TYPES) {
            resetProcessState();
            FirebaseRemoteConfig.serverValues.put("bottom", "20");
            MediationSwitch.setMediationType(RuntimeEnvironment.getApplication(), type);
            Sugar.calls.clear();
            // The game asks for the banner as soon as its screen is created, before the SDK is up.
            List<Boolean> shownBeforeSdk = new ArrayList<>();
            Application.ActivityLifecycleCallbacks game = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityPostCreated(Activity activity, Bundle state) {
                    shownBeforeSdk.add(!SdkCore.getInstance().isInitialized());
                    ((MainActivity) activity).showBanner();
                }
                public void onActivityCreated(Activity activity, Bundle state) {}
                public void onActivityStarted(Activity activity) {}
                public void onActivityResumed(Activity activity) {}
                public void onActivityPaused(Activity activity) {}
                public void onActivityStopped(Activity activity) {}
                public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
                public void onActivityDestroyed(Activity activity) {}
            };
            RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(game);
            MainActivity activity = AppStartTest.start();
            RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(game);
            // There was exactly one creation and the SDK was not yet up, so the banner request
            // checked below must have waited for it.
            assertEquals(Arrays.asList(true), shownBeforeSdk);

            assertTrue(requests(type).contains(PREFIX[type] + "BANNER_UNIT_ID"));
            assertTrue(Sugar.calls.contains("onBannerDisplayed[]"));
            ViewGroup root = activity.getRootFrame();
            // The banner container is the last child of the root frame.
            ViewGroup container = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
            // The remote config bottom value of 20 is in dp: at a density of 1.5 the margin is
            // round(30.0) = 30 px, and getBannerHeight adds it to the container height.
            int margin = Math.round(20 * activity.getResources().getDisplayMetrics().density);
            assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
            assertEquals(margin, params.bottomMargin);
            assertEquals(params.height + margin, activity.getBannerHeight());
            View ad = container.getChildAt(0);
            assertEquals(View.VISIBLE, ad.getVisibility());

            activity.hideBanner();
            assertEquals(View.GONE, ad.getVisibility());
            activity.showBanner();
            assertEquals(View.VISIBLE, ad.getVisibility());
        }
    }

    @Test
    public void bannerBlockedAfterAnAnrOrOnAHighAnrDevice() throws Exception {
        // Way 0 blocks through a remote device list that contains this device's model, and way 1
        // through a recorded ANR exit; way 1 runs last so its exit record cannot affect way 0.
        for (int way = 0; way < 2; way++) {
            resetProcessState();
            FirebaseRemoteConfig.serverValues.put("blockBannerOnAnr", "true");
            Application app = RuntimeEnvironment.getApplication();
            if (way == 0) {
                FirebaseRemoteConfig.serverValues.put("high_anr_devices", "pixel, " + Build.MODEL);
            } else {
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                        .addApplicationExitInfo(app.getPackageName(), 100, ApplicationExitInfo.REASON_ANR, 0);
            }
            MainActivity activity = AppStartTest.start();
            int views = activity.getRootFrame().getChildCount();
            activity.showBanner();
            idle(1);

            // Neither way sends a banner request or adds a view to the root frame.
            assertFalse(StandInMaxNetwork.requests.contains("YOUR_MAX_BANNER_UNIT_ID"));
            assertEquals(views, activity.getRootFrame().getChildCount());
            // Only the exit-record way stores has_anr in the anr_banner_block preferences.
            assertEquals(way == 1, app.getSharedPreferences("anr_banner_block", 0).getBoolean("has_anr", false));
        }
    }

    @Test
    public void bannerWaterfallFallsThroughANoFillUnitToTheNext() throws Exception {
        for (int type : NETWORK_TYPES) {
            MainActivity activity = start(type);
            // Both networks leave "first" unfilled, so the list should fall through to "second".
            StandInMaxNetwork.noFillAdUnitIds.add("first");
            StandInGoogleNetwork.noFillAdUnitIds.add("first");
            List<String> heard = new ArrayList<>();
            // The unit list is passed as one comma-separated string, and its units are tried in
            // order.
            BannerAdBase banner = BannerAdBase.createBannerAd(activity, "first,second");
            banner.setListener(new BannerListener() {
                public void onAdLoadFailed(String unitId, String error) { heard.add("failed"); }
                public void onAdLoaded() { heard.add("loaded"); }
                public void onAdHidden() {}
                public void onAdVisible() {}
            });
            banner.reloadAd();
            FrameLayout container = new FrameLayout(activity);
            banner.showBannerIn(container, null);
            idle(1);

            View shown = container.getChildAt(0);
            assertEquals(1, container.getChildCount());
            assertEquals("second", type == 0 ? ((com.applovin.mediation.ads.MaxAdView) shown).getAdUnitId()
                    : ((com.google.android.gms.ads.AdView) shown).getAdUnitId());
            // The log is filtered to the two units so that other requests from the start do not
            // matter, which leaves first and then second, in order.
            List<String> sent = new ArrayList<>(requests(type));
            sent.retainAll(Arrays.asList("first", "second"));
            assertEquals(Arrays.asList("first", "second"), sent);
            assertEquals(Arrays.asList("failed", "loaded"), heard);
            assertTrue(banner.hasNetwork());
        }
    }

    @Test
    public void interstitialShowsClosesAndReloads() throws Exception {
        for (int type : NETWORK_TYPES) {
            MainActivity activity = start(type);
            String unitId = PREFIX[type] + "INTERSTITIAL_UNIT_ID";
            waitFor(activity::isInterstitialReady);
            // Counts the loads of the unit so far, so the wait after the close shows that a new
            // load was sent.
            int loads = Collections.frequency(requests(type), unitId);
            Sugar.calls.clear();

            activity.showInterstitial("level_end");
            idle(1);

            // Showing runs through to the close within one second of looper time, with exactly
            // these two calls.
            assertCalls("onInterstitialDisplayed[]", "onInterstitialClosed[]");
            waitFor(() -> Collections.frequency(requests(type), unitId) > loads && activity.isInterstitialReady());
        }
    }

    @Test
    public void rewardedShowsAndRewards() throws Exception {
        for (int type : NETWORK_TYPES) {
            MainActivity activity = start(type);
            String unitId = PREFIX[type] + "REWARDED_UNIT_ID";
            waitFor(activity::isRewardedReady);
            int loads = Collections.frequency(requests(type), unitId);
            Sugar.calls.clear();

            activity.showRewarded("revive");
            idle(1);

            // remove drops one onRewardedCompleted[] if present, so the exact check holds whether
            // or not the network sends it.
            Sugar.calls.remove("onRewardedCompleted[]");
            assertCalls("onRewardedDisplayed[]", "onRewardEarned[]", "onRewardedClosed[]");
            waitFor(() -> Collections.frequency(requests(type), unitId) > loads && activity.isRewardedReady());
        }
    }

    @Test
    public void rewardedShowWithNoAdWaitsEightSecondsThenReportsNotReady() throws Exception {
        for (int type : NETWORK_TYPES) {
            resetProcessState();
            StandInMaxNetwork.noFillAdUnitIds.add("YOUR_MAX_REWARDED_UNIT_ID");
            StandInGoogleNetwork.noFillAdUnitIds.add("YOUR_ADMOB_REWARDED_UNIT_ID");
            MediationSwitch.setMediationType(RuntimeEnvironment.getApplication(), type);
            MainActivity activity = AppStartTest.start();
            // Both rewarded units are unfilled, so no ad is ready after the start and the show
            // must wait.
            assertFalse(activity.isRewardedReady());
            Sugar.calls.clear();

            activity.showRewarded("revive");
            // There is nothing after 7 seconds of looper time and a failure by 9, so the wait ends
            // between them.
            idle(7);
            assertCalls();
            idle(2);
            assertCalls("onRewardedFailed[]");
        }
    }

    @Test
    public void aWaitingRewardedShowServedByALoadLeavesTheNextWaitingShowItsOwnEightSeconds() throws Exception {
        resetProcessState();
        StandInMaxNetwork.noFillAdUnitIds.add("YOUR_MAX_REWARDED_UNIT_ID");
        MediationSwitch.setMediationType(RuntimeEnvironment.getApplication(), 0);
        MainActivity activity = AppStartTest.start();

        // "a" waits; the retry load at t = 2 fills, so "a" is shown and the ad is loaded again.
        activity.showRewarded("a");
        idle(1);
        StandInMaxNetwork.noFillAdUnitIds.clear();
        idle(1);
        waitFor(() -> Sugar.calls.contains("onRewardedCompleted[]"));
        idle(1);
        waitFor(() -> Sugar.calls.contains("onRewardedClosed[]") && activity.isRewardedReady());
        // No fill again: "b" takes the loaded ad, then "c" (t = 4) waits for a load.
        StandInMaxNetwork.noFillAdUnitIds.add("YOUR_MAX_REWARDED_UNIT_ID");
        activity.showRewarded("b");
        idle(1);
        waitFor(() -> Collections.frequency(Sugar.calls, "onRewardedClosed[]") == 2);
        // The reload after "b" is unfilled again, so no ad is ready for "c".
        assertFalse(activity.isRewardedReady());
        Sugar.calls.clear();

        // In looper time, "a" was asked at t = 0 and "c" at t = 4. Nothing by t = 11 shows that a
        // leftover eight-second wait from "a", due at t = 8, does not fire for "c". The failure by
        // t = 13 is the end of c's own wait at t = 12.
        activity.showRewarded("c");
        idle(7);
        assertCalls();
        idle(2);
        assertCalls("onRewardedFailed[]");
    }
}
