package tech.jalvalor.s5

import android.content.Context

import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.NativeListener

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

class ZZS5 : BaseAdapter() {

    companion object {
        /**
         * Shared by every ZZS5 instance. The listeners below reset it to false whenever an
         * app-open load fails or its waited ad is dropped.
         */
        private var isAppOpenAdCalled = AtomicBoolean(false)
        /**
         * Shared by every ZZS5 instance. It is reset to false on rewarded load failure and in the
         * cleanup step of the ready wait.
         */
        private var isRewardedAdCalled = AtomicBoolean(false)
    }

    /**
     * Passes a rewarded load result to the caller's listener and registers the bid handler with
     * MediationManager.
     */
    class RewardedLoadListener(
        private val bidRewardVideoHandler: MBBidRewardVideoHandler,
        private val crackleAdListener: CrackleAdListener,
        private val price: Double,
        private val context: Context,
        private val adapter: ZZS5,
        private val timeout: Int,
        private val unitId: String,
        private val callback: (Double) -> Unit
    ) : CrackleAdListener {

        override fun onAdClicked() { }

        override fun onAdDismissed() { }

        override fun onAdDisplayed() { }

        override fun onAdFailedToLoad(adsError: AdsError) {
            // The shared flag is reset before the caller is told, so the caller's failure handling
            // can start a new rewarded load.
            isRewardedAdCalled.set(false)
            bidRewardVideoHandler.clearVideoCache()
            crackleAdListener.onAdFailedToLoad(adsError)
        }

        override fun onAdFailedToShow(adsError: AdsError) { }

        /**
         * adPrice is ignored. The price given at construction is used for the CrackleAd and for
         * both callbacks.
         */
        override fun onAdLoaded(adPrice: Double) {
            val ad = CrackleAd(price, 0, 0)

            // While the bid is not yet ready, registration is deferred until isBidReady turns
            // true. Otherwise the handler is added at once.
            if (MediationManager.isSdkEnabled() &&
                !bidRewardVideoHandler.isBidReady) {
                // A timeout of zero or below falls back to 55.
                val removeTimeout = if (timeout > 0) timeout else 55
                val query = "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.0"

                // Wait until the handler reports the bid as ready before registering the ad
                MediationManager.waitUntilAdReady(
                    query, removeTimeout,
                    { bidRewardVideoHandler.isBidReady },
                    { remainingTimeout: Int ->
                        callback.invoke(price / 1000.0)
                        // In this branch the price callback runs before registration. The stored
                        // lifetime is what remains of removeTimeout, not the full value.
                        MediationManager.addLoadedAd(
                            context.applicationContext, adapter.name,
                            AdFormat.Rewarded, bidRewardVideoHandler, remainingTimeout,
                            unitId, ad, ""
                        )
                    },
                    {
                        crackleAdListener.onAdFailedToLoad(adapter.internalErrorMsg)
                    },
                    {
                        crackleAdListener.onAdLoaded(price)
                    }, {
                        // This drops the cached video and frees the shared flag, so the next
                        // rewarded load is not blocked.
                        isRewardedAdCalled.set(false)
                        bidRewardVideoHandler.clearVideoCache()
                    })
            } else {
                MediationManager.addLoadedAd(
                    context.applicationContext, adapter.name,
                    AdFormat.Rewarded, bidRewardVideoHandler,
                    if (timeout > 0) timeout else 55,
                    unitId, ad, "")

                // Here the callback gets the price divided by 1000, so 2.5 becomes 0.0025. The
                // listener still gets the undivided price.
                callback.invoke(price / 1000.0)
                crackleAdListener.onAdLoaded(price)
            }
        }

    }

    class SplashLoadListener2(
        private val delayPaidEvent: Double,
        private val splashHandler: MBSplashHandler,
        private val unitId: String,
        private val context: Context,
        private val adapter: ZZS5,
        private val timeout: Int,
        private val placementID: String,
        private val callback: (Double) -> Unit,
        private val crackleAdListener: CrackleAdListener
    ) : MBSplashLoadListener {

        override fun onLoadFailed(
            ids: MBridgeIds, message: String?, code: Int
        ) {
            // The flag is freed and the handler destroyed before the listener hears of the
            // failure.
            isAppOpenAdCalled.set(false)
            splashHandler.onDestroy()
            crackleAdListener.onAdFailedToLoad(AdsError(code, message.orEmpty()))
        }

        override fun isSupportZoomOut(ids: MBridgeIds, isSupport: Boolean) { }

        override fun onLoadSuccessed(placementInfo: MBridgeIds, reqType: Int) {
            val ad = CrackleAd(delayPaidEvent, 0, 0)

            if (MediationManager.isSdkEnabled() && !splashHandler.isReady(unitId)) {
                val removeTimeout = if (timeout > 0) timeout else 55
                val query = "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.0"

                MediationManager.waitUntilAdReady(
                    query, removeTimeout,
                    { splashHandler.isReady(unitId) },
                    { remainingTimeout: Int ->
                        callback.invoke(delayPaidEvent / 1000.0)
                        MediationManager.addLoadedAd(
                            context.applicationContext, adapter.name,
                            AdFormat.InterstitialFormat, listOf(splashHandler, unitId), remainingTimeout,
                            placementID, ad, ""
                        )
                    },
                    {
                        crackleAdListener.onAdFailedToLoad(adapter.internalErrorMsg)
                    },
                    {
                        crackleAdListener.onAdLoaded(delayPaidEvent)
                    }, {
                        // This frees the shared app-open flag and destroys the splash handler.
                        isAppOpenAdCalled.set(false)
                        splashHandler.onDestroy()
                    })
            } else {
                MediationManager.addLoadedAd(
                    context.applicationContext, adapter.name,
                    AdFormat.InterstitialFormat, listOf(splashHandler, unitId),
                    if (timeout > 0) timeout else 55,
                    placementID, ad, ""
                )

                callback.invoke(delayPaidEvent / 1000.0)
                crackleAdListener.onAdLoaded(delayPaidEvent)
            }
        }

    }

    class NativeBidListener(
        private val crackleAdViewAdListener: CrackleAdViewAdListener,
        private val bidNativeHandler: MBBidNativeHandler,
        private val adId: Ref.ObjectRef<String>,
        private val delayPaidEvent: Double, private val context: Context,
        private val adapter: ZZS5, private val adFormat: AdFormat,
        private val timeout: Int, private val panelId: String,
        private val callback: (Double) -> Unit, private val onImpression: () -> Unit
    ) : NativeListener.NativeAdListener {

        override fun onAdLoaded(list: MutableList<Campaign>?, template: Int) {
            // A null or empty list counts as a failure: the bid is released, and the raw list and
            // template are reported.
            if (list != null && !list.isEmpty()) {
                // Make the ad id unique for this load
                adId.element = adId.element + "_" + System.currentTimeMillis()
                val ad = CrackleAd(delayPaidEvent, 0, 0)
                MediationManager.addLoadedAd(
                    context.applicationContext, adapter.name,
                    adFormat, adapter.convertToCrackleNativeAd(list[0], bidNativeHandler, context),
                    if (timeout <= 0) 55 else timeout,
                    panelId, ad, adId.element
                )

                callback.invoke(delayPaidEvent / 1000.0)
                crackleAdViewAdListener.onAdLoaded(delayPaidEvent)
                return
            }

            bidNativeHandler.bidRelease()
            crackleAdViewAdListener.onAdFailedToLoad(adapter.internalErrorMsg)
            MediationManager.reportError(
                "native?p0=$list&p1=$template",
                "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.0"
            )
        }

        override fun onAdLoadError(error: String?) {
            bidNativeHandler.bidRelease()
            crackleAdViewAdListener.onAdFailedToLoad(AdsError(0, error.orEmpty()))
        }

        override fun onAdClick(campaign: Campaign?) {
            crackleAdViewAdListener.onAdClicked()
        }

        override fun onAdFramesLoaded(frames: MutableList<Frame>?) { }

        override fun onLoggingImpression(loggingId: Int) {
            // This tracks the suffixed id set in onAdLoaded. It would carry the bare id if no
            // successful load had run first.
            MediationManager.trackImpression(adId.element)
            onImpression.invoke()
        }

    }

    class SplashLoadListener(
        private val adapter: ZZS5, private val splashHandler: MBSplashHandler,
        private val unitId: String, private val timeout: Int, private val delayPaidEvent: Double,
        private val panelId: String, private val context: Context, private val callback: (Double) -> Unit,
        private val crackleAdListener: CrackleAdListener
    ): MBSplashLoadListener {

        override fun isSupportZoomOut(unitId: MBridgeIds?, isZooming: Boolean) { }

        override fun onLoadFailed(placementInfo: MBridgeIds?, msg: String?, requestType: Int) {
            // The flag is freed and the handler destroyed before the listener hears of the
            // failure.
            isAppOpenAdCalled.set(false)
            splashHandler.onDestroy()
            crackleAdListener.onAdFailedToLoad(AdsError(requestType, msg.orEmpty()))
        }

        override fun onLoadSuccessed(ids: MBridgeIds?, reqType: Int) {
            val ad = CrackleAd(delayPaidEvent, 0, 0)

            if (MediationManager.isSdkEnabled() &&
                !splashHandler.isReady(unitId)) {
                val removeTimeout = if (timeout > 0) timeout else 55
                val query = "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.0"

                MediationManager.waitUntilAdReady(
                    query, removeTimeout,
                    { splashHandler.isReady(unitId) },
                    { remainingTimeout: Int ->
                        callback.invoke(delayPaidEvent / 1000.0)
                        MediationManager.addLoadedAd(
                            context.applicationContext, adapter.name,
                            AdFormat.Rewarded, listOf(splashHandler, unitId),
                            remainingTimeout, panelId, ad, ""
                        )
                    },
                    {
                        crackleAdListener.onAdFailedToLoad(adapter.internalErrorMsg)
                    },
                    {
                        crackleAdListener.onAdLoaded(delayPaidEvent)
                    }, {
                        // This frees the shared app-open flag and destroys the splash handler.
                        isAppOpenAdCalled.set(false)
                        splashHandler.onDestroy()
                    })
            } else {
                MediationManager.addLoadedAd(
                    context.applicationContext, adapter.name,
                    AdFormat.Rewarded, listOf(splashHandler, unitId),
                    if (timeout > 0) timeout else 55, panelId, ad, ""
                )

                callback.invoke(delayPaidEvent / 1000.0)
                crackleAdListener.onAdLoaded(delayPaidEvent)
            }
        }

    }

}
