/*
 * Loads a Google Mobile Ads native ad for the mediation layer and adapts it to the mediation
 * callback contract. loadAd first checks the placement id, then builds an AdLoader. The loader's
 * native-ad handler wraps the loaded ad in NativeAdMapper, passes it to adLoadCallback.onSuccess
 * and keeps the MediationNativeAdCallback that onSuccess returns. The ad listener forwards clicks
 * and impressions to that stored callback and load failures to adLoadCallback.
 */
package ads.mediation

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.google.android.gms.ads.nativead.NativeAdOptions

class AdmobNativeAd(
    private val adConfiguration: MediationNativeAdConfiguration,
    private val adLoadCallback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>,
): UnifiedNativeAdMapper() {

    private val context: Context
        get() = adConfiguration.context
    /**
     * A getter that is evaluated again on every read, so loadAd reads the id once for the
     * emptiness check and again for the AdLoader builder.
     */
    private val placementId: String
        get() = AdMobUtils.getPlacementId(adConfiguration)
    /**
     * Stays null until the native-ad handler stores the value returned by
     * adLoadCallback.onSuccess.
     */
    private var nativeCallback: MediationNativeAdCallback? = null

    fun loadAd() {
        // An empty id fails at once with code 101, and no request is sent.
        if (TextUtils.isEmpty(placementId)) {
            val error =
                AdMobUtils.createAdError(
                    101,
                    "Failed to load interstitial ad from Admob. Missing or invalid Placement ID."
                )
            Log.e("AdmobMediationAdapter", error.toString())
            adLoadCallback.onFailure(error)
            return
        }

        val adLoader = AdLoader.Builder(context, placementId)
            .forNativeAd { ad ->
                Log.d("AdmobMediationAdapter", "Ad was loaded.")
                // The mapper gets the configuration's context together with the loaded ad.
                val nativeAdMapper = NativeAdMapper(ad, context)
                nativeCallback = adLoadCallback.onSuccess(nativeAdMapper)
            }
            .withAdListener(object : AdListener() {
                override fun onAdClicked() {
                    // Log the click event or other custom behavior.
                    Log.d("AdmobMediationAdapter", "Ad was clicked")
                    // With the safe call, a click that arrives before onSuccess has returned a
                    // callback is logged but not reported.
                    nativeCallback?.reportAdClicked()
                }

                override fun onAdImpression() {
                    // Called when an impression is recorded for an ad.
                    Log.d("AdmobMediationAdapter", "Ad recorded an impression.")
                    nativeCallback?.reportAdImpression()
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d("AdmobMediationAdapter", adError.toString())
                    adLoadCallback.onFailure(adError)
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()

        // Load a default NativeAd.
        adLoader.loadAd(AdRequest.Builder().build())
    }
}
