/*
 * Turns a bid result into a rewarded load. Each AdRequestInfo delivered here triggers
 * RewardedAdLoader.loadFromSsp for the captured SSP. That call receives the captured request state
 * plus the placement id, price and request read from the result.
 */
package app.ads

import android.content.Context
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo

/**
 * provider is a pair of string lists, and only provider.first is forwarded to loadFromSsp.
 * rewardListener and listener may be null and are passed through as they are.
 */
class LoadAdResultLambda(
    private val provider: Pair<List<String>, List<String>>,
    private val ssp: SSP,
    private val context: Context,
    private val cachedAd: AdUnitInfo,
    private val placementId: String,
    private val listener: CrackleAdListener?,
    private val rewardListener: CrackleUserRewardListener?,
    private val price: Double,
    private val enabled: Boolean,
    private val loadAction: () -> Unit,
    private val priority: Int,
    private val maxRetries: Int,
    private val layoutType: Int,
    private val isVideo: Boolean,
    private val extraData: String,
    private val timeoutMs: Int,
    private val options: InHouseInfo?
) : (AdRequestInfo) -> Unit {
    /**
     * Both the captured price and adRequest.price reach loadFromSsp, followed by the whole
     * adRequest and a trailing true. One instance can be invoked for several results, and each
     * invocation makes its own loadFromSsp call.
     */
    override fun invoke(adRequest: AdRequestInfo) {
        // The bid's unit and price come from the incoming request, not the captured price.
        RewardedAdLoader.loadFromSsp(
            ssp, context, cachedAd, placementId, listener, rewardListener,
            price, enabled, loadAction, priority, maxRetries,
            layoutType, isVideo, extraData, timeoutMs, options,
            adRequest.placementId, adRequest.price, adRequest, provider.first, true
        )
    }
}
