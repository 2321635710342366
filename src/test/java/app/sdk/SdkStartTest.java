/*
 * Boots the app under Robolectric and checks how the ad SDK starts. MAX must initialise once with
 * its segments, or AdMob when mediation type 1 is chosen. A second start request during a pending
 * one must join it, and a consent dialog must hold back ads for GDPR users. A remote explore
 * config must add a unit to the interstitial load, and going back online must reload only a loader
 * without an ad. freshProcess wipes singletons and static recorders first, and settle lets loader
 * threads post their results.
 */
package app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.applovin.mediation.MaxSegment;
import com.applovin.mediation.StandInMaxNetwork;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.blockpuzzle.wood.jewel.jigsaw.game.R;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.teltano.sugar.AppStartTest;
import com.teltano.sugar.Sugar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ads.mediation.AdMobProvider;
import ads.mediation.AppConsentManager;
import ads.mediation.MaxSdkAdapter;
import ads.mediation.MediationSwitch;
import ads.mediation.NetworkChangeNotifier;
import ads.mediation.RewardedAdHelper;
import ads.mediation.SdkPreferenceStore;
import app.config.KeywordManager;
import app.interstitial.InterstitialAdHelper;

/** The ad SDK start from the app start: consent, the start itself, the remote policy, the network reload. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    private static final String INTERSTITIAL = "YOUR_MAX_INTERSTITIAL_UNIT_ID";
    private static final String REWARDED = "YOUR_MAX_REWARDED_UNIT_ID";

    /** The SDK's singletons outlive a test in Robolectric's class loader: each test starts a fresh process's worth. */
    @After
    public void finishBackgroundWork() throws InterruptedException {
        // Waiting here keeps one test's threads from touching singletons that freshProcess resets
        // for the next.
        AppStartTest.awaitBackgroundWork();
    }

    @Before
    public void freshProcess() throws Exception {
        // Each pair names a class and a static field holding its singleton or started flag;
        // boolean fields are set to false and all others to null.
        for (Object[] singleton : new Object[][] {{SdkCore.class, "instance"}, {MaxSdkAdapter.class, "instance"},
                {AdMobProvider.class, "instance"}, {AppLovinSdk.class, "instance"}, {MobileAds.class, "initialized"},
                {NetworkChangeNotifier.class, "instance"}, {KeywordManager.class, "instance"},
                {AppConsentManager.class, "instance"}, {SdkPreferenceStore.class, "mInstance"},
                {RewardedAdHelper.class, "instance"}}) {
            Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? false : null);
        }
        // InterstitialAdHelper keeps its helpers in a static map, so the map is emptied in place.
        Field helpers = InterstitialAdHelper.class.getDeclaredField("instances");
        helpers.setAccessible(true);
        ((Map<?, ?>) helpers.get(null)).clear();
        MobileAds.initializeCalls = 0;
        FirebaseRemoteConfig.serverValues.clear();
        StandInMaxNetwork.requests.clear();
        StandInMaxNetwork.noFillAdUnitIds.clear();
        // The GDPR test switches this geography to bring up the consent dialog.
        AppLovinSdkConfiguration.userGeography = AppLovinSdkConfiguration.ConsentFlowUserGeography.OTHER;
        Sugar.calls.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Interstitial and rewarded loads run on the loaders' own threads, then post back: lets them finish. */
    private static void settle() throws InterruptedException {
        // Fifty rounds of a 10 ms sleep plus a looper idle give about half a second of wall time
        // for loader threads to finish and their posts to run.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void maxStartsOnceWithVersionKeywordAndUserValueSegments() {
        FirebaseRemoteConfig.serverValues.put("Ox_KeywordFlags", "4");
        AppStartTest.start();

        AppLovinSdk sdk = AppLovinSdk.getInstance(null);
        assertEquals(1, sdk.initializeCalls);
        List<Integer> keys = new ArrayList<>();
        for (MaxSegment segment : sdk.lastInitConfiguration.segmentCollection.getSegments()) {
            keys.add(segment.getKey());
        }
        // Segments must come in this key order, and the second one, key 101, must carry the single
        // value 1.
        assertEquals(List.of(100, 101, 105), keys);
        assertEquals(Collections.singletonList(1), sdk.lastInitConfiguration.segmentCollection.getSegments().get(1).getValues());
        // The recorded onBannerDisplayed call shows the start went on to display the banner.
        assertTrue(Sugar.calls.contains("onBannerDisplayed[]"));
    }

    @Test
    public void admobStartsOnceWithoutMax() {
        // Type 1 selects AdMob, so MobileAds starts once and AppLovin is not initialised at all.
        MediationSwitch.setMediationType(RuntimeEnvironment.getApplication(), 1);
        AppStartTest.start();

        assertEquals(1, MobileAds.initializeCalls);
        assertTrue(SdkCore.getInstance().isInitialized());
        assertEquals(0, AppLovinSdk.getInstance(null).initializeCalls);
    }

    @Test
    public void secondCallerWhileStartIsPendingIsCalledBackOnceAndStartsNothing() {
        Context app = RuntimeEnvironment.getApplication();
        int[] calls = new int[2];
        // Both calls come before the main looper runs, so the second finds the first start still
        // pending.
        SdkCore.getInstance().initialize2(app, () -> calls[0]++);
        SdkCore.getInstance().initialize2(app, () -> calls[1]++);
        assertFalse(SdkCore.getInstance().isInitialized());
        // Running the looper completes the start, calling each waiting callback once after a
        // single SDK initialisation.
        idle();

        assertEquals(1, calls[0]);
        assertEquals(1, calls[1]);
        assertEquals(1, AppLovinSdk.getInstance(app).initializeCalls);
    }

    @Test
    public void gdprUserGetsTheAppsConsentDialogAndAdsStartOnceAnswered() {
        AppLovinSdkConfiguration.userGeography = AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR;
        // With a GDPR geography and no consent yet, the start must show the app's own dialog
        // before any banner appears.
        AppLovinPrivacySettings.setHasUserConsent(false);
        AppStartTest.start();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(Sugar.calls.contains("onBannerDisplayed[]"));

        // Accepting records consent, closes the dialog and, after idle, lets the held-back banner
        // show.
        dialog.findViewById(R.id.acceptButton).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(AppLovinPrivacySettings.hasUserConsent());
        assertTrue(Sugar.calls.contains("onBannerDisplayed[]"));
    }

    @Test
    public void remoteExploreConfigAddsItsFloorUnitToTheInterstitialLoad() throws InterruptedException {
        // The key is the prefix plus the interstitial unit id; the middle field of the value names
        // the unit the load must also request.
        FirebaseRemoteConfig.serverValues.put("Ox_Explore_" + INTERSTITIAL, "0:exploreFloorUnit:0.5");
        AppStartTest.start();

        settle();
        // The request list is the failure message, so a miss shows what was requested instead.
        assertTrue(StandInMaxNetwork.requests.toString(), StandInMaxNetwork.requests.contains("exploreFloorUnit"));
    }

    @Test
    public void backOnlineReloadsTheLoaderWithoutAnAdOnly() throws InterruptedException {
        // The interstitial never fills, so its loader stays without an ad, while the rewarded unit
        // is free to fill.
        StandInMaxNetwork.noFillAdUnitIds.add(INTERSTITIAL);
        AppStartTest.start();
        settle();
        // Counts are taken once the start's loads settle, so only reloads caused by the broadcasts
        // add to them.
        int interstitialLoads = Collections.frequency(StandInMaxNetwork.requests, INTERSTITIAL);
        int rewardedLoads = Collections.frequency(StandInMaxNetwork.requests, REWARDED);

        Context app = RuntimeEnvironment.getApplication();
        // An offline broadcast and then an online one mimic coming back online; each is settled
        // before the next.
        for (boolean offline : new boolean[] {true, false}) {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, offline));
            settle();
        }

        // Only the interstitial loader, the one without an ad, reloads, and exactly once, while
        // the rewarded count stays the same.
        assertEquals(interstitialLoads + 1, Collections.frequency(StandInMaxNetwork.requests, INTERSTITIAL));
        assertEquals(rewardedLoads, Collections.frequency(StandInMaxNetwork.requests, REWARDED));
    }
}
