/*
 * Wraps the OxApsManager adapter behind a lazily created singleton so callers can start the SDK,
 * load banner, interstitial and rewarded ads, and ask whether each format should load. Every
 * method forwards to OxApsManager.INSTANCE inside a try block that catches Throwable and logs it,
 * so any failure in the adapter, including a missing class, never reaches the caller.
 */
package app.config;

import android.app.Activity;
import android.content.Context;

import ads.mediation.AdLog;

import com.prilaren.amazon.adapter.OxApsManager;

public class ApsAdManager {
    /**
     * Volatile so the double-checked read in getInstance sees a fully constructed object.
     */
    private static volatile ApsAdManager instance;

    private ApsAdManager() {
    }

    public static ApsAdManager getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (ApsAdManager.class) {
                if (instance == null) {
                    instance = new ApsAdManager();
                }
            }
        }
        return instance;
    }

    public void initApsSdk(Activity activity) {
        try {
            OxApsManager.INSTANCE.initApsSdk(activity);
        } catch (Throwable th) {
            AdLog.e2("Internal error in ApsAdManager:" + th);
        }
    }

    public void loadBannerAd(Context context, ApsAdListener apsAdListener) {
        try {
            OxApsManager.INSTANCE.loadApsBannerAd(context, apsAdListener);
        } catch (Throwable th) {
            AdLog.e2("Internal error in ApsAdManager:" + th);
        }
    }

    public void loadInterstitialAd(Context context, ApsAdListener apsAdListener) {
        try {
            OxApsManager.INSTANCE.loadApsInterstitialAd(context, apsAdListener);
        } catch (Throwable th) {
            AdLog.e2("Internal error in ApsAdManager:" + th);
        }
    }

    public void loadRewardAd(Context context, ApsAdListener apsAdListener) {
        try {
            OxApsManager.INSTANCE.loadApsRewardAd(context, apsAdListener);
        } catch (Throwable th) {
            AdLog.e2("Internal error in ApsAdManager:" + th);
        }
    }

    public boolean shouldLoadBanner(Context context) {
        try {
            return OxApsManager.INSTANCE.shouldLoadApsBanner(context);
        } catch (Throwable th) {
            AdLog.e2("Internal error in ApsAdManager:" + th);
            // On any failure the answer is false, so a caller that gates loading on this check
            // skips the format.
            return false;
        }
    }

    public boolean shouldLoadInterstitial(Context context) {
        try {
            return OxApsManager.INSTANCE.shouldLoadApsInterstitial(context);
        } catch (Throwable th) {
            AdLog.e2("Internal error in ApsAdManager:" + th);
            return false;
        }
    }

    public boolean shouldLoadRewarded(Context context) {
        try {
            return OxApsManager.INSTANCE.shouldLoadApsRewarded(context);
        } catch (Throwable th) {
            AdLog.e2("Internal error in ApsAdManager:" + th);
            return false;
        }
    }
}
