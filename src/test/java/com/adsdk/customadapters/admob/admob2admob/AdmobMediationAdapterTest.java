/*
 * Checks AdmobMediationAdapter as a custom event inside Google Mobile Ads. customEvent binds an
 * outer ad unit to the adapter class with a JSON parameter that names an inner placementId. Each
 * load of the outer unit is expected to be served through the adapter from that inner placement.
 * Banner, interstitial, rewarded and native callbacks append short strings to events, so each test
 * checks which callbacks fired and in what order after one idle of the main looper.
 */
package com.adsdk.customadapters.admob.admob2admob;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StandInGoogleNetwork;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdmobMediationAdapterTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own activity and an
     * empty events list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();

    /**
     * The value pairs the adapter's class name with the server parameter string, keyed by the
     * outer unit id.
     */
    private static void customEvent(String adUnitId, String parameter) {
        StandInGoogleNetwork.customEvents.put(adUnitId,
                new String[] {AdmobMediationAdapter.class.getName(), parameter});
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AdListener listener() {
        return new AdListener() {
            @Override public void onAdLoaded() { events.add("loaded"); }
            @Override public void onAdFailedToLoad(LoadAdError error) { events.add("failed " + error.getCode()); }
            @Override public void onAdImpression() { events.add("impression"); }
        };
    }

    private FullScreenContentCallback contentCallback() {
        return new FullScreenContentCallback() {
            @Override public void onAdShowedFullScreenContent() { events.add("shown"); }
            @Override public void onAdImpression() { events.add("impression"); }
            @Override public void onAdDismissedFullScreenContent() { events.add("closed"); }
            @Override public void onAdFailedToShowFullScreenContent(AdError error) { events.add("show failed"); }
        };
    }

    @After
    public void clearSetup() {
        // customEvents and noFillAdUnitIds are static, so they are emptied after each test to keep
        // one test's units out of the next.
        StandInGoogleNetwork.customEvents.clear();
        StandInGoogleNetwork.noFillAdUnitIds.clear();
    }

    @Test
    public void eachFormatLoadsShowsAndClosesThroughTheCustomEvent() {
        customEvent("banner-unit", "{\"placementId\":\"inner-banner\"}");
        customEvent("interstitial-unit", "{\"placementId\":\"inner-interstitial\"}");
        customEvent("rewarded-unit", "{\"placementId\":\"inner-rewarded\"}");
        customEvent("native-unit", "{\"placementId\":\"inner-native\"}");

        AdView banner = new AdView(activity);
        banner.setAdUnitId("banner-unit");
        banner.setAdSize(AdSize.BANNER);
        banner.setAdListener(listener());
        banner.loadAd(new AdRequest.Builder().build());
        idle();
        assertEquals(List.of("loaded", "impression"), events);
        // The outer banner reports the adapter as its mediation adapter and holds, as its first
        // child, an inner AdView for the placement named in the parameter.
        assertEquals(AdmobMediationAdapter.class.getName(), banner.getResponseInfo().getMediationAdapterClassName());
        assertEquals("inner-banner", ((AdView) banner.getChildAt(0)).getAdUnitId());

        events.clear();
        InterstitialAd.load(activity, "interstitial-unit", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override public void onAdLoaded(InterstitialAd ad) {
                events.add("loaded");
                ad.setFullScreenContentCallback(contentCallback());
                // Showing from inside onAdLoaded lets the single idle below run the load, show and
                // close, giving the four events in that order.
                ad.show(activity);
            }
        });
        idle();
        assertEquals(List.of("loaded", "shown", "impression", "closed"), events);

        events.clear();
        RewardedAd.load(activity, "rewarded-unit", new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override public void onAdLoaded(RewardedAd ad) {
                events.add("loaded");
                ad.setFullScreenContentCallback(contentCallback());
                // The reward callback fires between the impression and the close, with amount 1
                // and type coins.
                ad.show(activity, reward -> events.add("reward " + reward.getAmount() + " " + reward.getType()));
            }
        });
        idle();
        assertEquals(List.of("loaded", "shown", "impression", "reward 1 coins", "closed"), events);

        events.clear();
        new AdLoader.Builder(activity, "native-unit")
                .forNativeAd(ad -> events.add("native " + ad.getHeadline() + " / " + ad.getCallToAction() + " / icon " + (ad.getIcon() != null)))
                .withAdListener(listener())
                .build()
                .loadAd(new AdRequest.Builder().build());
        idle();
        assertEquals(List.of("native Ad inner-native / Open / icon true", "impression"), events);
    }

    @Test
    public void aMissingPlacementFailsWith101AndANoFillIsPassedOn() {
        // An empty JSON object has no placementId, and both formats fail with code 101.
        customEvent("no-placement-unit", "{}");
        customEvent("empty-unit", "{\"placementId\":\"empty-inner\"}");
        // Here the inner placement is unfilled, and its code 3, the SDK's no-fill code, is passed
        // through to the outer callbacks.
        StandInGoogleNetwork.noFillAdUnitIds.add("empty-inner");

        for (String unit : new String[] {"no-placement-unit", "empty-unit"}) {
            InterstitialAd.load(activity, unit, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override public void onAdFailedToLoad(LoadAdError error) { events.add("failed " + error.getCode()); }
            });
            new AdLoader.Builder(activity, unit).withAdListener(listener()).build().loadAd(new AdRequest.Builder().build());
            idle();
        }
        // The events follow the loop order: interstitial then native for the unit with no
        // placement, then the same pair for the unfilled unit.
        assertEquals(List.of("failed 101", "failed 101", "failed 3", "failed 3"), events);
    }
}
