/*
 * Handles banner load callbacks from the Mintegral SDK. On success it wraps the loaded
 * MBBannerView in a new centered FrameLayout sized to the requested BannerSize, registers that
 * container with MediationManager under the tracking id, and reports the price. On failure it
 * releases the view and forwards an error. The tId reference is shared with the caller, so the
 * suffix appended on load is the same id that onLogImpression later passes to removeAdsForNetwork.
 * Clicks and impressions are forwarded; full-screen, leave-app and close events do nothing.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS5
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import app.reward.DelayHelper

class BannerLoadListener(
    private val bannerView: MBBannerView,
    private val crackleAdViewAdListener: CrackleAdViewAdListener,
    private val tId: Ref.ObjectRef<String>,
    private val context: Context,
    private val price: Double,
    private val adSize: BannerSize,
    private val mintegralAdapter: ZZS5,
    private val adFormat: tech.jalvalor.core_sdk.core.AdFormat,
    private val refreshTime: Int,
    private val className: String,
    private val paidEventCallback: (Double) -> Unit,
    private val impressionCallback: () -> Unit
) : BannerAdListener {

    override fun closeFullScreen(mBridgeIds: MBridgeIds) {
        // No implementation needed
    }

    /**
     * The banner is released before the listener hears of the failure. The error code is always 0,
     * and a null SDK message becomes an empty string.
     */
    override fun onLoadFailed(mBridgeIds: MBridgeIds, errorMessage: String?) {
        bannerView.release()
        val adsError = tech.jalvalor.core_sdk.AdsError(
            0,
            errorMessage ?: ""
        )
        crackleAdViewAdListener.onAdFailedToLoad(adsError)
    }

    override fun onClick(mBridgeIds: MBridgeIds) {
        crackleAdViewAdListener.onAdClicked()
    }

    override fun showFullScreen(mBridgeIds: MBridgeIds) {
        // No implementation needed
    }

    override fun onLoadSuccessed(mBridgeIds: MBridgeIds) {
        // Mutates the shared id in place, for example "abc" becomes "abc_<currentTimeMillis>".
        // That exact value is registered below and matched again on impression.
        tId.element += "_" + System.currentTimeMillis()
        // The banner must leave any earlier parent before frameLayout.addView, or Android throws
        // IllegalStateException. removeAllViews also drops any sibling views, and a parent that is
        // not a ViewGroup is skipped by the safe cast.
        if (bannerView.parent != null) {
            val viewGroup = bannerView.parent as? ViewGroup
            viewGroup?.removeAllViews()
        }

        val frameLayout =
            FrameLayout(context)

        // The container and the banner get the same pixel size, from dpToPx on the BannerSize
        // width and height, and the container is centered with Gravity.CENTER.
        frameLayout.layoutParams = FrameLayout.LayoutParams(
            mintegralAdapter.dpToPx(context, adSize.width.toFloat()),
            mintegralAdapter.dpToPx(context, adSize.height.toFloat()),
            Gravity.CENTER
        )

        bannerView.apply {
            frameLayout.removeAllViews()
            layoutParams = ViewGroup.LayoutParams(
                mintegralAdapter.dpToPx(this@BannerLoadListener.context, adSize.width.toFloat()),
                mintegralAdapter.dpToPx(this@BannerLoadListener.context, adSize.height.toFloat())
            )
            frameLayout.addView(this)
        }

        val crackleAd = tech.jalvalor.core_sdk.CrackleAd(
            price, adSize.width,
            adSize.height
        )

        // Only the container is registered, not the bare banner. The refresh value falls back to
        // 55 when refreshTime is not positive: 0 or -1 gives 55, while 30 stays 30.
        MediationManager.addLoadedAd(
            context.applicationContext,
            mintegralAdapter.getName(),
            adFormat,
            listOf(frameLayout),
            refreshTime.takeIf { it > 0 } ?: 55, className,
            crackleAd,
            tId.element
        )

        // The price and paid callback go to DelayHelper before onAdLoaded reports the same price.
        DelayHelper.delay(price, 1000.0, paidEventCallback)
        crackleAdViewAdListener.onAdLoaded(price)
    }

    override fun onLeaveApp(p0: MBridgeIds) {
        // No implementation needed
    }

    /**
     * Entries registered under the timestamped tId are removed before the impression callback
     * runs.
     */
    override fun onLogImpression(p0: MBridgeIds) {
        MediationManager.removeAdsForNetwork(tId.element)
        impressionCallback()
    }

    override fun onCloseBanner(p0: MBridgeIds) {
        // No implementation needed
    }

}
