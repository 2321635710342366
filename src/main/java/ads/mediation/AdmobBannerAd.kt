package ads.mediation

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration

/**
 * The class is its own AdListener, so AdView events land in the overrides below.
 */
class AdmobBannerAd(
    private val adConfiguration: MediationBannerAdConfiguration,
    private val adLoadCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
) : AdListener(), MediationBannerAd{

    // A listener for banner ad callbacks. The banner ad should forward its events to Google Mobile
    // Ads SDK through this interface.
    private var callback: MediationBannerAdCallback? = null

    // The internal Admob banner ad view.
    private val adView: AdView

    /**
     * The AdView is built once, using the placement ID as its ad unit ID and the requested size;
     * every load reuses it.
     */
    init {
        adView = AdView(getContext())
        adView.adUnitId = getPlacementId()
        adView.setAdSize(adConfiguration.adSize)
        adView.adListener = this
    }

    /**
     * Returns the context of the ad configuration.
     */
    fun getContext(): Context = adConfiguration.context

    /**
     * Returns the Admob PlacementID. This is the identifier for the requested ad type in the Admob SDK.
     */
    fun getPlacementId(): String = AdMobUtils.getPlacementId(adConfiguration)

    /**
     * Starts loading a banner ad. The result is reported to the AdLoadCallback.
     */
    fun loadAd() {
        // An empty placement ID fails at once with code 101, before the AdView is asked to load.
        if (TextUtils.isEmpty(getPlacementId())) {
            val adError = AdMobUtils.createAdError(
                101,
                "Failed to load banner ad from Admob. Missing or invalid Placement ID."
            )
            Log.e("AdmobMediationAdapter", adError.toString())
            adLoadCallback.onFailure(adError)
            return
        }

        val request = AdRequest.Builder().build()
        adView.loadAd(request)
    }

    /**
     * Always the same AdView created in init.
     */
    override fun getView(): View {
        return adView
    }

    /**
     * Called when a click is recorded for an ad.
     */
    override fun onAdClicked() {
        Log.d("AdmobMediationAdapter", "Ad was clicked.")
        callback?.reportAdClicked()
    }


    /**
     * Called when an ad request failed.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        Log.d("AdmobMediationAdapter", adError.toString())
        // Failures go straight to the load callback; the event callback stays null.
        adLoadCallback.onFailure(adError)
    }

    /**
     * Called when an impression is recorded for an ad.
     */
    override fun onAdImpression() {
        Log.d("AdmobMediationAdapter", "Ad recorded an impression.")
        callback?.reportAdImpression()
    }

    /**
     * Called when an ad request loaded an ad.
     */
    override fun onAdLoaded() {
        Log.d("AdmobMediationAdapter", "Ad was loaded.")
        // onSuccess returns the callback used for clicks and impressions; before this, those
        // events are dropped.
        callback = adLoadCallback.onSuccess(this)
    }

}
