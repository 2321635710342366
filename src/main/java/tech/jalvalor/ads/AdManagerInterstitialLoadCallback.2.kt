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

/**
 * Load callback for one interstitial request among several that share remainingRequests and
 * loaded. The first success notifies, and only the last failure can report.
 */
internal class AdManagerInterstitialLoadCallback(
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
        // The ad is stored before the listener is told, so it is already in MediationManager when
        // onAdLoaded runs. Any priority below 1 becomes 230.
        MediationManager.addLoadedAd(
            context = context.applicationContext,
            network = adapter.name,
            adFormat = AdFormat.I,
            ad = ad,
            priority = if (priority < 1) 230 else priority,
            placementId = placementId,
            adData = gamAd,
            bid = "",
        )

        ad.setOnPaidEventListener { adValue ->
            reportRevenue(paidEventCallback, adValue)
        }

        // Only the first request to load flips loaded and notifies. Other successes are stored
        // without a second onAdLoaded.
        if (loaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        val responseInfo = adError.responseInfo
        if (responseInfo != null) {
            ResponseLogger.log(responseInfo, "toString(...)", MediationManager, context)
        }
        // Success does not decrement this counter. The failure reaching zero reports, and only if
        // nothing loaded. With two requests, one success and one failure, nothing is reported.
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
            // valueMicros is in millionths of the currency unit, so 1000000 micros make one unit.
            // For example, 750000 stands for 0.75.
            MicrosConverter.convert(
                adValue.valueMicros,
                1000000,
                paidEventCallback,
            )
        }
    }
}
