package tech.jalvalor.customadapter

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.annotation.Keep
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.formats.NativeAd
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdCallback
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.google.android.gms.ads.mediation.VersionInfo
import com.google.android.gms.ads.rewarded.RewardItem
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * The ad SDK's adapter for Google's mediation: the Google Mobile Ads SDK creates it by class name
 * for a custom event whose parameter is the SDK's ad unit id, and it serves each format through the
 * SDK (banner: CrackleAdView; interstitial and rewarded: the Crackle full-screen ads; native:
 * CrackleAdLoader, its ads kept for Extensions.setCrackleNativeAd). Errors are reported, not thrown.
 */
@Keep
class CrackleMediationAdapter : Adapter() {
    override fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        mediationConfigurations: MutableList<MediationConfiguration>
    ) = guarded {
        CrackleSdk.initialize(context) { initializationCompleteCallback.onInitializationSucceeded() }
    }

    override fun getVersionInfo() = VersionInfo(1, 2, 400)

    override fun getSDKVersionInfo() = VersionInfo(1, 2, 4)

    override fun loadBannerAd(
        configuration: MediationBannerAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
    ) = guarded {
        val adView = CrackleAdView(configuration.context)
        var adCallback: MediationBannerAdCallback? = null
        // The SDK view maps the standard sizes (320x50, 300x250 …) to its own formats.
        adView.setAdSizes(AdSize.CUSTOM(configuration.adSize.width, configuration.adSize.height))
        adView.setListener(object : CrackleAdViewAdListener {
            // The SDK's banner reports no impression of its own: Google shows the view it is handed.
            override fun onAdLoaded(price: Double) {
                if (adCallback == null) adCallback = callback.onSuccess(MediationBannerAd { adView }).apply { reportAdImpression() }
            }

            override fun onAdFailedToLoad(adsError: AdsError) = callback.onFailure(noFill(adsError))
            override fun onAdClicked() { adCallback?.reportAdClicked() }
        })
        adView.setAdUnit(adUnitId(configuration))
        adView.loadAd()
    }

    override fun loadInterstitialAd(
        configuration: MediationInterstitialAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    ) = guarded {
        val ad = CrackleInterstitialAd(configuration.context, adUnitId(configuration))
        val events = FullScreenEvents(callback, MediationInterstitialAdCallback::onAdFailedToShow)
        events.mediationAd = MediationInterstitialAd { show(it, events, ad::showAd) }
        ad.setListener(events)
        ad.loadAd()
    }

    override fun loadRewardedAd(
        configuration: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) = guarded {
        val ad = CrackleRewardedAd(configuration.context, adUnitId(configuration))
        val events = FullScreenEvents(callback, MediationRewardedAdCallback::onAdFailedToShow)
        events.mediationAd = MediationRewardedAd { show(it, events, ad::showAd) }
        ad.setListener(events)
        ad.setRewardedListener { reward ->
            events.adCallback?.onUserEarnedReward(object : RewardItem {
                override fun getAmount() = reward.amount
                override fun getType() = reward.type
            })
        }
        ad.loadAd()
    }

    override fun loadNativeAd(
        configuration: MediationNativeAdConfiguration,
        callback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>
    ) = guarded {
        var adCallback: MediationNativeAdCallback? = null
        lateinit var loader: CrackleAdLoader
        loader = CrackleAdLoader.Builder(configuration.context, adUnitId(configuration))
            .forNativeAd { ad ->
                // Kept until the app renders it with setCrackleNativeAd (CrackleGamNativeAdView).
                MediationManager.addGamNativeAd(loader, ad)
                adCallback = callback.onSuccess(mapper(ad))
            }
            .withCrackleListener(object : CrackleAdViewAdListener {
                // The load is answered from forNativeAd, which gets the ad.
                override fun onAdLoaded(price: Double) {}
                override fun onAdFailedToLoad(adsError: AdsError) = callback.onFailure(noFill(adsError))
                override fun onAdClicked() { adCallback?.reportAdClicked() }
            })
            .build()
        loader.loadAd()
    }

    /** Passes a full-screen ad's SDK events on to Google's callbacks; the load is answered once. */
    private class FullScreenEvents<A, C : MediationAdCallback>(
        private val loadCallback: MediationAdLoadCallback<A, C>,
        private val showFailed: C.(AdError) -> Unit
    ) : CrackleAdListener {
        var mediationAd: A? = null
        var adCallback: C? = null

        override fun onAdLoaded(price: Double) {
            if (adCallback == null) adCallback = loadCallback.onSuccess(mediationAd!!)
        }

        override fun onAdFailedToLoad(adsError: AdsError) = loadCallback.onFailure(noFill(adsError))

        // The SDK's ads report no impression of their own: the display is the impression.
        override fun onAdDisplayed() {
            adCallback?.run { onAdOpened(); reportAdImpression() }
        }

        override fun onAdFailedToShow(adsError: AdsError) {
            adCallback?.showFailed(AdError(ERROR_CODE_SHOW, adsError.message, DOMAIN))
        }

        override fun onAdClicked() { adCallback?.reportAdClicked() }
        override fun onAdDismissed() { adCallback?.onAdClosed() }
    }

    private companion object {
        /** The SDK's name for this adapter in its reports and mediation state. */
        const val SSP_NAME = "3"
        const val DOMAIN = "tech.jalvalor.customadapter"
        /** Google's codes for no fill and for a mediated ad that failed to show. */
        const val ERROR_CODE_NO_FILL = 3
        const val ERROR_CODE_SHOW = 4

        /** The custom event's parameter is the SDK's ad unit id. */
        fun adUnitId(configuration: MediationAdConfiguration) =
            configuration.serverParameters.getString("parameter").orEmpty()

        fun noFill(adsError: AdsError) = AdError(ERROR_CODE_NO_FILL, adsError.message, DOMAIN)

        fun show(context: Context, events: CrackleAdListener, showAd: (Activity) -> Unit) {
            if (context is Activity) showAd(context) else events.onAdFailedToShow(AdErrors.internalError)
        }

        fun mapper(ad: CrackleNativeAd) = UnifiedNativeAdMapper().apply {
            headline = ad.headline
            body = ad.body
            callToAction = ad.callToAction
            advertiser = ad.advertiser
            store = ad.store
            starRating = ad.starRating
            if (ad.iconDrawable != null || ad.iconUri != null) {
                icon = object : NativeAd.Image() {
                    override fun getDrawable(): Drawable? = ad.iconDrawable
                    override fun getUri(): Uri? = ad.iconUri
                    override fun getScale() = 1.0
                }
            }
            ad.media?.let { setMediaView(it) }
            ad.optionsView?.let { setAdChoicesContent(it) }
        }

        fun guarded(block: () -> Unit) {
            try {
                // Marks the SDK as mediated, so a refreshed banner is not reported loaded again.
                MediationManager.pendingSspName = SSP_NAME
                block()
            } catch (th: Throwable) {
                MediationManager.reportSspException(th.stackTraceToString(), "adapter=s3&av=1.2.4.0")
            }
        }
    }
}
