/*
 * Provides extension functions that destroy or display ads served by Google ad views and native
 * ads, handing the work to the core SDK keyed by each ad's response id. Banners are torn down
 * through the imported destroyAdView helper. To display a native ad, the view ids already set on
 * the NativeAdView are copied into a binder, the SDK builds a view from it, and that view replaces
 * the NativeAdView's children. Native-ad failures are reported with a shortened stack trace
 * instead of being thrown.
 */
package tech.jalvalor.customadapter

import android.content.Context

import androidx.annotation.Keep

import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

import tech.jalvalor.core_sdk.ads.nativeads.CrackleGamNativeAdView
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.MediationManager

import adview.destroyAdView

@Keep
class Extensions {
    @Keep
    object Helper {
        fun AdView.destroyCrackleAd() {
            destroyAdView()
        }

        fun AdManagerAdView.destroyCrackleAd() {
            destroyAdView()
        }

        fun NativeAd.destroyCrackleAd() {
            try {
                CrackleGamNativeAdView.destroyNativeAd(
                    responseInfo?.responseId.orEmpty()
                )
            } catch (th: Throwable) {
                // Only the first ten lines of the stack trace are sent, which keeps the report
                // short.
                val error = th.stackTraceToString().lines().take(10).joinToString("\n")
                MediationManager.reportSspException(
                    error,
                    "adapter=s3&av=1.2.4.0"
                )
            }
        }

        fun NativeAdView.setCrackleNativeAd(context: Context, nativeAd: NativeAd, layoutId: Int) {
            try {
                // Only ads served through the Crackle adapter are rendered here
                if (nativeAd.responseInfo?.mediationAdapterClassName != "tech.jalvalor.customadapter.CrackleMediationAdapter") {
                    // Ads from any other adapter leave this view and its children untouched.
                    return
                }
                val viewUid = nativeAd.responseInfo?.responseId.orEmpty()
                // Asset views that are null are skipped, so the binder gets ids only for the views
                // that are present.
                val nativeAdViewBinder = CrackleNativeAdViewBinder.Builder(layoutId).apply {
                    headlineView?.run { setHeadlineTextViewId(id) }
                    bodyView?.run { setBodyTextViewId(id) }
                    advertiserView?.run { setAdvertiserTextViewId(id) }
                    iconView?.run { setIconImageViewId(id) }
                    callToActionView?.run { setCallToActionButtonId(id) }
                    starRatingView?.run { setStarRatingContentViewGroupId(id) }
                    mediaView?.run { setMediaContentViewGroupId(id) }
                }.build()

                val viewGroup =
                    CrackleGamNativeAdView.showNativeAd(context, viewUid, nativeAdViewBinder)

                // Clearing the children first means repeated calls replace the rendered ad instead
                // of stacking copies.
                removeAllViews()
                addView(viewGroup)
            } catch (th: Throwable) {
                val error = th.stackTraceToString().lines().take(10).joinToString("\n")
                MediationManager.reportSspException(
                    error,
                    "adapter=s3&av=1.2.4.0"
                )
            }
        }
    }
}
