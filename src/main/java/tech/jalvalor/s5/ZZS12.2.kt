package tech.jalvalor.s5

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBConfiguration
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import common.ErrorReporter
import app.reward.DelayHelper
import app.reward.ReportSender
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

open class ZZS12 : BaseSsp("MintegralSdkEnabled","MintegralMaxBidFloor") {

    /**
     * Read from the linked library so reported queries carry its version after "&sv=".
     */
    override val sdkVersion: String = MBConfiguration.SDK_VERSION

    // APP OPEN AD LOAD
    // pendingLoads counts the placements still loading; the failure is reported once all of them failed
    fun loadAppOpenAd(
        context: Context,
        mBSplashHandler: MBSplashHandler,
        price: Double,
        adTimeout: Int,
        unitId: String,
        paidEventCallback: (Double) -> Unit,
        loaded: AtomicBoolean,
        pendingLoads: AtomicInteger,
        crackleListener: CrackleAdListener
    ) {
        mBSplashHandler.setSplashLoadListener(object : MBSplashLoadListener {
            override fun onLoadSuccessed(ids: MBridgeIds?, reqType: Int) {
                val ad = CrackleAd(price, 0, 0)
                // When the mediation SDK is enabled and the handler is not ready yet, registration
                // and the loaded callback wait until readiness polling succeeds. Otherwise the
                // handler is registered at once below.
                if (MediationManager.isSdkEnabled() && !mBSplashHandler.isReady) {
                    // The same query string goes to both the readiness wait and addLoadedAd. It is
                    // built from "ssp=s", what QueryAppender appends for this adapter, and the
                    // version fields.
                    val adhost = ReportSender.append(this@ZZS12, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                        .append(sdkVersion).append("&av=1.2.4.0").toString()
                    // 55 is used when no timeout is configured
                    MediationManager.waitUntilAdReady(
                        adhost,
                        if (adTimeout > 0) adTimeout else 55,
                        { mBSplashHandler.isReady },
                        {
                            // Registration and price notification happen only after readiness
                            // succeeds, so a handler that never becomes ready is never registered.
                            MediationManager.addLoadedAd(context.applicationContext,
                                name,
                                AdFormat.RI, mBSplashHandler,
                                if (adTimeout > 0) adTimeout else 55, unitId,
                                ad, adhost
                            )
                            DelayHelper.delay(price, 1000.0, paidEventCallback)
                        },
                        { adsError ->
                            if (pendingLoads.decrementAndGet() == 0 && !loaded.get()) {
                                crackleListener.onAdFailedToLoad(adsError)
                            }
                        },
                        {
                            // compareAndSet lets only the first placement to load fire onAdLoaded
                            // among all placements sharing this flag.
                            if (loaded.compareAndSet(false, true)) {
                                crackleListener.onAdLoaded(price)
                            }
                        },
                        { mBSplashHandler.onDestroy() }
                    )
                    // Returning here keeps the immediate registration below from also running,
                    // which would register the handler twice.
                    return
                }

                // Reached when the mediation SDK is disabled or the handler is already ready. The
                // handler is registered with the same timeout fallback as above.
                MediationManager.addLoadedAd(context.applicationContext,
                    name,
                    AdFormat.RI, mBSplashHandler,
                    if (adTimeout > 0) adTimeout else 55, unitId,
                    ad, ""
                )
                DelayHelper.delay(price, 1000.0, paidEventCallback)
                // Registration and price notification run before onAdLoaded, so the ad is
                // available by the time the listener hears of it.
                if (loaded.compareAndSet(false, true)) {
                    crackleListener.onAdLoaded(price)
                }
            }

            override fun onLoadFailed(ids: MBridgeIds?, message: String?, code: Int) {
                // Clears the shared flag that showAppOpenAd sets, so it reads false after a failed
                // load.
                isAppOpenAdCalled.set(false)
                // The handler is destroyed before failure is reported and is never reused after a
                // failed load.
                mBSplashHandler.onDestroy()
                if (pendingLoads.decrementAndGet() == 0 && !loaded.get()) {
                    crackleListener.onAdFailedToLoad(AdsError(code, message ?: ""))
                }
            }

            override fun isSupportZoomOut(ids: MBridgeIds?, supported: Boolean) {}
        })
        // The load listener is attached before preLoad so that no load callback can arrive
        // unhandled.
        mBSplashHandler.preLoad()
    }

    // APP OPEN AD SHOW
    fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        impressionCallback: () -> Unit,
        crackleListener: CrackleAdListener
    ) {
        // Stays true while the ad is on screen. Both exit paths, show failure and dismissal, set
        // it back to false.
        isAppOpenAdCalled.set(true)

        // A fresh RelativeLayout is added over the activity's content view for the handler to draw
        // into. Its children are removed on failure or dismissal.
        val layout = RelativeLayout(activity.applicationContext)
        activity.window.decorView.findViewById<ViewGroup>(android.R.id.content).addView(layout)
        (ad as MBSplashHandler).setSplashShowListener(object : MBSplashShowListener {
            override fun onShowSuccessed(p0: MBridgeIds?) {
                impressionCallback()
                crackleListener.onAdDisplayed()
            }

            override fun onShowFailed(p0: MBridgeIds?, p1: String?) {
                layout.removeAllViews()
                // The handler is destroyed on show failure and is not reused afterwards.
                ad.onDestroy()
                isAppOpenAdCalled.set(false)
                crackleListener.onAdFailedToShow(AdsError(0, p1 ?: ""))
                // Each show path uses a different tag prefix so the reports can be told apart. The
                // platform's failure text follows the '?'.
                val message = "onShowFailAOInAO?$p1"
                val query = ReportSender.append(this@ZZS12, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                ErrorReporter.report(this@ZZS12, query, "&av=1.2.4.0", MediationManager, message)
            }

            override fun onDismiss(p0: MBridgeIds?, p1: Int) {
                layout.removeAllViews()
                isAppOpenAdCalled.set(false)
                // After dismissal the handler is destroyed. The same ad object cannot be shown
                // twice.
                ad.onDestroy()
                crackleListener.onAdDismissed()
            }

            override fun onAdTick(p0: MBridgeIds?, p1: Long) {}

            override fun onAdClicked(p0: MBridgeIds?) {
                crackleListener.onAdClicked()
            }

            override fun onZoomOutPlayStart(p0: MBridgeIds?) {}

            override fun onZoomOutPlayFinish(p0: MBridgeIds?) {}
        })
        // The show listener is set before show(layout) so the first callbacks reach it.
        ad.show(layout)
    }

    // REWARDED AD SHOW; an app open ad is shown in the activity handed to the returned callback
    fun showRewardedAd(
        ad: Any,
        impressionCallback: () -> Unit,
        crackleListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
    ): ((Activity) -> Unit)? {
        // A splash handler stored for this slot is not shown here. The caller gets a function that
        // shows it once an activity is supplied. A null return means the ad was already shown.
        if (ad is MBSplashHandler) {
            return { activity: Activity ->
                val layout = RelativeLayout(activity.applicationContext)
                activity.window.decorView.findViewById<ViewGroup>(android.R.id.content).addView(layout)
                ad.setSplashShowListener(object : MBSplashShowListener {
                    override fun onShowSuccessed(p0: MBridgeIds?) {
                        impressionCallback()
                        crackleListener.onAdDisplayed()
                    }

                    override fun onShowFailed(p0: MBridgeIds?, p1: String?) {
                        layout.removeAllViews()
                        isAppOpenAdCalled.set(false)
                        crackleListener.onAdFailedToShow(AdsError(0, p1 ?: ""))
                        val message = "onShowFailAOInRwd?$p1"
                        val query = ReportSender.append(this@ZZS12, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                        ErrorReporter.report(this@ZZS12, query, "&av=1.2.4.0", MediationManager, message)
                        ad.onDestroy()
                        // The host activity is finished on both show failure and dismissal.
                        activity.finish()
                    }

                    override fun onDismiss(p0: MBridgeIds?, p1: Int) {
                        layout.removeAllViews()
                        isAppOpenAdCalled.set(false)
                        crackleListener.onAdDismissed()
                        // Dismissal always grants the reward on this path. The video path grants
                        // it only on a complete view.
                        crackleUserRewardListener.onUserRewarded(CrackleReward())
                        ad.onDestroy()
                        activity.finish()
                    }

                    override fun onAdTick(p0: MBridgeIds?, p1: Long) {}

                    override fun onAdClicked(p0: MBridgeIds?) {
                        crackleListener.onAdClicked()
                    }

                    override fun onZoomOutPlayStart(p0: MBridgeIds?) {}

                    override fun onZoomOutPlayFinish(p0: MBridgeIds?) {}
                })
                ad.show(layout)
            }
        }

        // Set before show() and reset on close or show failure. The splash path above never
        // touches it.
        isRewardedAdCalled.set(true)
        val rewardedListener = object : CrackleAdListener {
            override fun onAdClicked() {
                crackleListener.onAdClicked()
            }

            override fun onAdDismissed() {
                isRewardedAdCalled.set(false)
                (ad as MBRewardVideoHandler).clearVideoCache()
                crackleListener.onAdDismissed()
            }

            override fun onAdDisplayed() {
                impressionCallback()
                crackleListener.onAdDisplayed()
            }

            // The ad is already loaded when this runs, so load callbacks are ignored.
            override fun onAdFailedToLoad(adsError: AdsError) {}

            override fun onAdFailedToShow(adsError: AdsError) {
                isRewardedAdCalled.set(false)
                (ad as MBRewardVideoHandler).clearVideoCache()
                crackleListener.onAdFailedToShow(adsError)
                val message = "onShowFailRwdInRwd?${adsError.message}"
                val query = ReportSender.append(this@ZZS12, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                ErrorReporter.report(this@ZZS12, query, "&av=1.2.4.0", MediationManager, message)
            }

            override fun onAdLoaded(d: Double) {}
        }

        (ad as MBRewardVideoHandler).setRewardVideoListener(object : RewardVideoListener {
            override fun onLoadSuccess(mbridgeIds: MBridgeIds?) {}
            override fun onVideoLoadSuccess(mbridgeIds: MBridgeIds?) {}
            override fun onVideoLoadFail(mbridgeIds: MBridgeIds?, message: String?) {}
            override fun onAdShow(mbridgeIds: MBridgeIds?) {
                rewardedListener.onAdDisplayed()
            }
            override fun onAdClose(mbridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {
                // A null rewardInfo or an incomplete view gives no reward. The reward is delivered
                // before onAdDismissed.
                if (rewardInfo?.isCompleteView == true) {
                    crackleUserRewardListener.onUserRewarded(CrackleReward())
                }
                rewardedListener.onAdDismissed()
            }
            override fun onShowFail(mbridgeIds: MBridgeIds?, message: String?) {
                rewardedListener.onAdFailedToShow(AdsError(0, message ?: ""))
            }
            override fun onVideoAdClicked(mbridgeIds: MBridgeIds?) {
                rewardedListener.onAdClicked()
            }
            override fun onVideoComplete(mbridgeIds: MBridgeIds?) {}
            override fun onEndcardShow(mbridgeIds: MBridgeIds?) {}
        })
        // The listener is attached before show() so the first display and close events are not
        // missed.
        ad.show()
        return null
    }

    // REWARDED INTERSTITIAL AD SHOW; an app open ad is shown in the activity handed to the returned callback
    fun showRewardedInterstitialAd(
        ad: Any,
        impressionCallback: () -> Unit,
        crackleListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener
    ): ((Activity) -> Unit)? {
        // Same flow as showRewardedAd. Only the report tags differ.
        if (ad is MBSplashHandler) {
            return { activity: Activity ->
                val layout = RelativeLayout(activity.applicationContext)
                activity.window.decorView.findViewById<ViewGroup>(android.R.id.content).addView(layout)
                ad.setSplashShowListener(object : MBSplashShowListener {
                    override fun onShowSuccessed(p0: MBridgeIds?) {
                        impressionCallback()
                        crackleListener.onAdDisplayed()
                    }

                    override fun onShowFailed(p0: MBridgeIds?, p1: String?) {
                        layout.removeAllViews()
                        isAppOpenAdCalled.set(false)
                        crackleListener.onAdFailedToShow(AdsError(0, p1 ?: ""))
                        val message = "onShowFailAOInRwdInt?$p1"
                        val query = ReportSender.append(this@ZZS12, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                        ErrorReporter.report(this@ZZS12, query, "&av=1.2.4.0", MediationManager, message)
                        ad.onDestroy()
                        activity.finish()
                    }

                    override fun onDismiss(p0: MBridgeIds?, p1: Int) {
                        layout.removeAllViews()
                        isAppOpenAdCalled.set(false)
                        crackleListener.onAdDismissed()
                        crackleUserRewardListener.onUserRewarded(CrackleReward())
                        ad.onDestroy()
                        activity.finish()
                    }

                    override fun onAdTick(p0: MBridgeIds?, p1: Long) {}

                    override fun onAdClicked(p0: MBridgeIds?) {
                        crackleListener.onAdClicked()
                    }

                    override fun onZoomOutPlayStart(p0: MBridgeIds?) {}

                    override fun onZoomOutPlayFinish(p0: MBridgeIds?) {}
                })
                ad.show(layout)
            }
        }

        // Shares isRewardedAdCalled with the rewarded path, so both formats drive the same flag.
        isRewardedAdCalled.set(true)
        val rewardedListener = object : CrackleAdListener {
            override fun onAdClicked() {
                crackleListener.onAdClicked()
            }

            override fun onAdDismissed() {
                isRewardedAdCalled.set(false)
                (ad as MBRewardVideoHandler).clearVideoCache()
                crackleListener.onAdDismissed()
            }

            override fun onAdDisplayed() {
                impressionCallback()
                crackleListener.onAdDisplayed()
            }

            override fun onAdFailedToLoad(adsError: AdsError) {}

            override fun onAdFailedToShow(adsError: AdsError) {
                isRewardedAdCalled.set(false)
                (ad as MBRewardVideoHandler).clearVideoCache()
                crackleListener.onAdFailedToShow(adsError)
                val message = "onShowFailRwdInRwdInt?${adsError.message}"
                val query = ReportSender.append(this@ZZS12, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                ErrorReporter.report(this@ZZS12, query, "&av=1.2.4.0", MediationManager, message)
            }

            override fun onAdLoaded(d: Double) {}
        }

        (ad as MBRewardVideoHandler).setRewardVideoListener(object : RewardVideoListener {
            override fun onLoadSuccess(mbridgeIds: MBridgeIds?) {}
            override fun onVideoLoadSuccess(mbridgeIds: MBridgeIds?) {}
            override fun onVideoLoadFail(mbridgeIds: MBridgeIds?, message: String?) {}
            override fun onAdShow(mbridgeIds: MBridgeIds?) {
                rewardedListener.onAdDisplayed()
            }
            override fun onAdClose(mbridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {
                if (rewardInfo?.isCompleteView == true) {
                    crackleUserRewardListener.onUserRewarded(CrackleReward())
                }
                rewardedListener.onAdDismissed()
            }
            override fun onShowFail(mbridgeIds: MBridgeIds?, message: String?) {
                rewardedListener.onAdFailedToShow(AdsError(0, message ?: ""))
            }
            override fun onVideoAdClicked(mbridgeIds: MBridgeIds?) {
                rewardedListener.onAdClicked()
            }
            override fun onVideoComplete(mbridgeIds: MBridgeIds?) {}
            override fun onEndcardShow(mbridgeIds: MBridgeIds?) {}
        })
        ad.show()
        return null
    }

    // INTERSTITIAL AD SHOW; an app open ad is shown in the activity handed to the returned callback
    fun showInterstitialAd(
        ad: Any,
        impressionCallback: () -> Unit,
        crackleListener: CrackleAdListener
    ): ((Activity) -> Unit)? {
        // Unlike the rewarded variants, this splash path grants no reward on dismissal.
        if (ad is MBSplashHandler) {
            return { activity: Activity ->
                val layout = RelativeLayout(activity.applicationContext)
                activity.window.decorView.findViewById<ViewGroup>(android.R.id.content).addView(layout)
                ad.setSplashShowListener(object : MBSplashShowListener {
                    override fun onShowSuccessed(p0: MBridgeIds?) {
                        impressionCallback()
                        crackleListener.onAdDisplayed()
                    }

                    override fun onShowFailed(p0: MBridgeIds?, p1: String?) {
                        layout.removeAllViews()
                        isAppOpenAdCalled.set(false)
                        crackleListener.onAdFailedToShow(AdsError(0, p1 ?: ""))
                        val message = "onShowFailAOInInt?$p1"
                        val query = ReportSender.append(this@ZZS12, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                        ErrorReporter.report(this@ZZS12, query, "&av=1.2.4.0", MediationManager, message)
                        ad.onDestroy()
                        activity.finish()
                    }

                    override fun onDismiss(p0: MBridgeIds?, p1: Int) {
                        layout.removeAllViews()
                        isAppOpenAdCalled.set(false)
                        crackleListener.onAdDismissed()
                        ad.onDestroy()
                        activity.finish()
                    }

                    override fun onAdTick(p0: MBridgeIds?, p1: Long) {}

                    override fun onAdClicked(p0: MBridgeIds?) {
                        crackleListener.onAdClicked()
                    }

                    override fun onZoomOutPlayStart(p0: MBridgeIds?) {}

                    override fun onZoomOutPlayFinish(p0: MBridgeIds?) {}
                })
                ad.show(layout)
            }
        }

        // Set before show() and reset in onAdClose and onShowFail.
        isInterstitialAdCalled.set(true)

        (ad as MBNewInterstitialHandler).setInterstitialVideoListener(
            object : NewInterstitialListener {
                override fun onResourceLoadSuccess(mbridgeIds: MBridgeIds?) {}
                override fun onResourceLoadFail(mbridgeIds: MBridgeIds?, var2: String?) {}
                override fun onLoadCampaignSuccess(mbridgeIds: MBridgeIds?) {}
                override fun onAdShow(mbridgeIds: MBridgeIds?) {
                    impressionCallback()
                    crackleListener.onAdDisplayed()
                }
                override fun onAdClose(mbridgeIds: MBridgeIds?, var2: RewardInfo?) {
                    isInterstitialAdCalled.set(false)
                    // The cache is cleared on close, as on failure, before the listener is told.
                    ad.clearVideoCache()
                    crackleListener.onAdDismissed()
                }
                override fun onShowFail(var1: MBridgeIds?, var2: String?) {
                    isInterstitialAdCalled.set(false)
                    ad.clearVideoCache()
                    crackleListener.onAdFailedToShow(AdsError(0, var2 ?: ""))
                    val message = "onShowFailIntInInt?$var2"
                    val query = ReportSender.append(this@ZZS12, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                    ErrorReporter.report(this@ZZS12, query, "&av=1.2.4.0", MediationManager, message)
                }
                override fun onAdClicked(mbridgeIds: MBridgeIds?) {
                    crackleListener.onAdClicked()
                }
                override fun onEndcardShow(mbridgeIds: MBridgeIds?) {}
                override fun onVideoComplete(mbridgeIds: MBridgeIds?) {}
                // The close-with-reward callback is ignored. Only onAdClose reports dismissal for
                // this format.
                override fun onAdCloseWithNIReward(var1: MBridgeIds?, var2: RewardInfo?) {}
            }
        )
        ad.show()
        return null
    }

    /**
     * These flags live on the companion, so every instance shares them. isAppOpenAdCalled starts
     * true while the other two start false.
     */
    companion object {
        @JvmField
        val isAppOpenAdCalled = AtomicBoolean(true)

        @JvmField
        val isRewardedAdCalled = AtomicBoolean(false)

        @JvmField
        val isInterstitialAdCalled = AtomicBoolean(false)
    }
}
