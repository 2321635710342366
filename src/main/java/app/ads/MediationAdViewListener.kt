/*
 * Listens to one mediated ad-view request and routes its outcome. A click is forwarded to the
 * delegate and counted. A failure goes to one of MediationLoader's follow-up paths, chosen by
 * placement and bidConfig.t, and is recorded with its start time. A success clears the ad unit's
 * parallel counter, caches the bid, sets loaded and records the load. The loaded and cancelled
 * flags are shared with whoever created this listener.
 */
package app.ads

import android.content.Context
import ad.cache.AdSource
import ad.cache.AdStats
import ad.cache.FullScreenParallelTracker
import ad.cache.addBidToCache
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import java.util.concurrent.atomic.AtomicBoolean

class MediationAdViewListener(
    val adUnitId: String,
    val config: AdRequestInfo,
    val placement: String,
    val isBidding: Boolean,
    val onShown: () -> Unit,
    val loaded: AtomicBoolean,
    val bidConfig: AdUnitInfo,
    val startTime: Long,
    val context: Context,
    val adList: List<AdFormat>,
    val delegate: CrackleAdViewAdListener?,
    val price: Double,
    val cancelled: AtomicBoolean,
    val onFinished: () -> Unit,
    val width: Int,
    val height: Int,
    val retryCount: Int,
    val hasTimeout: Boolean,
    val networkName: String,
    val priority: Int,
    val ssp: InHouseInfo?,
) : CrackleAdViewAdListener {

    override fun onAdClicked() {
        delegate?.onAdClicked()
        // The delegate is called before the click is recorded; a null delegate only skips the
        // forwarding.
        AdStats.recordClick(context, placement, ssp)
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        // Placement "13" goes straight to finishLoad; every other placement takes the branch
        // below.
        if (placement == "13") {
            MediationLoader.finishLoad(
                context,
                adList,
                bidConfig,
                adUnitId,
                delegate,
                price,
                isBidding,
                cancelled,
                onShown,
                onFinished,
                width,
                height,
                retryCount,
                config,
                hasTimeout,
                networkName,
                priority,
                ssp
            )
        } else {
            // With t equal to 1, handleFailure runs first and is the only MediationLoader call
            // here that receives the loaded flag.
            if (bidConfig.t == 1) {
                MediationLoader.handleFailure(
                    loaded,
                    placement,
                    context,
                    adList,
                    bidConfig,
                    adUnitId,
                    delegate,
                    price,
                    isBidding,
                    cancelled,
                    onShown,
                    onFinished,
                    width,
                    height,
                    retryCount,
                    config,
                    hasTimeout,
                    networkName,
                    priority,
                    ssp
                )
            }

            // Runs for every placement other than "13", whatever t is.
            MediationLoader.trackSspFailure(
                context,
                adList,
                bidConfig,
                adUnitId,
                delegate,
                price,
                isBidding,
                cancelled,
                onShown,
                onFinished,
                width,
                height,
                retryCount,
                config,
                hasTimeout,
                networkName,
                priority,
                ssp
            )
        }

        // For t equal to 1, the flag is set only after the follow-up calls above, whichever branch
        // ran.
        if (bidConfig.t == 1) {
            loaded.set(true)
        }

        // Recorded last, on every failure.
        AdStats.recordLoadFailure(startTime, bidConfig.b, placement)
    }

    override fun onAdLoaded(value: Double) {
        // The counter is removed before the bid is cached and before loaded changes.
        FullScreenParallelTracker.removeCounter(adUnitId)
        config.addBidToCache(placement)
        // onShown runs on success only for bidding requests, while loaded is set either way.
        if (isBidding) {
            onShown.invoke()
        }
        loaded.set(true)
        val loadedAdUnitId = bidConfig.b
        val loadedPlacement = placement
        val bidding = isBidding
        AdStats.recordLoaded(startTime, bidding, loadedAdUnitId, loadedPlacement)
    }
}
