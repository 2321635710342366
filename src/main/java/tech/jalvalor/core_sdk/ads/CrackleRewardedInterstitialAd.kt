/*
 * Wraps a rewarded interstitial full-screen ad for a single ad unit, using the AdFormat.RI format
 * throughout. Each instance keeps its last cached ad, bid price, ad and reward listeners and unit
 * id, and delegates loading, readiness, showing and win or loss notices to shared ad.cache and
 * app.ads helpers. Before acting, most methods run loadedAd through AdCacheValidator.validate and
 * keep the result, so a rejected ad is forgotten. Outcomes decided locally reach adListener on the
 * main thread via TaskExecutor. A loss notice always finishes with releaseInstance.
 */
package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.content.Context

import androidx.annotation.Keep

import app.ads.RewardedInterstitialLoadCompletedAction
import app.ads.RewardedInterstitialLoadAndCacheRef
import app.ads.RewardedInterstitialLoadAndReturnRef
import app.ads.RewardedInterstitialLoader
import app.ads.RewardedInterstitialLoader2
import app.ads.RewardedInterstitialShower
import app.ads.SetCachedAdLambda

import ad.cache.AdCache
import ad.cache.AdRequestTracker
import ad.cache.AdReturnedCache
import ad.cache.AdStats
import ad.cache.AndroidVersionCheck
import ad.cache.BidFloorStore
import ad.cache.CacheAd
import ad.cache.AdCacheValidator
import ad.cache.AdCacheManager
import ad.cache.NoticeSender

import java.util.concurrent.atomic.AtomicBoolean

import tech.jalvalor.core_sdk.BidLossReason
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

class CrackleRewardedInterstitialAd @Keep constructor(
    val context: Context,
    adUnitId: String?
) {
    @Keep
    constructor(context: Context) : this(context, null)

    /**
     * Overwritten with the validator's result whenever it is checked, so it can become null
     * without any explicit release.
     */
    var loadedAd: CacheAd? = null
    /**
     * Written by sendBidPrice or sfp and reset to 0.0 on release; read by loading, readiness,
     * showing and the win notice.
     */
    var bidPrice: Double = 0.0
    var adListener: CrackleAdListener? = null
    var rewardListener: CrackleUserRewardListener? = null
    var unitId: String? = adUnitId
    /**
     * Set in init so isReady and showAd work before any load; loadAd refreshes it, while
     * releaseInstance keeps it.
     */
    lateinit var adUnit: AdUnitInfo

    init {
        // Every new instance calls initialize again, with a callback that does nothing.
        CrackleSdk.initialize(context, ::onSdkInitialized)
        adUnit = AdCache.getAdUnitInfo(AdFormat.RI, unitId)
    }

    /** Loads a rewarded interstitial ad for the given token unless it was already requested. */
    fun loadWithToken(token: String) {
        // On a false result the shared companion adLoader loads directly with the listeners and
        // bidPrice as they are now, and a completion action tied to this instance and token.
        if (!AdRequestTracker.checkAndMarkRequested(token)) {
            adLoader.loadRewardedInterstitial(
                context, this.adUnit, token,
                adListener, rewardListener,
                bidPrice, true,
                RewardedInterstitialLoadCompletedAction(this, token)
            )
        } else {
            // A repeated token yields noFill only when AdReturnedCache reports false; when it
            // reports true, no callback is made.
            if (!AdReturnedCache.getAndSetIsAdReturned(token)) {
                TaskExecutor.runOnMainThread { notifyUnavailable(this) }
            }
        }
    }

    /** Checks if a rewarded interstitial ad is ready to be shown. */
    @Keep
    fun isReady(): Boolean {
        // Writing back the validated value forgets an ad the validator rejects before readiness is
        // judged against bidPrice.
        val cachedAd = AdCacheValidator.validate(this.loadedAd)
        this.loadedAd = cachedAd
        return AdCacheManager.hasCachedAd(cachedAd, this.adUnit, this.bidPrice)
    }

    /** Loads a rewarded interstitial ad. */
    @Keep
    fun loadAd() {
        // Checks run in a fixed order: the version block first, then a valid cached ad reported at
        // once, then the floor, so a cached ad is reported as loaded even when bidPrice is below
        // the floor.
        if (AndroidVersionCheck.isAndroidVersionBlocked()) {
            TaskExecutor.runOnMainThread { notifyLoadBlocked(this) }
            return
        }
        val cachedAd = AdCacheValidator.validate(loadedAd)
        loadedAd = cachedAd
        
        if (cachedAd != null) {
            TaskExecutor.runOnMainThread { notifyLoaded(this, cachedAd) }
            return
        }
        if (BidFloorStore.isBelowFloor(AdFormat.RI.a, this.bidPrice)) {
            TaskExecutor.runOnMainThread { notifyBelowFloor(this) }
            return
        }
        // Refreshed from the current unitId, which may be null after releaseInstance.
        this.adUnit = AdCache.getAdUnitInfo(AdFormat.RI, unitId)
        AdCacheManager.loadFullScreenAd(
            bidPrice,
            AdRequestTracker.newRequestId(),
            RewardedInterstitialLoader2(this),
            RewardedInterstitialLoadAndReturnRef(this),
            SetCachedAdLambda(this),
            this.adUnit,
            this.adListener
        )
        // Logged right after the load request is handed off, before any result arrives.
        AdStats.recordLaunchTime(this.adUnit.b)
    }

    /** Releases the rewarded interstitial ad instance. */
    @Keep
    fun releaseInstance() {
        // adUnit stays as resolved, so the instance can load again with a null unitId.
        loadedAd = null
        bidPrice = 0.0
        adListener = null
        rewardListener = null
        this.unitId = null
    }

    /** Sets the bid price for the rewarded interstitial ad. */
    @Keep
    fun sendBidPrice(bidPrice: Double) {
        // Stores the bid plus one cent, so 2.00 is kept as 2.01.
        this.bidPrice = bidPrice + 0.01
    }

    /** Sends a loss notice with default reason and zero winning price. */
    @Keep
    fun sendLossNotice() {
        sendLossNotice(BidLossReason.LostToHigherBid, 0.0)
    }

    /** Sends a win notice for the rewarded interstitial ad. */
    @Keep
    fun sendWinNotice() {
        // Uses an empty string when unitId is null, and passes loadedAd as last stored.
        NoticeSender.sendWinNotice(
            AdFormat.RI,
            this.unitId ?: "",
            this.bidPrice,
            this.loadedAd
        )
    }

    /** Sets the listener for ad events. */
    @Keep
    fun setListener(listener: CrackleAdListener) {
        this.adListener = listener
    }

    /** Sets the reward listener for user rewards. */
    @Keep
    fun setRewardedListener(listener: CrackleUserRewardListener) {
        this.rewardListener = listener
    }

    /** Sets the floor price for the ad. */
    @Keep
    fun sfp(floorPrice: Double) {
        BidFloorStore.store(AdFormat.RI.a, floorPrice)
        // bidPrice becomes the floor itself, without sendBidPrice's 0.01, so a later sendBidPrice
        // call overrides it and the reverse is also true.
        bidPrice = floorPrice
    }

    /** Displays the rewarded interstitial ad. */
    @Keep
    fun showAd(activity: Activity) {
        val cachedAd = AdCacheValidator.validate(loadedAd)
        loadedAd = cachedAd
        
        // The validated ad may be null; handling that case is left to showFullScreenAd.
        AdCacheManager.showFullScreenAd(
            activity,
            cachedAd,
            adUnit,
            bidPrice,
            adListener,
            RewardedInterstitialLoadAndCacheRef(this),
            RewardedInterstitialShower(activity, this)
        )
    }

    /** Sends a loss notice with default reason. */
    @Keep
    fun sendLossNotice(winBidPrice: Double) {
        sendLossNotice(BidLossReason.LostToHigherBid, winBidPrice)
    }

    /** Sends a loss notice with specified reason and zero winning price. */
    @Keep
    fun sendLossNotice(bidLossReason: BidLossReason) {
        sendLossNotice(bidLossReason, 0.0)
    }

    /** Sends a loss notice with reason and winning price. */
    @Keep
    fun sendLossNotice(bidLossReason: BidLossReason, winBidPrice: Double) {
        // Every loss overload funnels here; the notice carries winBidPrice, which defaults to 0.0,
        // rather than this instance's own bid.
        val cachedAd = AdCacheValidator.validate(this.loadedAd)
        this.loadedAd = cachedAd
        
        NoticeSender.sendLossNotice(
            AdFormat.RI,
            this.unitId ?: "",
            winBidPrice,
            cachedAd
        )
        // Clearing happens only after the notice, so the notice still sees the unit id and ad.
        releaseInstance()
    }

    companion object {
        /**
         * Refers to the RewardedInterstitialLoader object, shared by all instances.
         */
        val adLoader: RewardedInterstitialLoader = RewardedInterstitialLoader
        val sdkInitialized = AtomicBoolean(false)

        private fun onSdkInitialized() {
            // Initialization callback; nothing to do here.
        }

        private fun notifyLoadBlocked(instance: CrackleRewardedInterstitialAd) {
            // Reported as the same noFill error used for the floor and repeated-token cases.
            instance.adListener?.onAdFailedToLoad(AdErrors.noFill)
        }

        private fun notifyLoaded(instance: CrackleRewardedInterstitialAd, cachedAd: CacheAd) {
            // Reports the cached ad's eCpm only when AdCache.config.z is true; otherwise
            // onAdLoaded receives 0.0.
            val price = if (AdCache.config.z) cachedAd.crackleAd.eCpm else 0.0
            instance.adListener?.onAdLoaded(price)
        }

        private fun notifyBelowFloor(instance: CrackleRewardedInterstitialAd) {
            instance.adListener?.onAdFailedToLoad(AdErrors.noFill)
        }

        private fun notifyUnavailable(instance: CrackleRewardedInterstitialAd) {
            instance.adListener?.onAdFailedToLoad(AdErrors.noFill)
        }
    }
}
