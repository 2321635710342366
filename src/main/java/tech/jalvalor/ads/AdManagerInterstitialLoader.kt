/*
 * Handles the result of one Ad Manager interstitial request that runs alongside others sharing the
 * same remainingRequests counter and loaded flag. On success the ad is logged, stored with
 * MediationManager under the adapter's name and wired for revenue reporting, and the listener is
 * told only if no sibling request has loaded first. On failure the counter drops, and only the
 * request that brings it to zero can report an error, and only while loaded is still false.
 */
package tech.jalvalor.ads

import helpers.MicrosConverter
import helpers.ResponseLogger
import android.content.Context
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import callbacks.PaidEventCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal class AdManagerInterstitialLoader(
    private val remainingRequests: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val price: Double,
    private val adapter: ZZS18,
    private val priority: Int,
    private val placementId: String,
    private val paidEventCallback: PaidEventCallback,
) : AdManagerInterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: AdManagerInterstitialAd) {
        MediationManager.logResponseInfo(context, ad.responseInfo.toString())
        val gamAd =
            CrackleAd(
                price,
                0,
                0,
            )
        MediationManager.addLoadedAd(
            context = context.applicationContext,
            network = adapter.name,
            adFormat = AdFormat.R,
            ad = ad,
            priority = if (priority < 1) 230 else priority,
            placementId = placementId,
            adData = gamAd,
            bid = "",
        )

        // Paid events arrive after loading, so the revenue hook is attached to the ad object that
        // was just stored.
        ad.setOnPaidEventListener { adValue ->
            reportRevenue(paidEventCallback, adValue)
        }

        // compareAndSet lets only the first successful loader flip the shared flag, so two
        // parallel successes produce a single onAdLoaded call.
        if (loaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        val responseInfo = adError.responseInfo
        if (responseInfo != null) {
            ResponseLogger.log(responseInfo, "toString(...)", MediationManager, context)
        }
        // With three requests the counter falls from 3 to 0; earlier failures are swallowed, and
        // only the call that reaches 0 may notify.
        if (remainingRequests.decrementAndGet() == 0) {
            if (!loaded.get()) {
                listener.onAdFailedToLoad(
                    AdsError(
                        code = adError.code,
                        message = adError.message,
                    ),
                )
            }
        }
    }

    companion object {
        fun reportRevenue(
            paidEventCallback: PaidEventCallback,
            adValue: AdValue,
        ) {
            // valueMicros counts millionths of a currency unit, so 1000000 travels with it;
            // 2500000 micros stands for 2.5 units.
            MicrosConverter.convert(
                adValue.valueMicros,
                1000000,
                paidEventCallback,
            )
        }
    }
}
