package app.ads

import ad.cache.AdRequestTracker
import android.content.Context
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

//<editor-fold desc="Rewarded Ad Load">
class RewardedAdLoadAction(
    private val context: Context,
    private val adData: AdUnitInfo,
    private val adListener: CrackleAdListener?,
    private val userRewardListener: CrackleUserRewardListener?,
    private val price: Double,
    private val onLoad: () -> Unit,
    private val retryLimit: Int
)  : () -> Unit {
    /**
     * Each call builds a new adId from the current millisecond, so two calls in the same
     * millisecond share an id. The request starts with no attempts, a default AdRequestInfo, no bid
     * and no notify on load.
     */
    override fun invoke() {
        CrackleRewardedAd.adLoader.loadSspSequence(
            context = context,
            adUnitInfo = adData,
            adRequestId = AdRequestTracker.newRequestId(),
            listener = adListener,
            rewardListener = userRewardListener,
            bidPrice = price,
            notifyOnLoad = false,
            onAdLoadCompleted = onLoad,
            attempt = 0,
            maxAttempts = 0,
            adRequestInfo = AdRequestInfo(),
            bidOnly = false,
            adsError = AdErrors.internalError,
            sspLimit = retryLimit
        )
    }
}
//</editor-fold>
