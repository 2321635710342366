/*
 * Handles bid-native load callbacks. On a non-empty result it picks a layout, size and view binder
 * from adFormat, renders the first campaign through ZZS5 into a centered RelativeLayout, and
 * registers that container together with the bid handler in MediationManager. An empty result or a
 * load error releases the handler and reports a failure; an empty result also sends a report. As
 * with banners, the shared tId gets a timestamp suffix on load, and that same id is used on
 * impression to remove registered ads.
 */
package tech.jalvalor.mintegral

import com.blockpuzzle.wood.jewel.jigsaw.game.R
import tech.jalvalor.s5.ZZS5
import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.NativeListener
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import app.reward.DelayHelper
import app.reward.ReportSender

class NativeLoadListener(
    private val crackleAdViewAdListener: CrackleAdViewAdListener,
    private val mbBidNativeHandler: MBBidNativeHandler,
    private val tId: Ref.ObjectRef<String>,
    private val context: Context,
    private val price: Double,
    private val adFormat: tech.jalvalor.core_sdk.core.AdFormat,
    private val mintegralAdapter: ZZS5,
    private val refreshTime: Int,
    private val className: String,
    private val paidEventCallback: (Double) -> Unit,
    private val impressionCallback: () -> Unit
) : NativeListener.NativeAdListener {
    override fun onAdLoaded(list: MutableList<Campaign>?, nativeType: Int) {
        // A null or empty list counts as a failure. The handler is released, the internal error is
        // reported and a report is sent, and the early return ensures nothing is registered.
        if (list.isNullOrEmpty()) {
            mbBidNativeHandler.bidRelease()
            val adsError = mintegralAdapter.getInternalErrorMsg()
            crackleAdViewAdListener.onAdFailedToLoad(adsError)

            // The list is interpolated as-is, so it renders as "null" or "[]" next to the raw
            // nativeType.
            val errorData = "banner?p0=${list}&p1=$nativeType"

            ReportSender.send(
                mintegralAdapter,
                ReportSender.append(mintegralAdapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                MediationManager,
                errorData
            )
            return
        }

        // Adds the same "_" plus current millis suffix that banners use, so impression removal can
        // match this load.
        tId.element += "_" + System.currentTimeMillis()

        // Although named frameLayout, this is a RelativeLayout. It takes FrameLayout.LayoutParams,
        // defaults to a centered 320x50 dp, and the LB and RB branches replace those params.
        val frameLayout =
            RelativeLayout(context)
        val layoutParams = FrameLayout.LayoutParams(
            mintegralAdapter.dpToPx(context, 320f),
            mintegralAdapter.dpToPx(context, 50f)
        )
        layoutParams.gravity = Gravity.CENTER
        frameLayout.layoutParams = layoutParams

        var height: Int
        val width: Int
        var nativeAdViewBinder: CrackleNativeAdViewBinder

        // The reported size starts at 320x50, and the branches below overwrite it so that it
        // matches the container.
        val crackleAd = tech.jalvalor.core_sdk.CrackleAd(
            price, 320,
            50
        )

        // The default binder uses native_secondary with headline, advertiser, icon, options and
        // call-to-action views. It stays in use for any format other than LB and RB.
        nativeAdViewBinder =
            CrackleNativeAdViewBinder.Builder(R.layout.native_secondary)
                .setHeadlineTextViewId(R.id.secondary_headline)
                .setAdvertiserTextViewId(R.id.secondary_advertiser)
                .setIconImageViewId(R.id.secondary_icon_image)
                .setOptionsContentViewGroupId(R.id.secondary_media_view)
                .setCallToActionButtonId(R.id.secondary_call_to_action)
                .build()

        // LB is matched by type with is, while RB is matched by equality. LB grows the height to
        // 100, keeps the width at 320, and switches to native_tertiary, which adds body text and a
        // star rating.
        if (adFormat is tech.jalvalor.core_sdk.core.AdFormat.LB) {
            height = 100
            val layoutParams1 = FrameLayout.LayoutParams(
                mintegralAdapter.dpToPx(context, 320f),
                mintegralAdapter.dpToPx(context, 100f)
            )
            layoutParams1.gravity = Gravity.CENTER
            frameLayout.layoutParams = layoutParams1
            crackleAd.height = height

            nativeAdViewBinder =
                CrackleNativeAdViewBinder.Builder(R.layout.native_tertiary)
                    .setHeadlineTextViewId(R.id.secondary_headline)
                    .setBodyTextViewId(R.id.tertiary_body)
                    .setAdvertiserTextViewId(R.id.secondary_advertiser)
                    .setIconImageViewId(R.id.secondary_icon_image)
                    .setStarRatingContentViewGroupId(R.id.tertiary_star_rating_content)
                    .setOptionsContentViewGroupId(R.id.secondary_media_view)
                    .setCallToActionButtonId(R.id.secondary_call_to_action)
                    .build()
        } else if (adFormat == tech.jalvalor.core_sdk.core.AdFormat.RB) {
            // RB becomes 300x250 and switches to native_quaternary, which also binds a media
            // content view. The width val is assigned and read only here.
            height = 250
            width = 300
            val layoutParams2 = FrameLayout.LayoutParams(
                mintegralAdapter.dpToPx(context, 300f),
                mintegralAdapter.dpToPx(context, 250f)
            )
            layoutParams2.gravity = Gravity.CENTER
            frameLayout.layoutParams = layoutParams2
            crackleAd.width = width
            crackleAd.height = height

            nativeAdViewBinder =
                CrackleNativeAdViewBinder.Builder(R.layout.native_quaternary)
                    .setHeadlineTextViewId(R.id.secondary_headline)
                    .setBodyTextViewId(R.id.tertiary_body)
                    .setAdvertiserTextViewId(R.id.secondary_advertiser)
                    .setIconImageViewId(R.id.secondary_icon_image)
                    .setMediaContentViewGroupId(R.id.quaternary_media_content)
                    .setStarRatingContentViewGroupId(R.id.tertiary_star_rating_content)
                    .setOptionsContentViewGroupId(R.id.secondary_media_view)
                    .setCallToActionButtonId(R.id.secondary_call_to_action)
                    .build()
        }

        // Only the first campaign is rendered; the list is known to be non-empty because of the
        // early return above.
        val campaign = list[0]
        val nativeAd = mintegralAdapter.convertToCrackleNativeAd(
            campaign,
            mbBidNativeHandler,
            context
        )

        frameLayout.removeAllViews()
        // The view built from nativeAd with the chosen binder becomes the container's only child.
        val showNativeAd =
            mintegralAdapter.showNativeAd(context, nativeAd, nativeAdViewBinder)
        frameLayout.addView(showNativeAd)

        // Registers a two-element list, the container first and then the bid handler. The refresh
        // value falls back to 55 when refreshTime is not positive.
        MediationManager.addLoadedAd(
            context.applicationContext,
            mintegralAdapter.getName(),
            adFormat,
            listOf(frameLayout, mbBidNativeHandler),
            refreshTime.takeIf { it > 0 } ?: 55, className,
            crackleAd,
            tId.element
        )

        DelayHelper.delay(price, 1000.0, paidEventCallback)
        crackleAdViewAdListener.onAdLoaded(price)
    }

    /**
     * Removes the entries registered under the timestamped tId before running the impression
     * callback.
     */
    override fun onLoggingImpression(i: Int) {
        MediationManager.removeAdsForNetwork(tId.element)
        impressionCallback()
    }

    override fun onAdClick(campaign: Campaign?) {
        crackleAdViewAdListener.onAdClicked()
    }

    /**
     * Mirrors the empty-list path by releasing the handler first, but reports error code 0 with
     * the SDK message, or an empty string when the message is null.
     */
    override fun onAdLoadError(s: String?) {
        mbBidNativeHandler.bidRelease()
        crackleAdViewAdListener.onAdFailedToLoad(
            AdsError(
                0,
                s ?: ""
            )
        )
    }

    override fun onAdFramesLoaded(p0: MutableList<Frame?>?) {
        // No implementation needed
    }

}
