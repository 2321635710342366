/*
 * Wraps one interstitial ad slot, holding its cached ad, bid price and listener and handing them
 * to AdCacheManager, NoticeSender and the shared InterstitialAdLoader. loadAd returns early for a
 * blocked Android version, an already cached ad or a bid under the stored floor. Otherwise it
 * starts a full-screen load tagged with a new request id. isReady, showAd and the full loss notice
 * re-validate cachedAd and store the result back first. Every listener callback raised here is
 * posted to the main thread.
 */
package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.content.Context
import androidx.annotation.Keep
import app.ads.InterstitialAdLoader
import app.ads.InterstitialLoadAction
import app.ads.InterstitialLoadAndCacheRef
import app.ads.InterstitialResultSetter
import app.ads.LoadAndCacheAdRef
import app.ads.LoadAndReturnAdRef
import app.ads.ShowInterstitialLambda
import ad.cache.AdCacheManager
import ad.cache.AdCacheValidator
import ad.cache.AdRequestTracker
import ad.cache.AdReturnedCache
import ad.cache.AdStats
import ad.cache.AdCache
import ad.cache.AndroidVersionCheck
import ad.cache.BidFloorStore
import ad.cache.CacheAd
import ad.cache.NoticeSender
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.BidLossReason
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class CrackleInterstitialAd @Keep constructor(
    @JvmField val context: Context,
    @JvmField var adUnitId: String?
) {
    init {
        // Nothing to do once the SDK has finished initializing
        CrackleSdk.initialize(context) {}
    }

    /**
     * Taken from the constructor's adUnitId, then looked up again in each load that passes the
     * early exits.
     */
    @JvmField
    var adUnitInfo = AdCache.getAdUnitInfo(AdFormat.I, adUnitId)
    @JvmField
    var listener: CrackleAdListener? = null
    @JvmField
    var cachedAd: CacheAd? = null
    /**
     * Defaults to 0.0. sfp and sendBidPrice overwrite it, every cache, load, show and notice call
     * reads it, and releaseInstance resets it.
     */
    @JvmField
    var bidPrice = 0.0

    @Keep
    constructor(context: Context) : this(context, null)

    /**
     * cachedAd is overwritten with the validator's result before the readiness check.
     */
    @Keep
    fun isReady(): Boolean = AdCacheManager.hasCachedAd(AdCacheValidator.validate(cachedAd).also { cachedAd = it }, adUnitInfo, bidPrice)

    @Keep
    fun sendWinNotice() {
        NoticeSender.sendWinNotice(AdFormat.I, adUnitId.orEmpty(), bidPrice, cachedAd)
    }

    @Keep
    fun sendLossNotice() = sendLossNotice(BidLossReason.LostToHigherBid, 0.0)

    @Keep
    fun sendLossNotice(winBidPrice: Double) = sendLossNotice(BidLossReason.LostToHigherBid, winBidPrice)

    @Keep
    fun sendLossNotice(bidLossReason: BidLossReason) = sendLossNotice(bidLossReason, 0.0)

    /**
     * Sends the notice with the re-validated ad, then releases the instance. Listener, unit id,
     * cached ad and price are cleared, so the object must be set up again before reuse.
     */
    @Keep
    fun sendLossNotice(bidLossReason: BidLossReason, winBidPrice: Double) {
        AdCacheValidator.validate(cachedAd).also { cachedAd = it }.let {
            NoticeSender.sendLossNotice(AdFormat.I, adUnitId.orEmpty(), winBidPrice, it)
        }
        releaseInstance()
    }

    @Keep
    fun sfp(floorPrice: Double) {
        BidFloorStore.store(AdFormat.I.a, floorPrice)
        bidPrice = floorPrice
    }

    /**
     * Example: a price of 2.00 becomes about 2.01, overwriting any value from sfp.
     */
    @Keep
    fun sendBidPrice(bidPrice: Double) {
        // Bid one cent above the given price
        this.bidPrice = bidPrice + 0.01
    }

    @Keep
    fun showAd(activity: Activity) {
        AdCacheValidator.validate(cachedAd).also { cachedAd = it }.let {
            AdCacheManager.showFullScreenAd(activity, it, adUnitInfo, bidPrice, listener,
                LoadAndCacheAdRef(this),
                ShowInterstitialLambda(activity, this))
        }
    }

    @Keep
    fun releaseInstance() {
        listener = null
        adUnitId = null
        cachedAd = null
        bidPrice = 0.0
    }

    @Keep
    fun loadAd() {
        // Order matters here: a version block wins over a cached ad, and a cached ad is reported
        // as loaded even when bidPrice is under the floor.
        if (AndroidVersionCheck.isAndroidVersionBlocked()) {
            TaskExecutor.runOnMainThread { notifyBlocked(this) }; return
        }
        val ad = AdCacheValidator.validate(cachedAd).also { cachedAd = it }
        if (ad != null) { TaskExecutor.runOnMainThread { notifyLoaded(this, ad) }; return }
        if (BidFloorStore.isBelowFloor(AdFormat.I.a, bidPrice)) {
            TaskExecutor.runOnMainThread { notifyFloorBlocked(this) }; return
        }

        adUnitInfo = AdCache.getAdUnitInfo(AdFormat.I, adUnitId)
        val requestId = AdRequestTracker.newRequestId()
        AdCacheManager.loadFullScreenAd(
            bidPrice, requestId, InterstitialLoadAndCacheRef(this),
            LoadAndReturnAdRef(this),
            InterstitialResultSetter(this), adUnitInfo, listener
        )
        AdStats.recordLaunchTime(adUnitInfo.b)
    }

    companion object {
        @JvmField
        val loadingFlag = AtomicBoolean(false)
        /**
         * Referenced as an object rather than constructed, so every interstitial instance shares
         * it.
         */
        @JvmField
        val loader = InterstitialAdLoader
        /**
         * The eCpm passed to onAdLoaded is the cached ad's own only when AdCache.config.z is true;
         * otherwise it is 0.0.
         */
        private fun notifyLoaded(inst: CrackleInterstitialAd, ad: CacheAd) {
            inst.listener?.onAdLoaded(if (AdCache.config.z) ad.crackleAd.eCpm else 0.0)
        }
        /**
         * The version, floor and repeated-request failures all report AdErrors.noFill, so the
         * listener sees the same error for each.
         */
        private fun notifyBlocked(inst: CrackleInterstitialAd) {
            inst.listener?.onAdFailedToLoad(AdErrors.noFill)
        }
        private fun notifyFloorBlocked(inst: CrackleInterstitialAd) {
            inst.listener?.onAdFailedToLoad(AdErrors.noFill)
        }
        private fun notifyRequestBlocked(inst: CrackleInterstitialAd) {
            inst.listener?.onAdFailedToLoad(AdErrors.noFill)
        }
    }

    fun requestAd(requestId: String) {
        // A true result from checkAndMarkRequested skips loading. If AdReturnedCache reports the
        // ad as already returned, the call ends without a callback; otherwise the listener
        // receives no fill.
        if (AdRequestTracker.checkAndMarkRequested(requestId)) {
            if (AdReturnedCache.getAndSetIsAdReturned(requestId)) return
            TaskExecutor.runOnMainThread { notifyRequestBlocked(this) }
            return
        }
        loader.loadInterstitial(context, adUnitInfo, requestId, listener, bidPrice, true, InterstitialLoadAction(this, requestId))
    }

    @Keep
    fun setListener(listener: CrackleAdListener) { this.listener = listener }
}
