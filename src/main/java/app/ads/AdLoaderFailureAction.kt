/*
 * Continues a banner waterfall after a failed load. Each instance captures one request's full
 * state. When a loader reports an AdsError, it replays that state into
 * AdLoaderHelper.loadBannerSequence, so the next sequence step starts with the same unit,
 * listener, price and counters.
 */
package app.ads

import android.content.Context

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * Fields map by position, not by name: width is passed as position, height as waterfallSize, index
 * as totalCount, adData as crackleInAppBid, flag as isBidRequested, placement as sspSequence and
 * attempt as retryCount.
 */
internal class AdLoaderFailureAction(
    private val context: Context,
    private val adList: List<AdFormat>,
    private val adRequest: AdUnitInfo,
    private val adUnitId: String,
    private val viewListener: CrackleAdViewAdListener?,
    private val bidPrice: Double,
    private val isBidding: Boolean,
    private val onComplete: () -> Unit,
    private val width: Int,
    private val height: Int,
    private val index: Int,
    private val adData: AdRequestInfo,
    private val flag: Boolean,
    private val placement: String,
    private val attempt: Int,
    private val error: InHouseInfo?,
) : (AdsError) -> Unit {

    override fun invoke(adsError: AdsError) {
        // The adsError itself is ignored; the bound step goes on as the next sequence.
        AdLoaderHelper.loadBannerSequence(
            context = context,
            adFormats = adList,
            adUnitInfo = adRequest,
            adRequestId = adUnitId,
            listener = viewListener,
            bidPrice = bidPrice,
            isBiddingCall = isBidding,
            onAdLoadCompleted = onComplete,
            position = width,
            waterfallSize = height,
            totalCount = index,
            crackleInAppBid = adData,
            isBidRequested = flag,
            sspSequence = placement,
            retryCount = attempt,
            inHouseInfo = error,
        )
    }
}
