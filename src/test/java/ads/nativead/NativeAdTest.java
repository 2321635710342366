/*
 * Starts the app with the MAX banner unit forced to no-fill and checks the native ad that replaces
 * it. The configured native id picks the view: max-native yields a MaxNativeAdView and
 * ca-app-pub-native an AdMob NativeAdView, each bound with title, body, call-to-action and icon. A
 * comma-separated id list is tried in order, and a round that ends in no-fill schedules a retry.
 * OxRemoteConfig and StandInMaxNetwork's static sets are shared, so startWithFailingBanner sets
 * them up and clearSetup resets them.
 */
package ads.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.applovin.mediation.StandInMaxNetwork;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.blockpuzzle.wood.jewel.jigsaw.game.R;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.prilaren.ad.config.OxRemoteConfig;
import com.teltano.blockudoku.MainActivity;
import com.teltano.sugar.AppStartTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Native ads from the app start: the fallback of a failed MAX banner, through MAX or AdMob. */
@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
    private static final String BANNER_UNIT = "YOUR_MAX_BANNER_UNIT_ID";

    @After
    public void clearSetup() throws Exception {
        AppStartTest.awaitBackgroundWork();
        OxRemoteConfig.getInstance().apply(Map.of("Ox_NativeBannerUnitId", ""));
        StandInMaxNetwork.noFillAdUnitIds.clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the type under root, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first pre-order search: the root is matched before its children, and children go
        // in index order, so the first pre-order match wins even if a shallower one sits in a
        // later branch.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static MainActivity startWithFailingBanner(String nativeUnitId) {
        OxRemoteConfig.getInstance().apply(Map.of("Ox_NativeBannerUnitId", nativeUnitId));
        // Putting the banner unit in the no-fill set makes the MAX banner fail, which is what
        // brings in the native fallback.
        StandInMaxNetwork.noFillAdUnitIds.add(BANNER_UNIT);
        MainActivity activity = AppStartTest.start();
        activity.showBanner();
        // Runs the main-looper work the banner request queued, so the fallback is in place when
        // the method returns.
        idle();
        return activity;
    }

    private static void assertBound(View adView, String headline) {
        assertTrue(adView.isShown());
        // The headline carries the id that served the ad, which tells the tests which entry of a
        // list filled.
        assertEquals(headline, ((TextView) adView.findViewById(R.id.title)).getText().toString());
        assertEquals("Stand-in native ad", ((TextView) adView.findViewById(R.id.body)).getText().toString());
        assertEquals("Open", ((TextView) adView.findViewById(R.id.callToAction)).getText().toString());
        assertNotNull(((ImageView) adView.findViewById(R.id.icon)).getDrawable());
    }

    @Test
    public void aFailedMaxBannerShowsAMaxNativeAdAndHidesIt() {
        MainActivity activity = startWithFailingBanner("max-native");

        MaxNativeAdView adView = find(activity.getRootFrame(), MaxNativeAdView.class);
        assertNotNull(adView);
        assertBound(adView, "Ad max-native");

        // hideBanner is expected to hide the native fallback as well, setting it to GONE.
        activity.hideBanner();
        assertEquals(View.GONE, adView.getVisibility());
    }

    @Test
    public void anAdmobNativeIdShowsAnAdmobNativeAdWithItsViewsRegistered() {
        MainActivity activity = startWithFailingBanner("ca-app-pub-native");

        NativeAdView adView = find(activity.getRootFrame(), NativeAdView.class);
        assertNotNull(adView);
        assertBound(adView, "Ad ca-app-pub-native");
        // Besides the content, the AdMob view must have the same icon and call-to-action views
        // registered through its setters that its layout shows.
        assertEquals(adView.findViewById(R.id.icon), adView.getIconView());
        assertEquals(adView.findViewById(R.id.callToAction), adView.getCallToActionView());
    }

    @Test
    public void aNativeNoFillTriesTheNextIdAndRetriesTheWaterfallLater() {
        // Both ids no-fill, so no native view is added, yet each of them must have been requested.
        StandInMaxNetwork.noFillAdUnitIds.addAll(List.of("max-native-a", "max-native-b"));
        MainActivity activity = startWithFailingBanner("max-native-a,max-native-b");
        assertNull(find(activity.getRootFrame(), MaxNativeAdView.class));
        assertTrue(StandInMaxNetwork.requests.containsAll(List.of("max-native-a", "max-native-b")));

        // Now that the second id can fill, four seconds on the looper clock is enough for the
        // scheduled retry of the list to load it.
        StandInMaxNetwork.noFillAdUnitIds.remove("max-native-b");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertBound(find(activity.getRootFrame(), MaxNativeAdView.class), "Ad max-native-b");
    }

    @Test
    public void aNativeLoadOfTheSecondIdDropsTheReloadQueuedByTheFirstIdsNoFill() {
        // Only the first id no-fills, so the second serves at once, while the first no-fill has
        // also queued a reload.
        StandInMaxNetwork.noFillAdUnitIds.add("max-native-a");
        MainActivity activity = startWithFailingBanner("max-native-a,max-native-b");
        assertBound(find(activity.getRootFrame(), MaxNativeAdView.class), "Ad max-native-b");
        int loads = Collections.frequency(StandInMaxNetwork.requests, "max-native-b");

        // Thirty seconds covers that queued reload; an unchanged count of max-native-b requests
        // shows the successful load dropped it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(loads, Collections.frequency(StandInMaxNetwork.requests, "max-native-b"));
    }
}
