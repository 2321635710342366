/*
 * Starts the app under a chosen mediation type and checks what the ad SDK reports. Banner
 * impression revenue must reach Firebase, ThinkingData and Adjust exactly once each, and the daily
 * level and Adjust campaign must reach the next request. APS bids must use the manifest's slot ids
 * and be skipped without an app id. Reports pass between an IO thread and the main looper, so
 * every check follows idle. SdkCore, KeywordManager, remote keys and the Adjust attribution are
 * process-wide, so they are reset around each test.
 */
package app.ads.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import ads.mediation.AppExecutors;
import ads.mediation.MaxSdkAdapter;
import ads.mediation.MediationSwitch;
import app.config.ApsAdListener;
import app.config.ApsAdManager;
import app.config.KeywordManager;
import app.interstitial.InterstitialAdHelper;
import app.sdk.SdkCore;
import cn.thinkingdata.analytics.ThinkingAnalyticsSDK;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.StandInAdjustServer;
import com.adsdk.oxdiscoveryplugin.OxDiscoveryPlugin;
import com.amazon.device.ads.StandInApsNetwork;
import com.applovin.mediation.MaxSegment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.prilaren.ad.config.OxRemoteConfig;
import com.prilaren.amazon.adapter.OxApsManager;
import com.teltano.blockudoku.MainActivity;
import com.teltano.sugar.AppStartTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Ad event reporting to the analytics plug-ins, the keywords and the APS bids. */
@RunWith(RobolectricTestRunner.class)
public class AdEventReportingTest {
    private FirebaseAnalytics firebase;

    @Before
    public void newProcess() throws Exception {
        // The ad SDK's core lives as long as the process; each test starts a new one.
        setStatic(SdkCore.class, "instance", null);
        // Firebase keeps its logged events on the shared instance, so they are cleared rather than
        // recreated.
        firebase = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        firebase.loggedEvents.clear();
        // The Adjust and APS recorders are static lists, so each test counts from an empty start.
        StandInAdjustServer.events.clear();
        StandInAdjustServer.adRevenues.clear();
        StandInApsNetwork.requestedSlotIds.clear();
    }

    @After
    public void endProcess() throws Exception {
        // Waiting first stops a late task from reporting into the next test or recreating the core
        // after it is cleared.
        AppStartTest.awaitBackgroundWork();
        setStatic(SdkCore.class, "instance", null);
        KeywordManager.instance = null;
        Map<String, String> unset = new HashMap<>();
        unset.put("Ox_KeywordFlags", "");
        unset.put("Ox_LtvEventLevel", "");
        // Applying empty strings for the keys the daily-level test sets keeps its flags out of
        // later tests.
        OxRemoteConfig.getInstance().apply(unset);
        // A fresh attribution drops the network and campaign the daily-level test writes.
        StandInAdjustServer.attribution = new AdjustAttribution();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField reaches private fields, setAccessible allows writing them, and the null
        // receiver targets the static field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Lets the IO thread the reporter posts to and the main looper run until both are quiet. */
    private static void idle() throws InterruptedException {
        // Each side can queue work for the other, so one pass is not enough; five alternating
        // rounds let such chains settle.
        for (int i = 0; i < 5; i++) {
            CountDownLatch ioDone = new CountDownLatch(1);
            // The IO handler runs posts in order, so once this latch runs, all earlier IO work is
            // done; the five-second limit fails the test instead of hanging it.
            AppExecutors.getInstance().getIoHandler().post(ioDone::countDown);
            assertTrue(ioDone.await(5, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private MainActivity start(int networkType) throws InterruptedException {
        // The type is stored before the app starts so the start uses it; these tests pair 0 with
        // MAX units and 1 with AdMob units.
        MediationSwitch.setMediationType(RuntimeEnvironment.getApplication(), networkType);
        MainActivity activity = AppStartTest.start();
        idle();
        return activity;
    }

    private List<Bundle> firebaseEvents(String name) {
        List<Bundle> found = new ArrayList<>();
        // Each logged entry pairs an event name with its Bundle; matches are kept in logging
        // order.
        for (Object[] event : firebase.loggedEvents) if (name.equals(event[0])) found.add((Bundle) event[1]);
        return found;
    }

    /** The banner's impression revenue reaches Firebase, ThinkingData and Adjust, each once. */
    private void assertRevenueInEachSink(String unitId, String adjustSource) throws Exception {
        List<Bundle> impressions = firebaseEvents("Ad_Impression_Revenue");
        assertEquals(1, impressions.size());
        assertEquals(unitId, impressions.get(0).getString("adUnitIdentifier"));
        assertEquals("USD", impressions.get(0).getString("currency"));
        assertTrue(impressions.get(0).getDouble("value") > 0);

        ThinkingAnalyticsSDK ta = ThinkingAnalyticsSDK.instanceFor("YOUR_TA_APP_ID");
        // Only the newest tracked entry is checked, so earlier events from the start do not
        // matter.
        Object[] tracked = ta.tracked.get(ta.tracked.size() - 1);
        assertEquals("Ad_Impression_Revenue", tracked[0]);
        // Both sinks must carry the same revenue figure, compared within 1e-9 to absorb double
        // rounding.
        assertEquals(impressions.get(0).getDouble("revenue"), ((JSONObject) tracked[1]).getDouble("revenue"), 1e-9);
        // The lt_ad_value user property must already be above zero after one impression.
        assertTrue(ta.userSets.get(ta.userSets.size() - 1).getDouble("lt_ad_value") > 0);

        assertEquals(1, StandInAdjustServer.events.size());
        AdjustEvent event = StandInAdjustServer.events.get(0);
        assertEquals("YOUR_ADJUST_IMPRESSION_REVENUE_TOKEN", event.eventToken);
        assertEquals(unitId, event.callbackParameters.get("adUnitIdentifier"));
        assertEquals(1, StandInAdjustServer.adRevenues.size());
        AdjustAdRevenue revenue = StandInAdjustServer.adRevenues.get(0);
        // The source names the mediation SDK that served the banner, for example applovin_max_sdk
        // for MAX and admob_sdk for AdMob.
        assertEquals(adjustSource, revenue.source);
        assertEquals(impressions.get(0).getDouble("revenue"), revenue.revenue, 1e-9);
        assertEquals("USD", revenue.currency);
        assertEquals(unitId, revenue.adRevenueUnit);
    }

    @Test
    public void maxBannerRevenueGoesToEachPluginOnce() throws Exception {
        start(0);
        assertRevenueInEachSink("YOUR_MAX_BANNER_UNIT_ID", "applovin_max_sdk");
        // The ad_format partner parameter and the ad_impression Firebase event are checked on the
        // MAX path only.
        assertEquals("BANNER", StandInAdjustServer.adRevenues.get(0).partnerParameters.get("ad_format"));
        assertEquals(1, firebaseEvents("ad_impression").size());
    }

    @Test
    public void admobBannerRevenueGoesToEachPluginOnce() throws Exception {
        start(1);
        assertRevenueInEachSink("YOUR_ADMOB_BANNER_UNIT_ID", "admob_sdk");
    }

    @Test
    public void dailyLevelAndCampaignReachTheNextMaxRequest() throws Exception {
        MainActivity activity = start(0);
        Map<String, String> remote = new HashMap<>();
        remote.put("Ox_KeywordFlags", "4");
        remote.put("Ox_LtvEventLevel", "1");
        OxRemoteConfig.getInstance().apply(remote);
        // The spaces here must come back as underscores, so "Google Ads" is expected as Google_Ads
        // and "spring sale" as spring_sale.
        StandInAdjustServer.attribution.network = "Google Ads";
        StandInAdjustServer.attribution.campaign = "spring sale";
        // The day's first keywords start the day at level 0 and ask Adjust for the attribution.
        KeywordManager.getInstance().getKeywords();
        idle();
        // Moves the daily level to 2, the value the segment check below expects.
        OxDiscoveryPlugin.INSTANCE.onDailyLevelChanged(2);

        // The interstitial request is what logs an Ad_Request carrying the current campaign and
        // channel.
        InterstitialAdHelper.getInstance(activity, "YOUR_MAX_INTERSTITIAL_UNIT_ID").requestAd("level_end");
        idle();

        List<Bundle> requests = firebaseEvents("Ad_Request");
        // The last Ad_Request is taken so that any logged by the start's own loads are skipped.
        Bundle request = requests.get(requests.size() - 1);
        assertEquals("spring_sale", request.getString("Campaign"));
        assertEquals("Google_Ads", request.getString("Channel"));
        List<Integer> dailyLevel = null;
        // Segments are rebuilt from the current state, and the one with key 101 must hold the
        // daily level set above.
        for (MaxSegment segment : MaxSdkAdapter.getInstance().buildSegments(activity).build().getSegments()) {
            if (segment.getKey() == 101) dailyLevel = segment.getValues();
        }
        assertEquals(Collections.singletonList(2), dailyLevel);
    }

    @Test
    public void apsBidsUseTheManifestSlotsAndAMissingAppIdSkipsApsWithoutRequests() throws Exception {
        MainActivity activity = start(0);
        List<Object> answers = new ArrayList<>();
        ApsAdListener listener = new ApsAdListener() {
            @Override public void onSuccess(Object response) { answers.add(response); }
            @Override public void onFailure(Object error) { answers.add("failed"); }
        };
        // As the MAX banner, interstitial and rewarded loaders ask for their bids.
        ApsAdManager aps = ApsAdManager.getInstance();
        // Cleared again so the slot requests made by the app start's own loads are not counted.
        StandInApsNetwork.requestedSlotIds.clear();
        assertTrue(aps.shouldLoadBanner(activity) && aps.shouldLoadInterstitial(activity) && aps.shouldLoadRewarded(activity));
        aps.loadBannerAd(activity, listener);
        aps.loadInterstitialAd(activity, listener);
        aps.loadRewardAd(activity, listener);
        idle();
        assertEquals(java.util.Arrays.asList("YOUR_APS_BANNER_SLOT_ID", "YOUR_APS_INTERSTITIAL_SLOT_ID",
                "YOUR_APS_REWARDED_SLOT_ID"), StandInApsNetwork.requestedSlotIds);
        assertEquals(3, answers.size());
        assertFalse(answers.contains("failed"));

        // The app id is removed from both metadata copies, the activity's ApplicationInfo and the
        // package manager's stored package info, so neither lookup still finds it.
        for (Bundle metaData : new Bundle[]{activity.getApplicationInfo().metaData, shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData}) {
            if (metaData != null) metaData.remove("aps.appid");
        }
        // Resetting sAppIdSet makes initApsSdk look up the app id again instead of keeping the
        // earlier result.
        setStatic(OxApsManager.class, "sAppIdSet", false);
        try {
            ApsAdManager.getInstance().initApsSdk(activity);
            idle();
            StandInApsNetwork.requestedSlotIds.clear();
            assertFalse(ApsAdManager.getInstance().shouldLoadBanner(activity));
            // A full interstitial request checks that the loader also skips APS, not just that
            // shouldLoadBanner says no.
            InterstitialAdHelper.getInstance(activity, "YOUR_MAX_INTERSTITIAL_UNIT_ID").requestAd("level_end");
            idle();
            assertTrue(StandInApsNetwork.requestedSlotIds.isEmpty());
        } finally {
            // Setting the flag back in finally keeps an assertion failure from leaving later tests
            // without an app id.
            setStatic(OxApsManager.class, "sAppIdSet", true);
        }
    }
}
