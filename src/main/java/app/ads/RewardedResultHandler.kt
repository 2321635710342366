package app.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP
import zd.q_2

/**
 * Runs when a request finishes. It hands the request details and the settings captured here back
 * to RewardedInterstitialLoader.loadWithSsp.
 */
class RewardedResultHandler(
    val adProvider: q_2<*, *>,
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
    val requestId: String?,
    val attemptIndex: Int,
    val mediationInfo: InHouseInfo?
) : (AdRequestInfo) -> Unit {

    override fun invoke(requestInfo: AdRequestInfo) {
        // originalRequest and requestType come from the same requestInfo that is also passed
        // whole. The SSP list is rebuilt from adProvider on every run.
        RewardedInterstitialLoader.loadWithSsp(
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
            requestInfo.originalRequest,
            requestInfo.requestType,
            requestInfo,
            adProvider.c() as List<SSP>,
            true
        )
    }
}
