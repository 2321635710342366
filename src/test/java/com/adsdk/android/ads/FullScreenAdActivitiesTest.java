/*
 * Starts the app, waits for an interstitial and shows it, then checks which full-screen activity
 * the ad layer starts and which callbacks reach Sugar.calls. The behaviour is steered by
 * process-wide settings: the Ox_Native2InterIds remote config key and the no-fill and stuck unit
 * sets of StandInMaxNetwork. The tests fill these and clearSetup empties them again, while
 * resetProcessState empties the static helper map and the recorded calls before each test.
 */
package com.adsdk.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.adsdk.android.ads.interstitial.max.OxNativeInterstitialActivity;
import com.applovin.mediation.StandInMaxNetwork;
import com.blockpuzzle.wood.jewel.jigsaw.game.R;
import com.prilaren.ad.config.OxRemoteConfig;
import com.teltano.blockudoku.MainActivity;
import com.teltano.sugar.AppStartTest;
import com.teltano.sugar.Sugar;

import app.interstitial.InterstitialAdHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/** The ad layer's full-screen activities, started by the game's interstitial. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenAdActivitiesTest {
    /**
     * The interstitial unit the app loads from MAX; putting it in a StandInMaxNetwork set changes
     * how its loads answer.
     */
    private static final String INTERSTITIAL_UNIT = "YOUR_MAX_INTERSTITIAL_UNIT_ID";

    @Before
    public void resetProcessState() throws Exception {
        // Static state lives as long as the process; each test starts a new one.
        Field helpers = InterstitialAdHelper.class.getDeclaredField("instances");
        // The map is private and static, so it is reached by reflection; clearing it keeps a
        // helper built for an earlier test's activity from being reused.
        helpers.setAccessible(true);
        ((Map<?, ?>) helpers.get(null)).clear();
        Sugar.calls.clear();
    }

    @After
    public void clearSetup() throws Exception {
        AppStartTest.awaitBackgroundWork();
        // Empties the native interstitial ids that the first test sets, so later tests show the
        // plain interstitial.
        OxRemoteConfig.getInstance().apply(Map.of("Ox_Native2InterIds", ""));
        StandInMaxNetwork.noFillAdUnitIds.clear();
        StandInMaxNetwork.stuckAdUnitIds.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until an interstitial is ready. */
    private static void awaitInterstitial(MainActivity game) throws InterruptedException {
        // The interstitial helper loads its units on worker threads; their answers come on the
        // main looper.
        for (long end = System.currentTimeMillis() + 10_000; !game.isInterstitialReady()
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
        }
        assertTrue(game.isInterstitialReady());
    }

    /** Starts the app and shows an interstitial once one is ready. */
    private static MainActivity startAndShowInterstitial() throws InterruptedException {
        MainActivity game = AppStartTest.start();
        awaitInterstitial(game);
        game.showInterstitial("level_end");
        idle();
        return game;
    }

    @Test
    public void aNativeInterstitialOpensItsActivityAndReportsItsClose() throws Exception {
        OxRemoteConfig.getInstance().apply(Map.of("Ox_Native2InterIds", "max-native-inter"));
        // With the plain unit unfilled and a native unit named in the config, the shown
        // interstitial is expected to open OxNativeInterstitialActivity.
        StandInMaxNetwork.noFillAdUnitIds.add(INTERSTITIAL_UNIT);
        MainActivity game = startAndShowInterstitial();

        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(OxNativeInterstitialActivity.class.getName(), intent.getComponent().getClassName());
        OxNativeInterstitialActivity screen = Robolectric.buildActivity(OxNativeInterstitialActivity.class, intent).setup().get();
        // The title is "Ad " followed by the native unit id.
        assertEquals("Ad max-native-inter", ((TextView) screen.findViewById(R.id.nativeAdTitle)).getText().toString());
        assertTrue(Sugar.calls.contains("onInterstitialDisplayed[]"));

        // The close button lies on top of the ad.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The last child of a ViewGroup is drawn last, so it sits over the ad views.
        Button close = (Button) root.getChildAt(root.getChildCount() - 1);
        assertEquals(screen.getString(R.string.adClose), close.getText().toString());
        close.performClick();
        idle();
        assertTrue(screen.isFinishing());
        assertTrue(Sugar.calls.contains("onInterstitialClosed[]"));
        // The close loads the next one.
        awaitInterstitial(game);
    }

    @Test
    public void anInterstitialStuckWithoutDisplayIsClosedAfterTenSeconds() throws Exception {
        StandInMaxNetwork.stuckAdUnitIds.add(INTERSTITIAL_UNIT);
        MainActivity game = startAndShowInterstitial();
        // A stuck unit starts no activity when it is shown.
        assertNull(shadowOf(game).getNextStartedActivity());

        // Moving the looper clock ahead ten seconds lets the close timer run, which starts
        // FullScreenAdHelperActivity with FLAG_ACTIVITY_CLEAR_TOP; the masked comparison tests
        // that flag alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(FullScreenAdHelperActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The helper activity finishes as soon as it is set up, and no display is ever reported.
        assertTrue(Robolectric.buildActivity(FullScreenAdHelperActivity.class, intent).setup().get().isFinishing());
        assertFalse(Sugar.calls.contains("onInterstitialDisplayed[]"));
    }
}
