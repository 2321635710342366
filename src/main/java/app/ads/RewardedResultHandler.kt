/*
 * Finishes a rewarded request for one SSP once an AdRequestInfo is available. Invoking it calls
 * RewardedInterstitialLoader.requestAdFromSsp with the captured ssp, context, listeners, price,
 * retryCount, requestCount and mediation data, plus values read from the incoming request info.
 */
package app.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP

class RewardedResultHandler(
    val adProvider: Pair<List<String>, List<String>>,
    val ssp: SSP,
    val context: Context,
    val adConfig: AdUnitInfo,
    val adUnitId: String,
    val adListener: CrackleAdListener?,
    val rewardListener: CrackleUserRewardListener?,
    val price: Double,
    val isTest: Boolean,
    val onFailed: () -> Unit,
    val retryCount: Int,
    val requestCount: Int,
    val sspIndex: Int,
    val isMediation: Boolean,
    val requestId: String,
    val attemptIndex: Int,
    val mediationInfo: InHouseInfo?
) : (AdRequestInfo) -> Unit {

    /**
     * Besides the captured fields, the call takes placementId and price from requestInfo, the
     * first list of adProvider and a final true. A different requestInfo on each call changes only
     * those two values and the object passed whole.
     */
    override fun invoke(requestInfo: AdRequestInfo) {
        // The bid's unit and price come from the same requestInfo that is also passed whole.
        RewardedInterstitialLoader.requestAdFromSsp(
            ssp,
            context,
            adConfig,
            adUnitId,
            adListener,
            rewardListener,
            price,
            isTest,
            onFailed,
            retryCount,
            requestCount,
            sspIndex,
            isMediation,
            requestId,
            attemptIndex,
            mediationInfo,
            requestInfo.placementId,
            requestInfo.price,
            requestInfo,
            adProvider.first,
            true
        )
    }
}
