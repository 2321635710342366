/*
 * Wraps a Google Mobile Ads rewarded ad as a MediationRewardedAd. loadAd checks the placement id
 * and calls RewardedAd.load. On success it keeps the ad and stores the callback returned by
 * adLoadCallback.onSuccess(this). showAd needs a prior successful load: it attaches a
 * FullScreenContentCallback that forwards open, impression, click, close and show-failure events
 * to that callback, then shows the ad in an Activity, and the reward goes through
 * notifyUserEarnedReward. Dismissal and show failure clear the stored ad, so a later showAd
 * reports a failure instead of showing the same ad again.
 */
package ads.mediation

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class AdmobRewardedAd(
    private val adConfiguration: MediationRewardedAdConfiguration,
    private val adLoadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>,
) : MediationRewardedAd {
    /**
     * Set only when a load succeeds. It is cleared on load failure, dismissal or show failure, and
     * showAd shows the ad only while it is non-null.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * Returned by adLoadCallback.onSuccess. It is null before a successful load, so any event that
     * arrives earlier is only logged.
     */
    private var callback: MediationRewardedAdCallback? = null

    private val context: Context
        get() = adConfiguration.context
    private val placementId: String
        get() = AdMobUtils.getPlacementId(adConfiguration)

    fun loadAd() {
        if (TextUtils.isEmpty(placementId)) {
            val error = AdMobUtils.createAdError(
                101,
                "Failed to load interstitial ad from Admob. Missing or invalid Placement ID."
            )
            Log.e("AdmobMediationAdapter", error.toString())
            adLoadCallback.onFailure(error)
            return
        }

        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(
            context,
            placementId,
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    Log.d("AdmobMediationAdapter", "Ad was loaded.")
                    // The qualified this is needed because the parameter has the same name as the
                    // field.
                    this@AdmobRewardedAd.rewardedAd = rewardedAd
                    callback = adLoadCallback.onSuccess(this@AdmobRewardedAd)
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d("AdmobMediationAdapter", adError.toString())
                    // No parameter here has this name, so the assignment clears the outer field.
                    rewardedAd = null
                    adLoadCallback.onFailure(adError)
                }
            })
    }

    override fun showAd(context: Context) {
        // When no ad is loaded, the safe call skips attaching the callback, and the else branch
        // below reports the failure.
        rewardedAd?.fullScreenContentCallback =
            object : FullScreenContentCallback() {
                /** Called when ad is dismissed. */
                override fun onAdDismissedFullScreenContent() {
                    Log.d("AdmobMediationAdapter", "Ad dismissed fullscreen content.")
                    // The field is cleared before onAdClosed, so a second showAd goes to the
                    // not-ready branch.
                    rewardedAd = null
                    callback?.onAdClosed()
                }

                /** Called when ad fails to show. */
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // Called when ad fails to show.
                    Log.e("AdmobMediationAdapter", "Ad failed to show fullscreen content.")
                    rewardedAd = null
                    callback?.onAdFailedToShow(adError)
                }

                /** Called when an impression is recorded for an ad. */
                override fun onAdImpression() {
                    // Called when an impression is recorded for an ad.
                    Log.d("AdmobMediationAdapter", "Ad recorded an impression.")
                    callback?.reportAdImpression()
                }

                /** Called when ad is shown. */
                override fun onAdShowedFullScreenContent() {
                    // Called when ad is shown.
                    Log.d("AdmobMediationAdapter", "Ad showed fullscreen content.")
                    callback?.onAdOpened()
                }

                /** Called when ad is clicked. */
                override fun onAdClicked() {
                    // Called when ad is clicked.
                    Log.d("AdmobMediationAdapter", "Ad was clicked.")
                    callback?.reportAdClicked()
                }
            }
        // Only an Activity can host the full-screen ad. With any other context, or with no loaded
        // ad, this logs and reports a show failure to the mediation callback.
        if (rewardedAd != null && context is Activity) {
            // The reward listener is a function reference, so rewards reach the mediation callback
            // through notifyUserEarnedReward.
            rewardedAd?.show(context as Activity, ::notifyUserEarnedReward)
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.")
            callback?.onAdFailedToShow(AdMobUtils.createAdError(2, "The rewarded ad wasn't ready yet."))
        }
    }

    private fun notifyUserEarnedReward(reward: RewardItem) {
        Log.d("AdmobMediationAdapter", "User earned reward.")
        callback?.onUserEarnedReward(reward)
    }
}
