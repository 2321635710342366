/*
 * On the task-root launch, after native libraries have loaded, sets up an AdManager with banner,
 * interstitial and rewarded unit ids for both the MAX and AdMob keys. It then registers a Facebook
 * login handler under id 1 and creates Google Play billing with a game-server URL, an attribution
 * URL and an empty map of extra settings.
 */
package com.teltano.blockudoku;

import android.os.Bundle;
import android.view.MotionEvent;

import app.billing.GooglePlayBilling;
import app.share.FacebookLoginHandler;

import com.blockpuzzle.wood.jewel.jigsaw.game.R;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.teltano.ad.AdManager;
import com.teltano.ad.AdProvider;

import java.util.HashMap;

import adunits.AdUnitConfig;

public class MainActivity extends BaseActivity
{
    protected void onCreate(Bundle savedInstanceState) {
        if (isTaskRoot()) {
            fetchRemoteConfig(R.xml.remote_config_defaults);
        }
        super.onCreate(savedInstanceState);

        // Activities that are not the task root, and runs where the native libraries did not load,
        // get no ad manager, login handler or billing.
        if (isTaskRoot() && nativeLibrariesLoaded) {
            AdUnitConfig config = new AdUnitConfig(new HashMap<String, String>() {
                {
                    put("max_banner", "YOUR_MAX_BANNER_UNIT_ID");
                    put("max_interstitial", "YOUR_MAX_INTERSTITIAL_UNIT_ID");
                    put("max_reward", "YOUR_MAX_REWARDED_UNIT_ID");

                    put("admob_banner", "YOUR_ADMOB_BANNER_UNIT_ID");
                    put("admob_interstitial", "YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
                    put("admob_reward", "YOUR_ADMOB_REWARDED_UNIT_ID");
                }
            });
            // The AdManager is built from this activity and the unit-id config, then handed to the
            // activity.
            AdProvider provider = new AdManager(this, config);
            setAdManager(provider);
            registerHandler(1, new FacebookLoginHandler(this));

            payment = new GooglePlayBilling(this, "https://game-server.example", "https://attribution.example/api/v1/adjust", new HashMap<String, String>() {
                {

                }
            });
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        DetectTouchUtils.activityOnTouch("org.coco2dx", event);
        return super.dispatchTouchEvent(event);
    }
}
