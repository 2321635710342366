/*
 * Listens to one MBBannerView load in a group of placements that share remaining and loaded. Each
 * success wraps the view in a FrameLayout sized in pixels from the BannerSize and registers it
 * with MediationManager under the tag in ref. Only the first success reports onAdLoaded. A failure
 * releases the view and is reported only once every placement has failed and none has loaded. The
 * impression removes the ads registered under the tag and runs impressionCallback.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS12
import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import app.reward.DelayHelper
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

class BannerViewListener(
    private val bannerView: MBBannerView,
    private val remaining: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener,
    private val ref: Ref.ObjectRef<String>,
    private val context: Context,
    private val price: Double,
    private val size: BannerSize,
    private val ssp: ZZS12,
    private val adFormat: AdFormat,
    private val timeout: Int,
    private val placementId: String,
    private val paidEventCallback: (Double) -> Unit,
    private val impressionCallback: () -> Unit
) : BannerAdListener {
    override fun onLoadSuccessed(ids: MBridgeIds?) {
        // Appends the load time to the shared tag, so "abc" becomes "abc_<millis>". addLoadedAd
        // and removeAdsForNetwork then use the same string.
        ref.element = ref.element + "_" + System.currentTimeMillis()

        // A view can have only one parent, so the old parent is emptied before addView below.
        if (bannerView.parent != null) {
            (bannerView.parent as? ViewGroup)?.removeAllViews()
        }

        val frameLayout = FrameLayout(context).apply {
            // Width and height are dp values converted by ssp.dpToPx, and the view is centered.
            layoutParams = FrameLayout.LayoutParams(
                ssp.dpToPx(context, size.width.toFloat()),
                ssp.dpToPx(context, size.height.toFloat()),
                android.view.Gravity.CENTER
            )
            removeAllViews()
        }

        // Ensure bannerView has proper layout params
        bannerView.layoutParams = ViewGroup.LayoutParams(
            ssp.dpToPx(context, size.width.toFloat()),
            ssp.dpToPx(context, size.height.toFloat())
        )

        frameLayout.addView(bannerView)
        // The ad records the price and the size in dp, not pixels.
        val ad = CrackleAd(eCpm = price, width = size.width, height = size.height)
        MediationManager.addLoadedAd(
            context.applicationContext,
            ssp.getName(),
            adFormat,
            listOf(frameLayout),
            if (timeout > 0) timeout else 55,
            placementId,
            ad,
            ref.element
        )
        DelayHelper.delay(price, 1000.0, paidEventCallback)

        // compareAndSet lets only the first success in the group call onAdLoaded; later successes
        // still register their frame.
        if (loaded.compareAndSet(false, true)) listener.onAdLoaded(price)
    }

    override fun onLoadFailed(ids: MBridgeIds?, message: String?) {
        bannerView.release()
        // Each failure counts one placement done. With 3 placements, the failure is reported at
        // the third one, and never if any placement loaded.
        if (remaining.decrementAndGet() == 0 && !loaded.get())
            listener.onAdFailedToLoad(AdsError(0, message ?: ""))
    }

    override fun onLogImpression(ids: MBridgeIds?) {
        MediationManager.removeAdsForNetwork(ref.element)
        impressionCallback()
    }

    override fun onClick(ids: MBridgeIds?) {
        listener.onAdClicked()
    }

    /**
     * Full-screen, close and leave-app events are not passed on.
     */
    override fun closeFullScreen(ids: MBridgeIds?) {
    }

    override fun showFullScreen(ids: MBridgeIds?) {
    }

    override fun onCloseBanner(ids: MBridgeIds?) {
    }

    override fun onLeaveApp(ids: MBridgeIds?) {
    }
}
