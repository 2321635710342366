/*
 * Wraps one app-open ad slot, holding its cached ad, bid price and listener and passing them to
 * AdCacheManager, NoticeSender and the shared loader. loadAd stops early in three cases: a blocked
 * Android version, an ad already cached, or a bid under the stored floor. Otherwise it starts a
 * full-screen load under a fresh request id. isReady, showAd and the full loss notice first
 * re-validate cachedAd and write the result back. Listener callbacks raised in this class are
 * posted to the main thread.
 */
package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.content.Context
import androidx.annotation.Keep
import app.ads.AppOpenAdDataSetter
import app.ads.AppOpenAdLoader
import app.ads.AppOpenLoadAndCacheRef
import app.ads.AppOpenLoadAction
import app.ads.AppOpenLoadCompletedAction
import app.ads.AppOpenLoadAndReturnRef
import app.ads.AppOpenShowLambda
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

class CrackleAppOpenAd @Keep constructor(
    @JvmField val context: Context,
    @JvmField var adUnitId: String?
) {
    init {
        // Nothing to do once the SDK has finished initializing
        CrackleSdk.initialize(context) {}
    }

    @JvmField
    var listener: CrackleAdListener? = null
    /**
     * Re-read at the start of every load that gets past the early exits, so a changed adUnitId
     * takes effect on the next load.
     */
    @JvmField
    var adUnitInfo = AdCache.getAdUnitInfo(AdFormat.AO, adUnitId)
    @JvmField
    var cachedAd: CacheAd? = null
    /**
     * Starts at 0.0 and is set by sfp or sendBidPrice. It goes into every cache check, load, show
     * and notice call, and releaseInstance resets it to 0.0.
     */
    @JvmField
    var bidPrice = 0.0

    @Keep
    constructor(context: Context) : this(context, null)

    /**
     * The validator's result replaces cachedAd before the check, so later calls see that same
     * value.
     */
    @Keep
    fun isReady(): Boolean = AdCacheManager.hasCachedAd(AdCacheValidator.validate(cachedAd).also { cachedAd = it }, adUnitInfo, bidPrice)

    @Keep
    fun sendWinNotice() {
        NoticeSender.sendWinNotice(AdFormat.AO, adUnitId.orEmpty(), bidPrice, cachedAd)
    }

    @Keep
    fun sendLossNotice() = sendLossNotice(BidLossReason.LostToHigherBid, 0.0)

    @Keep
    fun sendLossNotice(winBidPrice: Double) = sendLossNotice(BidLossReason.LostToHigherBid, winBidPrice)

    @Keep
    fun sendLossNotice(bidLossReason: BidLossReason) = sendLossNotice(bidLossReason, 0.0)

    /**
     * After the notice is sent, the instance is released: listener, unit id, cached ad and price
     * are all cleared. A new listener and unit id are needed before the object is reused.
     */
    @Keep
    fun sendLossNotice(bidLossReason: BidLossReason, winBidPrice: Double) {
        AdCacheValidator.validate(cachedAd).also { cachedAd = it }.let {
            NoticeSender.sendLossNotice(AdFormat.AO, adUnitId.orEmpty(), winBidPrice, it)
        }
        releaseInstance()
    }

    @Keep
    fun sfp(floorPrice: Double) {
        BidFloorStore.store(AdFormat.AO.a, floorPrice)
        bidPrice = floorPrice
    }

    /**
     * Example: sendBidPrice(1.50) sets bidPrice to about 1.51 under double arithmetic, replacing
     * any price set by sfp.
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
                AppOpenLoadAction(this),
                AppOpenShowLambda(activity, this))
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
        // The order of checks matters. A blocked version fails even when an ad is cached, and a
        // cached ad is reported as loaded even when bidPrice is below the floor.
        if (AndroidVersionCheck.isAndroidVersionBlocked()) {
            TaskExecutor.runOnMainThread { notifyBlocked(this) }; return
        }
        val ad = AdCacheValidator.validate(cachedAd).also { cachedAd = it }
        if (ad != null) { TaskExecutor.runOnMainThread { notifyLoaded(this, ad) }; return }
        if (BidFloorStore.isBelowFloor(AdFormat.AO.a, bidPrice)) {
            TaskExecutor.runOnMainThread { notifyFloorBlocked(this) }; return
        }

        adUnitInfo = AdCache.getAdUnitInfo(AdFormat.AO, adUnitId)
        val requestId = AdRequestTracker.newRequestId()
        AdCacheManager.loadFullScreenAd(
            bidPrice, requestId, AppOpenLoadAndCacheRef(this),
            AppOpenLoadAndReturnRef(this),
            AppOpenAdDataSetter(this), adUnitInfo, listener
        )
        AdStats.recordLaunchTime(adUnitInfo.b)
    }

    companion object {
        @JvmField
        val loadingFlag = AtomicBoolean(false)
        @JvmField
        val loader = AppOpenAdLoader()
        /**
         * Reports the cached ad's eCpm only when AdCache.config.z is true, and 0.0 otherwise.
         */
        private fun notifyLoaded(inst: CrackleAppOpenAd, ad: CacheAd) {
            inst.listener?.onAdLoaded(if (AdCache.config.z) ad.crackleAd.eCpm else 0.0)
        }
        /**
         * All three notify*Blocked helpers send AdErrors.noFill, so a listener cannot tell a
         * version block, a floor block and a repeated request id apart.
         */
        private fun notifyBlocked(inst: CrackleAppOpenAd) {
            inst.listener?.onAdFailedToLoad(AdErrors.noFill)
        }
        private fun notifyFloorBlocked(inst: CrackleAppOpenAd) {
            inst.listener?.onAdFailedToLoad(AdErrors.noFill)
        }

        private fun notifyRequestBlocked(inst: CrackleAppOpenAd) {
            inst.listener?.onAdFailedToLoad(AdErrors.noFill)
        }
    }

    fun requestAd(requestId: String) {
        // When checkAndMarkRequested returns true, the loader is skipped. The call ends silently
        // if AdReturnedCache reports the ad as already returned, and reports no fill otherwise.
        if (AdRequestTracker.checkAndMarkRequested(requestId)) {
            if (AdReturnedCache.getAndSetIsAdReturned(requestId)) return
            TaskExecutor.runOnMainThread { notifyRequestBlocked(this) }
            return
        }
        loader.load(context, adUnitInfo, requestId, listener, bidPrice, true, AppOpenLoadCompletedAction(this, requestId))
    }

    @Keep
    fun setListener(listener: CrackleAdListener) { this.listener = listener }
}
