/*
 * Bridges the callbacks of an RTB SDK into the mediation layer's listeners. Load listeners store
 * each loaded ad with MediationManager under a chosen format, pass the price and a paid-event
 * callback to DelayHelper, and tell the caller at most once per shared flag. Show listeners map
 * display, click, dismiss and reward events onto the caller's listener and reward listener, and
 * send impressions to a separate callback. The banner listener adds a per-load key that ties the
 * stored entry to its later impression.
 */
package tech.jalvalor.s10

import android.content.Context
import app.reward.DelayHelper
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.data.AdData
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbBannerAdListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener

/**
 * Stores a loaded RTB full-screen ad under [format] and tells the caller once. With a shared
 * counter and flag (rewarded loads fan out over add-on units) only the first success is told, and
 * a failure only when the last outstanding load fails with nothing loaded.
 */
internal open class RtbFullScreenLoadListener(
    private val format: AdFormat,
    private val countDown: AtomicInteger?,
    private val allAdRequested: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val ssp: ZZS10,
    private val ad: Any,
    private val position: Int,
    private val creativeId: String,
    private val paidEventCallback: (Double) -> Unit,
) : CrackleRtbRewardedAdListener {
    /**
     * Every success stores the ad object given to the constructor and passes the price to
     * DelayHelper. Only the caller notice is guarded by the flag, so a later sibling success is
     * still stored but not reported again.
     */
    override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
        // A position of zero or less falls back to 55 minutes.
        MediationManager.addLoadedAd(
            context.applicationContext, ssp.getName(), format, ad,
            if (position > 0) position else 55, creativeId, CrackleAd(adData.price, 0, 0), "",
        )
        // The price, 1000.0 and the paid-event callback go to DelayHelper before the caller is
        // told of the load.
        DelayHelper.delay(adData.price, 1000.0, paidEventCallback)
        if (allAdRequested.compareAndSet(false, true)) listener.onAdLoaded(adData.price)
    }

    /**
     * With a null counter, as in the interstitial and app-open subclasses, each failure is
     * forwarded unless this listener's own flag has been set. With a shared counter that starts at
     * 3, the counter goes 2, 1, 0, and only the third failure is forwarded, and only if no sibling
     * has loaded. Because of short-circuiting, the null case never touches the counter.
     */
    override fun onAdLoadFailed(error: AdError) {
        if ((countDown == null || countDown.decrementAndGet() == 0) && !allAdRequested.get()) {
            listener.onAdFailedToLoad(AdsError(error.code, error.message))
        }
    }

    /**
     * Show-time events are ignored here. A separate show listener handles them.
     */
    override fun onAdDisplayed() {}
    override fun onAdFailedToDisplay(error: String) {}
    override fun onAdImpression() {}
    override fun onAdClicked() {}
    override fun onAdDismissed() {}
    override fun onUserRewarded(reward: CrackleReward) {}
}

/**
 * Each interstitial load gets a fresh flag and no counter, so its first success or failure always
 * reaches the caller.
 */
internal class InterstitialLoadListener(
    listener: CrackleAdListener, context: Context, ssp: ZZS10, ad: CrackleRtbInterstitialAd,
    position: Int, creativeId: String, paidEventCallback: (Double) -> Unit,
) : RtbFullScreenLoadListener(AdFormat.I, null, AtomicBoolean(false), listener, context, ssp, ad, position, creativeId, paidEventCallback)

/** App-open ads load through the interstitial type and are stored under AO. */
internal class AppOpenLoadListener(
    listener: CrackleAdListener, context: Context, ssp: ZZS10, ad: CrackleRtbInterstitialAd,
    position: Int, creativeId: String, paidEventCallback: (Double) -> Unit,
) : RtbFullScreenLoadListener(AdFormat.AO, null, AtomicBoolean(false), listener, context, ssp, ad, position, creativeId, paidEventCallback)

/**
 * Shares its counter and flag with the add-on entry listeners of the same rewarded load. Together
 * they produce one load or one failure notice.
 */
internal class RewardedLoadListener(
    countDown: AtomicInteger, allAdRequested: AtomicBoolean, listener: CrackleAdListener, context: Context,
    ssp: ZZS10, ad: CrackleRtbRewardedAd, position: Int, creativeId: String, paidEventCallback: (Double) -> Unit,
) : RtbFullScreenLoadListener(AdFormat.R, countDown, allAdRequested, listener, context, ssp, ad, position, creativeId, paidEventCallback)

/** An add-on interstitial unit of a rewarded load, stored under R. */
internal class RewardedEntryLoadListener(
    countDown: AtomicInteger, allAdRequested: AtomicBoolean, listener: CrackleAdListener, context: Context,
    ssp: ZZS10, ad: CrackleRtbInterstitialAd, position: Int, creativeId: String, paidEventCallback: (Double) -> Unit,
) : RtbFullScreenLoadListener(AdFormat.R, countDown, allAdRequested, listener, context, ssp, ad, position, creativeId, paidEventCallback)

/**
 * Same fan-out as the rewarded case, but the ads are stored under RI.
 */
internal class RewardedInterstitialLoadListener(
    countDown: AtomicInteger, allAdRequested: AtomicBoolean, listener: CrackleAdListener, context: Context,
    ssp: ZZS10, ad: CrackleRtbRewardedAd, position: Int, creativeId: String, paidEventCallback: (Double) -> Unit,
) : RtbFullScreenLoadListener(AdFormat.RI, countDown, allAdRequested, listener, context, ssp, ad, position, creativeId, paidEventCallback)

/** An add-on interstitial unit of a rewarded-interstitial load, stored under RI. */
internal class RewardedInterstitialEntryLoadListener(
    countDown: AtomicInteger, allAdRequested: AtomicBoolean, listener: CrackleAdListener, context: Context,
    ssp: ZZS10, ad: CrackleRtbInterstitialAd, position: Int, creativeId: String, paidEventCallback: (Double) -> Unit,
) : RtbFullScreenLoadListener(AdFormat.RI, countDown, allAdRequested, listener, context, ssp, ad, position, creativeId, paidEventCallback)

/**
 * Forwards the events of a shown RTB full-screen ad: impressions to the impression callback,
 * rewards (when a reward listener is given) to it, the rest to the caller's listener.
 */
internal open class RtbFullScreenShowListener(
    private val listener: CrackleAdListener,
    private val ssp: ZZS10,
    private val impressionCallback: () -> Unit,
    private val rewardListener: CrackleUserRewardListener?,
) : CrackleRtbRewardedAdListener {
    // Load events are ignored. This listener is attached only for showing.
    override fun onAdLoadSucceeded(adData: AdDataFullScreen) {}
    override fun onAdLoadFailed(error: AdError) {}
    override fun onAdDisplayed() = listener.onAdDisplayed()

    override fun onAdFailedToDisplay(error: String) {
        listener.onAdFailedToShow(AdsError(-1, error))
        MediationManager.reportSspException(
            "onAdFailedToDisplay=$error", "ssp=s${ssp.getName()}&core=1.2.4&sv=${ssp.getSdkVersion()}&av=1.2.4.0"
        )
    }

    // Impressions go only to the impression callback and are not forwarded to the caller's
    // listener.
    override fun onAdImpression() = impressionCallback()
    override fun onAdClicked() = listener.onAdClicked()
    override fun onAdDismissed() = listener.onAdDismissed()

    // The SDK reward is copied into the core reward type with the same amount and type. It is
    // dropped when no reward listener was given.
    override fun onUserRewarded(reward: CrackleReward) {
        rewardListener?.onUserRewarded(tech.jalvalor.core_sdk.CrackleReward(reward.amount, reward.type))
    }
}

/**
 * No reward listener is passed, so any reward event from the SDK is discarded.
 */
internal class InterstitialShowListener(listener: CrackleAdListener, ssp: ZZS10, impressionCallback: () -> Unit) :
    RtbFullScreenShowListener(listener, ssp, impressionCallback, null)

internal class AppOpenShowListener(listener: CrackleAdListener, ssp: ZZS10, impressionCallback: () -> Unit) :
    RtbFullScreenShowListener(listener, ssp, impressionCallback, null)

internal class RewardedShowListener(
    listener: CrackleAdListener, ssp: ZZS10, impressionCallback: () -> Unit, rewardListener: CrackleUserRewardListener,
) : RtbFullScreenShowListener(listener, ssp, impressionCallback, rewardListener)

internal class RewardedInterstitialShowListener(
    listener: CrackleAdListener, ssp: ZZS10, impressionCallback: () -> Unit, rewardListener: CrackleUserRewardListener,
) : RtbFullScreenShowListener(listener, ssp, impressionCallback, rewardListener)

/**
 * An interstitial shown in a rewarded slot has no reward event of its own: the user is rewarded
 * on dismissal, after onAdDismissed.
 */
internal open class RewardedInterstitialFallbackShowListener(
    private val listener: CrackleAdListener,
    private val rewardListener: CrackleUserRewardListener,
    ssp: ZZS10,
    impressionCallback: () -> Unit,
) : RtbFullScreenShowListener(listener, ssp, impressionCallback, null) {
    /**
     * The dismissal is forwarded first, then a default-constructed reward is granted. The base
     * class gets a null reward listener, so rewards reach the caller only through this path.
     */
    override fun onAdDismissed() {
        listener.onAdDismissed()
        rewardListener.onUserRewarded(tech.jalvalor.core_sdk.CrackleReward())
    }
}

/**
 * Adds no overrides, so it rewards on dismissal exactly like its parent.
 */
internal class RewardedInterstitialRewardFallbackShowListener(
    listener: CrackleAdListener, rewardListener: CrackleUserRewardListener, ssp: ZZS10, impressionCallback: () -> Unit,
) : RewardedInterstitialFallbackShowListener(listener, rewardListener, ssp, impressionCallback)

/**
 * Stores a loaded RTB banner view under the first asked format, with the load's key made unique
 * by the load time, and drops that entry from the cache once the banner makes an impression.
 */
internal class BannerLoadListener(
    private val listener: CrackleAdViewAdListener,
    private val adToken: Ref.ObjectRef<String>,
    private val impressionCallback: () -> Unit,
    private val bannerView: CrackleRtbBannerView,
    private val ssp: ZZS10,
    private val context: Context,
    private val adFormat: List<AdFormat>,
    private val position: Int,
    private val creativeId: String,
    private val paidEventCallback: (Double) -> Unit,
) : CrackleRtbBannerAdListener {
    /**
     * Each success notifies the caller directly. There is no shared counter or flag on the banner
     * path.
     */
    override fun onAdLoadSucceeded(adData: AdData) {
        // The shared reference is suffixed in place, so "tok" becomes "tok_<millis>". The stored
        // entry and onAdImpression both read this suffixed key. A second load on the same
        // reference appends again, giving "tok_<m1>_<m2>".
        adToken.element = adToken.element + "_" + System.currentTimeMillis()
        // A missing price counts as 0.0, and missing width or height count as 0 in the CrackleAd
        // below.
        val price = adData.price ?: 0.0
        // Attribution is added only for a non-null, non-empty demand partner. addAdAttribution is
        // resolved in the ssp's scope through with(ssp).
        if (!adData.demandPartner.isNullOrEmpty()) {
            with(ssp) { bannerView.addAdAttribution(context, adData.demandPartner) }
        }
        // adFormat must hold at least one entry, and only the first is used. A position of zero or
        // less falls back to 55.
        MediationManager.addLoadedAd(
            context.applicationContext, ssp.getName(), adFormat[0], listOf(bannerView),
            if (position > 0) position else 55, creativeId,
            CrackleAd(price, adData.width ?: 0, adData.height ?: 0), adToken.element,
        )
        // The price passed here may be the 0.0 fallback.
        DelayHelper.delay(price, 1000.0, paidEventCallback)
        listener.onAdLoaded(price)
    }

    /**
     * Every failure is forwarded with the SDK's code and message.
     */
    override fun onAdLoadFailed(error: AdError) = listener.onAdFailedToLoad(AdsError(error.code, error.message))
    override fun onAdDisplayed() {}
    override fun onAdFailedToDisplay() {}

    /**
     * Removes the entries stored under this load's suffixed key, then runs the impression
     * callback.
     */
    override fun onAdImpression() {
        MediationManager.removeAdsForNetwork(adToken.element)
        impressionCallback()
    }

    /**
     * Clicks are forwarded unchanged.
     */
    override fun onAdClicked() = listener.onAdClicked()
}
