/*
 * Turns a ZZS12 native campaign into a sized banner view and registers it with MediationManager,
 * or counts the request as failed. On a non-empty load, the ad format picks the layout size and
 * the view binder. The first campaign is then rendered into a RelativeLayout, and the layout and
 * handler are stored together under an interaction id kept in ref. The same ref value is passed to
 * removeAdsForNetwork when the impression is logged. remaining and loaded are shared with the
 * caller: only the first success reports onAdLoaded, and only the last outstanding request reports
 * a failure, and only when nothing has loaded.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS12
import android.content.Context
import android.widget.FrameLayout
import android.widget.RelativeLayout
import app.reward.ReportSender
import app.reward.DelayHelper
import app.resources2.LayoutIds
import app.resources2.NativeViewIds
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBNativeHandler
import com.mbridge.msdk.out.NativeListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

class NativeViewAdListener(
    private val listener: tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener,
    private val handler: MBNativeHandler,
    private val remaining: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val ref: Ref.ObjectRef<String>,
    private val context: Context,
    private val price: Double,
    private val adFormat: AdFormat,
    private val ssp: ZZS12,
    private val timeout: Int,
    private val placementId: String,
    private val paidEventCallback: (Double) -> Unit,
    private val impressionCallback: () -> Unit
) : NativeListener.NativeAdListener {
    override fun onAdLoaded(list: List<Campaign?>?, template: Int) {
        if (list != null && list.isNotEmpty()) {
            // Adds a time suffix, so "abc" becomes "abc_" followed by the current milliseconds.
            // The suffix is added before registration so that addLoadedAd and the later impression
            // call use the same id.
            ref.element = ref.element + "_" + System.currentTimeMillis()

            // Defaults to a centered 320 x 50 dp box, converted to pixels by dpToPx; LB and RB
            // replace these params below.
            val adLayout = RelativeLayout(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ssp.dpToPx(context, 320.toFloat()),
                    ssp.dpToPx(context, 50.toFloat())
                ).apply {
                    gravity = android.view.Gravity.CENTER
                }
            }
            // width and height stay in dp and end up in the CrackleAd, unlike the layout params,
            // which are in pixels.
            var width = 320
            var height = 50
            val headlineViewId = NativeViewIds.headline
            val advertiserViewId = NativeViewIds.advertiser
            val iconImageViewId = NativeViewIds.icon
            val mediaContentViewGroupId = NativeViewIds.mediaContent
            val starRatingContentViewGroupId = NativeViewIds.starRating
            val bodyTextViewId = NativeViewIds.body
            val optionsContentViewGroupId = NativeViewIds.options
            val callToActionButtonId = NativeViewIds.callToAction

            // The default binder for the small banner leaves out the body, media and star rating
            // views.
            var nativeAdViewBinder = tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder.Builder(LayoutIds.layoutSecondary)
                .setHeadlineTextViewId(headlineViewId)
                .setAdvertiserTextViewId(advertiserViewId)
                .setIconImageViewId(iconImageViewId)
                .setOptionsContentViewGroupId(optionsContentViewGroupId)
                .setCallToActionButtonId(callToActionButtonId)
                .build()

            // LB is matched by type and RB by equality; any other format keeps the 320 x 50
            // default layout and binder.
            if (adFormat is AdFormat.LB) {
                adLayout.layoutParams = FrameLayout.LayoutParams(
                    ssp.dpToPx(context, 320.toFloat()),
                    ssp.dpToPx(context, 100.toFloat())
                ).apply {
                    gravity = android.view.Gravity.CENTER
                }
                width = 320
                height = 100

                // The 320 x 100 layout adds body text and a star rating to the default views.
                nativeAdViewBinder = tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder.Builder(LayoutIds.layoutTertiary)
                    .setHeadlineTextViewId(headlineViewId)
                    .setBodyTextViewId(bodyTextViewId)
                    .setAdvertiserTextViewId(advertiserViewId)
                    .setIconImageViewId(iconImageViewId)
                    .setStarRatingContentViewGroupId(starRatingContentViewGroupId)
                    .setOptionsContentViewGroupId(optionsContentViewGroupId)
                    .setCallToActionButtonId(callToActionButtonId)
                    .build()
            } else if (adFormat == AdFormat.RB) {
                adLayout.layoutParams = FrameLayout.LayoutParams(
                    ssp.dpToPx(context, 300.toFloat()),
                    ssp.dpToPx(context, 250.toFloat())
                ).apply {
                    gravity = android.view.Gravity.CENTER
                }
                width = 300
                height = 250

                // Only the 300 x 250 layout binds the media view, alongside every other view.
                nativeAdViewBinder = tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder.Builder(LayoutIds.layoutQuaternary)
                    .setHeadlineTextViewId(headlineViewId)
                    .setBodyTextViewId(bodyTextViewId)
                    .setAdvertiserTextViewId(advertiserViewId)
                    .setIconImageViewId(iconImageViewId)
                    .setMediaContentViewGroupId(mediaContentViewGroupId)
                    .setStarRatingContentViewGroupId(starRatingContentViewGroupId)
                    .setOptionsContentViewGroupId(optionsContentViewGroupId)
                    .setCallToActionButtonId(callToActionButtonId)
                    .build()
            }

            adLayout.removeAllViews()
            // Only the first campaign in the list is converted and shown; a null first element
            // fails the !! check.
            adLayout.addView(
                ssp.showNativeAd(
                    context,
                    ssp.convertToCrackleNativeAd(list[0]!!, handler, context),
                    nativeAdViewBinder
                )
            )
            val ad = CrackleAd(eCpm = price, width = width, height = height)
            // The stored unit is the layout and the handler together. Expiration is timeout
            // minutes, or 55 when timeout is not positive.
            MediationManager.addLoadedAd(
                context.applicationContext, ssp.getName(), adFormat, listOf(adLayout, handler),
                if (timeout > 0) timeout else 55, placementId, ad, ref.element
            )
            DelayHelper.delay(price, 1000.0, paidEventCallback)
            // Only the first shared request to load reports onAdLoaded; later ones still register
            // their ads above.
            if (loaded.compareAndSet(false, true)) listener.onAdLoaded(price)
        } else {
            // A null or empty list counts as a failed request: the handler is released and the
            // shared count drops before the report is sent.
            handler.release()
            if (remaining.decrementAndGet() == 0 && !loaded.get())
                listener.onAdFailedToLoad(ssp.internalErrorMsg)
            // The report carries the list's string form and the template number.
            val errorMessage = "banner?p0=$list&p1=$template"
            val verificationUrl = ReportSender.append(ssp, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
            ReportSender.send(ssp, verificationUrl, "&av=1.2.4.0", MediationManager, errorMessage)
        }
    }

    override fun onAdLoadError(message: String?) {
        // Follows the same count rule as an empty load; a null message becomes an empty one.
        handler.release()
        if (remaining.decrementAndGet() == 0 && !loaded.get())
            listener.onAdFailedToLoad(AdsError(0, message ?: ""))
    }

    override fun onLoggingImpression(template: Int) {
        // Uses the interaction id set during a successful load, before the impression callback
        // runs.
        MediationManager.removeAdsForNetwork(ref.element)
        impressionCallback()
    }

    override fun onAdClick(campaign: Campaign?) {
        listener.onAdClicked()
    }

    override fun onAdFramesLoaded(list: List<Frame?>?) {
    }
}
