package tech.jalvalor.ads

import android.content.Context
import helpers.MicrosConverter
import helpers.ResponseLogger
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import callbacks.PaidEventCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Load callback for one app-open request among several that share remainingRequests and loaded.
 * The first success notifies the listener, and only the last failure can report.
 */
internal class AppOpenLoadCallback(
    private val context: Context,
    private val price: Double,
    private val adapter: ZZS18,
    private val priority: Int,
    private val placementId: String,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val paidEventCallback: PaidEventCallback,
    private val remainingRequests: AtomicInteger,
) : AppOpenAd.AppOpenAdLoadCallback() {
    override fun onAdLoaded(ad: AppOpenAd) {
        MediationManager.logResponseInfo(context, ad.responseInfo.toString())
        val gamAd =
            CrackleAd(
                price,
                0,
                0,
            )
        // The ad is stored in MediationManager before the listener hears of it, so it is already
        // there when onAdLoaded runs. A priority of 0 or below becomes 230.
        MediationManager.addLoadedAd(
            context = context.applicationContext,
            network = adapter.name,
            adFormat = AdFormat.AO,
            ad = ad,
            priority = if (priority <= 0) 230 else priority,
            placementId = placementId,
            adData = gamAd,
            bid = "",
        )

        ad.setOnPaidEventListener { adValue ->
            reportRevenue(paidEventCallback, adValue)
        }

        // compareAndSet lets only the first loaded request notify. Later successes are still
        // stored but stay silent.
        if (loaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        val responseInfo = adError.responseInfo
        if (responseInfo != null) {
            ResponseLogger.log(responseInfo, "toString(...)", MediationManager, context)
        }
        // Success never decrements this counter. The failure that brings it to zero reports, and
        // only if nothing loaded. With three requests, the third failure is the only one that can
        // report.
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
            // For example, 2500000 stands for 2.5.
            MicrosConverter.convert(
                adValue.valueMicros,
                1000000,
                paidEventCallback,
            )
        }
    }
}
