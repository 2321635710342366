/*
 * Resumes a rewarded interstitial load once an AdRequestInfo arrives. Everything else is fixed
 * when the handler is built, and invoking it calls
 * CrackleRewardedInterstitialAd.adLoader.loadFromSspMap with that requestInfo.
 */
package app.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

class RewardedInterstitialShowHandler(
    val context: Context,
    val adConfig: AdUnitInfo,
    val adUnitId: String,
    val listener: CrackleAdListener?,
    val rewardListener: CrackleUserRewardListener?,
    val price: Double,
    val isTest: Boolean,
    val onComplete: () -> Unit,
    val requestCount: Int,
    val sspIndex: Int,
    val error: AdsError,
    val attemptIndex: Int
) : (AdRequestInfo) -> Unit {

    override fun invoke(requestInfo: AdRequestInfo) {
        // requestCount, sspIndex, error and attemptIndex carry over unchanged from when the
        // handler was built. Only requestInfo differs between calls, and the boolean after it is
        // always true.
        CrackleRewardedInterstitialAd.adLoader.loadFromSspMap(
            context,
            adConfig,
            adUnitId,
            listener,
            rewardListener,
            price,
            isTest,
            onComplete,
            requestCount,
            sspIndex,
            requestInfo,
            true,
            error,
            attemptIndex
        )
    }
}
