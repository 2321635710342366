/*
 * Loads a full-screen ad from markup through the RTB SDK, and this object is the load listener for
 * both ad kinds. Once the SDK reports success, the ad is registered with MediationManager. run
 * must come first, because the success callback caches the ad that run stored.
 */
package tech.jalvalor.s13

import android.content.Context
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener

/**
 * Mode "2" full screen: the in-house adm (markup or VAST) loaded by the RTB SDK, a rewarded ad for
 * R and RI, an interstitial otherwise. The loaded ad is cached as [ad, mode], the form
 * ZZS13.showFullScreenAd reads back; the show-time listener replaces this one.
 */
class FullScreenHtmlLoader(
    private val html: String,
    private val ssp: ZZS13,
    private val listener: CrackleAdListener,
    private val size: AdFormat,
    private val context: Context,
    private val priceBid: Double,
    private val response: List<*>,
    private val priceFloor: Int,
    private val keyResponse: String,
    private val bidder: (Double) -> Unit,
) : CrackleRtbRewardedAdListener {
    /**
     * Holds the ad that run created. It stays null until run is called.
     */
    private var ad: Any? = null

    fun run() {
        try {
            // Both rewarded formats get a rewarded ad, and every other format gets an
            // interstitial.
            if (size == AdFormat.R || size == AdFormat.RI) {
                val rewarded = CrackleRtbRewardedAd()
                ad = rewarded
                // The listener is attached before load, so a load result always has a receiver.
                rewarded.setListener(this)
                rewarded.load(context, html)
            } else {
                val interstitial = CrackleRtbInterstitialAd()
                ad = interstitial
                interstitial.setListener(this)
                interstitial.load(context, html)
            }
        } catch (t: Throwable) {
            listener.onAdFailedToLoad(ssp.getInternalErrorMsg())
        }
    }

    override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
        // response[3] is cached next to the ad, so response needs at least four elements. A floor
        // of zero or less is stored as 230, while a floor of 150 stays 150.
        MediationManager.addLoadedAd(
            context.applicationContext,
            ssp.getName(),
            size,
            listOf(ad, response[3]),
            if (priceFloor > 0) priceFloor else 230,
            keyResponse,
            CrackleAd(priceBid, 0, 0),
            ""
        )
        // The bidder gets the price divided by 1000, so 2500.0 gives 2.5. The listener below gets
        // priceBid unchanged.
        bidder.invoke(priceBid / 1000)
        listener.onAdLoaded(priceBid)
    }

    override fun onAdLoadFailed(error: AdError) {
        listener.onAdFailedToLoad(ssp.getInternalErrorMsg())
    }

    override fun onAdDisplayed() {}
    override fun onAdFailedToDisplay(error: String) {}
    override fun onAdImpression() {}
    override fun onAdClicked() {}
    override fun onAdDismissed() {}
    override fun onUserRewarded(reward: CrackleReward) {}
}
