/*
 * Starts a rewarded interstitial load as a no-argument callback, handing loadFromSspMap the
 * captured context, unit, both listeners, price and attempt plus a new request id.
 */
package app.ads

import ad.cache.AdRequestTracker
import android.content.Context
import callbacks.ImpressionCallback
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

class RewardedInterstitialInvoker(
    private val context: Context,
    private val config: AdUnitInfo,
    private val listener: CrackleAdListener?,
    private val userRewardListener: CrackleUserRewardListener?,
    private val price: Double,
    private val onLoaded: ImpressionCallback?,
    private val attempt: Int
) : ImpressionCallback {
    override fun invoke() {
        // A null onLoaded is replaced by an empty lambda, so the loader always gets a callback;
        // the remaining arguments are the same each run: false, two zeros, a new AdRequestInfo,
        // false and AdErrors.internalError.
        CrackleRewardedInterstitialAd.adLoader.loadFromSspMap(
            context, config, AdRequestTracker.newRequestId(),
            listener, userRewardListener, price, false, onLoaded ?: {}, 0, 0,
            AdRequestInfo(), false, AdErrors.internalError, attempt
        )
    }
}
