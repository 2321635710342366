package app.ads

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
    private val adListener: CrackleAdListener,
    private val userRewardListener: CrackleUserRewardListener,
    private val price: Double,
    private val onLoad: () -> Unit,
    private val retryLimit: Int
)  : () -> Unit {
    /**
     * Each call builds a new adId from the current millisecond, so two calls in the same
     * millisecond share an id. The request uses size 0x0, a default AdRequestInfo, no auto refresh
     * and no notify on load.
     */
    override fun invoke() {
        CrackleRewardedAd.loadSspSequence(
            context,
            adData = adData,
            adId = System.currentTimeMillis().toString(),
            adListener = adListener,
            userRewardListener = userRewardListener,
            price = price,
            notifyOnLoad = false,
            onLoad = onLoad,
            width = 0,
            height = 0,
            adConfig = AdRequestInfo(),
            autoRefresh = false,
            error = AdErrors.internalError,
            retryLimit = retryLimit
        )
    }
}
//</editor-fold>
