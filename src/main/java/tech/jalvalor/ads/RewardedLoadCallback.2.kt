package tech.jalvalor.ads

import helpers.MicrosConverter
import helpers.ResponseLogger
import android.content.Context
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import callbacks.PaidEventCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Load callback for one rewarded request among several that share remainingRequests and loaded.
 * The first success notifies, and only the last failure can report.
 */
internal class RewardedLoadCallback(
    private val remainingRequests: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val price: Double,
    private val adapter: ZZS18,
    private val priority: Int,
    private val placementId: String,
    private val paidEventCallback: PaidEventCallback,
) : RewardedAdLoadCallback() {
    override fun onAdLoaded(ad: RewardedAd) {
        MediationManager.logResponseInfo(context, ad.responseInfo.toString())
        val gamAd =
            CrackleAd(
                price,
                0,
                0,
            )
        // The ad is stored before the listener is notified, so it is in MediationManager when
        // onAdLoaded runs. Priority 0 or lower becomes 230.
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

        ad.setOnPaidEventListener { adValue ->
            reportRevenue(paidEventCallback, adValue)
        }

        // compareAndSet lets exactly one loaded request notify. Any later success is still stored
        // but produces no second onAdLoaded.
        if (loaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        val responseInfo = adError.responseInfo
        if (responseInfo != null) {
            ResponseLogger.log(responseInfo, "toString(...)", MediationManager, context)
        }
        // Success never decrements this counter. The failure that reaches zero reports, and only
        // if nothing loaded. With three requests, only the third failure can report.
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
            // For example, 1200000 stands for 1.2.
            MicrosConverter.convert(
                adValue.valueMicros,
                1000000,
                paidEventCallback,
            )
        }
    }
}
