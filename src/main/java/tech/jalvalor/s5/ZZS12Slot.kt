/*
 * Slot-based loader named "mintegral" that loads a single Mintegral splash or rewarded unit per
 * call, with no add-ons. Each load claims isAppOpenAdCalled or isRewardedAdCalled with
 * compareAndSet, waits for sdkInitializer, checks geo restriction, then builds the handler with a
 * countdown of one and starts loading. Every early exit after the claim releases it again, and the
 * nested callbacks release it on load failure. The callbacks follow the same wait-or-register-now
 * path as the adapter's own, but take an Int delay callback and build their report prefix with
 * AdUrlBuilder.
 */
package tech.jalvalor.s5

import android.content.Context
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import app.reward.AdUrlBuilder
import app.reward.DelayHelper
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class ZZS12 : Ssp() {
    /**
     * This name is also stamped onto the slot listener and its inner listener by setSlotListener.
     */
    override var name: String = "mintegral"

    override fun setSlotListener(slotInfo: SlotObject, slotListener: SlotListener) {
        slotListener.name = name
        // The inner listener is nullable; when it is null, only the outer slot listener gets the
        // name.
        slotListener.listener?.name = name
    }

    override fun loadSplash(
        slotInfo: SlotObject,
        slotListener: SlotListener,
        placementId: String,
        price: Double,
        context: Context,
        onDelayDone: (timeout: Int) -> Unit
    ) {
        // compareAndSet claims the app-open flag; when another splash holds it, the caller gets
        // AN_ADS_ALREADY_DISPLAYED and nothing is built.
        if (isAppOpenAdCalled.compareAndSet(false, true)) {
            sdkInitializer(context, price, placementId) { isInitialized ->
                if (!isInitialized) {
                    slotListener.listener?.onAdFailedToLoad(
                        AdsError(
                            ErrorCodes.FAILED_TO_INITIALIZE_SDK.code,
                            ErrorCodes.FAILED_TO_INITIALIZE_SDK.message
                        )
                    )
                    // Releases the claim so a later splash load can retry after a failed SDK
                    // initialisation.
                    isAppOpenAdCalled.set(false)
                    return@sdkInitializer
                }
            // takeIf returns this only when isGeoRestricted is true, so run releases the claim and
            // exits; otherwise takeIf gives null and loading continues.
            takeIf { isGeoRestricted(price, slotListener.listener) }
                ?.run {
                    isAppOpenAdCalled.set(false)
                    return@sdkInitializer
                }
            val orientation = context.resources.configuration.orientation
            // Handler built from the placement id, the slot id and the current screen orientation.
            val splash = MBSplashHandler(placementId, slotInfo.id, true, orientation)
            // runBlocking makes the calling thread wait until the slot's first timeout value is
            // available; a null timeout source falls back to TIME_OUT.
            val timeout = runBlocking { slotInfo.timeout?.first() ?: TIME_OUT }
            val loaded = AtomicBoolean(false)
            // One pending unit, so the first load failure reaches the listener directly unless
            // something has already loaded.
            val remaining = AtomicInteger(1)
            splash.setSplashLoadListener(
                ZZS12.SplashLoadCallback(
                    price,
                    splash,
                    context,
                    this,
                    timeout,
                    placementId,
                    onDelayDone,
                    loaded,
                    slotListener.listener,
                    remaining
                )
            )
            splash.preLoad()
            }
        } else {
            // The claim was not taken here, so it is left as it is.
            slotListener.listener?.onAdFailedToLoad(
                AdsError(
                    ErrorCodes.AN_ADS_ALREADY_DISPLAYED.code,
                    ErrorCodes.AN_ADS_ALREADY_DISPLAYED.message
                )
            )
        }
    }

    override fun loadRewarded(
        slotInfo: SlotObject,
        slotListener: SlotListener,
        placementId: String,
        price: Double,
        context: Context,
        onDelayDone: (timeout: Int) -> Unit
    ) {
        // Same claim pattern as loadSplash, on the rewarded flag.
        if (isRewardedAdCalled.compareAndSet(false, true)) {
            sdkInitializer(context, price, placementId) { isInitialized ->
                if (!isInitialized) {
                    slotListener.listener?.onAdFailedToLoad(
                        AdsError(
                            ErrorCodes.FAILED_TO_INITIALIZE_SDK.code,
                            ErrorCodes.FAILED_TO_INITIALIZE_SDK.message
                        )
                    )
                    isRewardedAdCalled.set(false)
                    return@sdkInitializer
                }
            takeIf { isGeoRestricted(price, slotListener.listener) }
                ?.run {
                    isRewardedAdCalled.set(false)
                    return@sdkInitializer
                }
            // Rewarded handler built from the context, placement id and slot id; the listener is
            // attached before load() so no callback is missed.
            val rewardHandler = MBRewardVideoHandler(context, placementId, slotInfo.id)
            val timeout = runBlocking { slotInfo.timeout?.first() ?: TIME_OUT }
            val loaded = AtomicBoolean(false)
            val remaining = AtomicInteger(1)
            rewardHandler.setRewardVideoListener(
                ZZS12.RewardLoadCallback(
                    rewardHandler,
                    remaining,
                    loaded,
                    slotListener.listener, price,
                    context,
                    this,
                    timeout,
                    placementId,
                    onDelayDone
                )
            )
            rewardHandler.load()
            }
        } else {
            slotListener.listener?.onAdFailedToLoad(
                AdsError(
                    ErrorCodes.AN_ADS_ALREADY_DISPLAYED.code,
                    ErrorCodes.AN_ADS_ALREADY_DISPLAYED.message
                )
            )
        }
    }

    /**
     * Splash listener for slot loads: a failure releases the app-open claim and destroys the
     * handler, and a success either waits for readiness or registers at once, then reports
     * onAdLoaded once.
     */
    internal class SplashLoadCallback(
        private val price: Double,
        private val splashHandler: MBSplashHandler,
        private val context: Context,
        private val ssp: ZZS12,
        private val timeout: Int,
        private val placementId: String,
        private val onDelayDone: (timeout: Int) -> Unit,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val remaining: AtomicInteger
    ) : MBSplashLoadListener {
        override fun isSupportZoomOut(ids: MBridgeIds?, zoomOut: Boolean) {}
        override fun onLoadFailed(ids: MBridgeIds?, message: String?, code: Int) {
            isAppOpenAdCalled.set(false)
            // The handler is destroyed before the countdown, so a failed splash never stays
            // registered.
            splashHandler.onDestroy()
            val left = remaining.decrementAndGet()
            if (left == 0 && !loaded.get()) {
                listener.onAdFailedToLoad(
                    AdsError(
                        code,
                        message ?: ""
                    )
                )
            }
        }

        override fun onLoadSuccessed(ids: MBridgeIds?, reqType: Int) {
            val crackleAd = CrackleAd(price, 0, 0)
            // isSdkEnabled is called here as a function; when it returns true and the handler is
            // not ready, registration goes through waitUntilAdReady.
            if (MediationManager.isSdkEnabled() && !splashHandler.isReady) {
                val bidUrlBuilder = StringBuilder("ssp=s")
                val bidUrl = AdUrlBuilder.appendUrlPart(ssp, bidUrlBuilder, "&core=1.2.4&sv=")
                    .append(ssp.sdkVersion)
                    .append("&av=1.2.4.0")
                    .toString()
                // The timeout falls back to 55 when it is zero or less, and the lambdas follow the
                // same order as in the adapter's callback.
                MediationManager.waitUntilAdReady(
                    bidUrl,
                    if (timeout > 0) {
                        timeout
                    } else {
                        55
                    },
                    { splashHandler.isReady },
                    { cpm ->
                        DelayHelper.invokeScaled(price, 1000.0, onDelayDone)
                        MediationManager.addLoadedAd(
                            context.applicationContext,
                            ssp.name,
                            AdFormat.R,
                            splashHandler,
                            cpm,
                            placementId,
                            crackleAd,
                            ""
                        )
                    },
                    {
                        val left = remaining.decrementAndGet()
                        if (left == 0 && !loaded.get()) {
                            listener.onAdFailedToLoad(
                                ssp.internalErrorMsg
                            )
                        }
                    },
                    {
                        if (loaded.compareAndSet(false, true)) {
                            listener.onAdLoaded(price)
                        }
                    },
                    {
                        isAppOpenAdCalled.set(false)
                        splashHandler.onDestroy()
                    }
                )
                return
            }
            // When registering at once, the timeout value is passed where the waiting path passes
            // the cpm.
            MediationManager.addLoadedAd(
                context.applicationContext,
                ssp.name,
                AdFormat.R,
                splashHandler,
                if (timeout > 0) {
                    timeout
                } else {
                    55
                },
                placementId,
                crackleAd,
                ""
            )
            DelayHelper.invokeScaled(price, 1000.0, onDelayDone)
            // compareAndSet on the shared flag keeps onAdLoaded to a single call.
            if (loaded.compareAndSet(false, true)) {
                listener.onAdLoaded(price)
            }
        }
    }

    /**
     * Rewarded listener for slot loads: registers the handler as AdFormat.RI, and on failure
     * releases the rewarded claim and clears the video cache.
     */
    internal class RewardLoadCallback(
        private val rewardHandler: MBRewardVideoHandler,
        private val remaining: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val price: Double,
        private val context: Context,
        private val ssp: ZZS12,
        private val timeout: Int,
        private val placementId: String,
        private val onDelayDone: (timeout: Int) -> Unit
    ) : CrackleAdListener {
        /**
         * The incoming price is ignored in favour of the constructor price.
         */
        override fun onAdLoaded(price: Double) {
            val crackleAd = CrackleAd(this.price, 0, 0)
            if (MediationManager.isSdkEnabled() && !rewardHandler.isReady) {
                val bidUrlBuilder = StringBuilder("ssp=s")
                val bidUrl = AdUrlBuilder.appendUrlPart(ssp, bidUrlBuilder, "&core=1.2.4&sv=")
                    .append(ssp.sdkVersion)
                    .append("&av=1.2.4.0")
                    .toString()
                MediationManager.waitUntilAdReady(
                    bidUrl,
                    if (timeout > 0) {
                        timeout
                    } else {
                        55
                    },
                    { rewardHandler.isReady },
                    { cpm ->
                        DelayHelper.invokeScaled(this.price, 1000.0, onDelayDone)
                        MediationManager.addLoadedAd(
                            context.applicationContext,
                            ssp.name,
                            AdFormat.RI,
                            rewardHandler,
                            cpm,
                            placementId,
                            crackleAd,
                            ""
                        )
                    },
                    {
                        val left = remaining.decrementAndGet()
                        if (left == 0 && !loaded.get()) {
                            listener.onAdFailedToLoad(
                                ssp.internalErrorMsg
                            )
                        }
                    },
                    {
                        if (loaded.compareAndSet(false, true)) {
                            listener.onAdLoaded(this.price)
                        }
                    },
                    {
                        isRewardedAdCalled.set(false)
                        rewardHandler.clearVideoCache()
                    }
                )
                return
            }
            MediationManager.addLoadedAd(
                context.applicationContext,
                ssp.name,
                AdFormat.RI,
                rewardHandler,
                if (timeout > 0) {
                    timeout
                } else {
                    55
                },
                placementId,
                crackleAd,
                ""
            )
            DelayHelper.invokeScaled(this.price, 1000.0, onDelayDone)
            if (loaded.compareAndSet(false, true)) {
                listener.onAdLoaded(this.price)
            }
        }

        /**
         * With a countdown of one, any failure reaches the listener unless the loaded flag is
         * already set.
         */
        override fun onAdFailedToLoad(adsError: AdsError) {
            isRewardedAdCalled.set(false)
            rewardHandler.clearVideoCache()
            val left = remaining.decrementAndGet()
            if (left == 0 && !loaded.get()) {
                listener.onAdFailedToLoad(adsError)
            }
        }

        /**
         * Show events are not handled by this load-stage listener.
         */
        override fun onAdDismissed() {/*UnUsed*/
        }

        override fun onAdDisplayed() {/*UnUsed*/
        }

        override fun onAdFailedToShow(adsError: AdsError) {/*UnUsed*/
        }

        override fun onAdClicked() {/*UnUsed*/
        }
    }
}
