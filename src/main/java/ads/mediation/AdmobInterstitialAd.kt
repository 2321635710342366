package ads.mediation

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration

/**
 * Loads an interstitial for the configured placement and forwards its full-screen events to the
 * mediation callback.
 */
class AdmobInterstitialAd(
    private val adConfiguration: MediationInterstitialAdConfiguration,
    private val adLoadCallback:
    MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
) : MediationInterstitialAd{

    // A listener for Interstitial ad callbacks. The mediation adapter should forward Interstitial ad
    // callbacks to Google Mobile Ads SDK through this interface.
    private var callback: MediationInterstitialAdCallback? = null

    private var interstitialAd: InterstitialAd? = null

    /**
     * Returns the context of the ad configuration.
     */
    fun getContext(): Context = adConfiguration.context

    /**
     * Returns the Admob PlacementID. This is the identifier for the requested ad type in the Admob SDK.
     */
    fun getPlacementId(): String = AdMobUtils.getPlacementId(adConfiguration)

    /**
     * Starts loading an Interstitial ad. The result is reported to the AdLoadCallback.
     */
    fun loadAd() {
        // An empty placement ID fails at once with code 101 and makes no request.
        if (TextUtils.isEmpty(getPlacementId())) {
            val adError = AdMobUtils.createAdError(
                101,
                "Failed to load interstitial ad from Admob. Missing or invalid Placement ID."
            )
            Log.e("AdmobMediationAdapter", adError.toString())
            adLoadCallback.onFailure(adError)
            return
        }

        val request = AdRequest.Builder().build()

        InterstitialAd.load(
            getContext(),
            getPlacementId(),
            request,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    Log.d("AdmobMediationAdapter", "Ad was loaded.")
                    interstitialAd = ad
                    // onSuccess returns the callback that later events go through; until then,
                    // events have nowhere to be forwarded.
                    callback = adLoadCallback.onSuccess(this@AdmobInterstitialAd)
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d("AdmobMediationAdapter", adError.toString())
                    interstitialAd = null
                    adLoadCallback.onFailure(adError)
                }
            }
        )
    }

    override fun showAd(context: Context) {
        // The content callback is attached on each showAd call; if no ad is loaded, the safe call
        // skips it.
        interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                Log.d("AdmobMediationAdapter", "Ad was clicked.")
                callback?.reportAdClicked()
            }

            override fun onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                // Set the ad reference to null so you don't show the ad a second time.
                Log.d("AdmobMediationAdapter", "Ad dismissed fullscreen content.")
                // Cleared after dismissal so the same ad is never shown twice; a later showAd only
                // writes a log line.
                interstitialAd = null

                callback?.onAdClosed()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when ad fails to show.
                Log.e("AdmobMediationAdapter", "Ad failed to show fullscreen content.")
                // Also cleared on a failed show, so a new load is needed before showing again.
                interstitialAd = null

                callback?.onAdFailedToShow(adError)
            }

            override fun onAdImpression() {
                // Called when an impression is recorded for an ad.
                Log.d("AdmobMediationAdapter", "Ad recorded an impression.")

                callback?.reportAdImpression()

            }

            override fun onAdShowedFullScreenContent() {
                Log.d("AdmobMediationAdapter", "Ad showed fullscreen content.")

                callback?.onAdOpened()
            }
        }

        // show needs an Activity. With any other context, or no loaded ad, a log line is written
        // and a show failure is reported to the mediation callback.
        if (interstitialAd != null && context is Activity) {
            interstitialAd?.show(context)
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.")
            callback?.onAdFailedToShow(AdMobUtils.createAdError(2, "The interstitial ad wasn't ready yet."))
        }
    }


}
