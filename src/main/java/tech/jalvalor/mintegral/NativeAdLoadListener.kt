/*
 * Handles native ad load results from an MBNativeHandler. On success the first campaign is turned
 * into a native ad through ZZS12 and registered with MediationManager under a time-stamped
 * tracking id, and the caller is then given the price. On an error or an empty list the handler is
 * released and a failure is reported. trackingRef carries the tracking id to the later impression
 * callback, which removes the ads stored under it.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS12
import android.content.Context
import app.reward.DelayHelper
import app.reward.ReportSender
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBNativeHandler
import com.mbridge.msdk.out.NativeListener
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

internal class NativeAdLoadListener(
    private val adViewListener: CrackleAdViewAdListener,
    private val handler: MBNativeHandler,
    private val trackingRef: Ref.ObjectRef<String>,
    private val price: Double,
    private val context: Context,
    private val mintegralSsp: ZZS12,
    private val format: AdFormat,
    private val timeout: Int,
    private val adUnitId: String,
    private val paidEventCallback: (Double) -> Unit,
    private val impressionCallback: () -> Unit
) : NativeListener.NativeAdListener {
    override fun onAdClick(campaign: Campaign?) {
        adViewListener.onAdClicked()
    }

    override fun onAdFramesLoaded(frames: MutableList<Frame>?) {}

    override fun onAdLoadError(message: String?) {
        handler.release()
        adViewListener.onAdFailedToLoad(AdsError(0, message ?: ""))
    }

    override fun onAdLoaded(campaigns: MutableList<Campaign>?, count: Int) {
        // A null list and an empty list take the same path, and the report records both the list
        // and the count.
        if (campaigns.isNullOrEmpty()) {
            handler.release()
            adViewListener.onAdFailedToLoad(mintegralSsp.internalErrorMsg)
            return ReportSender.send(
                mintegralSsp,
                StringBuilder("ssp=s5&core=1.2.4&sv="),
                "&av=1.2.4.0",
                MediationManager,
                "native?p0=${campaigns}&p1=${count}"
            )
        }
        // The tracking id gains a millisecond timestamp, so "unit" becomes "unit_<millis>". This
        // changed value is used both as the interactionId below and as the removal key in
        // onLoggingImpression.
        trackingRef.element = "${trackingRef.element}_${System.currentTimeMillis()}"
        val crackleAd = CrackleAd(this.price, 0, 0)
        // Only campaigns[0] is used, even when count is larger. A timeout of 0 or less falls back
        // to an expiry of 55 minutes.
        MediationManager.addLoadedAd(
            context = this.context.applicationContext,
            sspName = this.mintegralSsp.getName(),
            adUnitType = this.format,
            adUnit = this.mintegralSsp.convertToCrackleNativeAd(
                campaign = campaigns[0],
                mbNativeHandler = this.handler,
                context = this.context
            ),
            expirationInMinutes = if (this.timeout > 0) this.timeout else 55,
            sanitizedAdUnit = this.adUnitId,
            crackleAd = crackleAd,
            interactionId = this.trackingRef.element
        )
        // The price, 1000.0 and the paid-event callback are passed to DelayHelper before
        // onAdLoaded is called.
        DelayHelper.delay(this.price, 1000.0, this.paidEventCallback)
        this.adViewListener.onAdLoaded(this.price)
    }

    override fun onLoggingImpression(adSourceType: Int) {
        // This runs after onAdLoaded has stamped trackingRef, so the key matches the interactionId
        // the ad was stored under.
        MediationManager.removeAdsForNetwork(this.trackingRef.element)
        this.impressionCallback()
    }
}
