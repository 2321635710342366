/*
 * Hosts a full-screen ad whose content arrives through companion fields: either a ready ViewGroup,
 * reparented under a round countdown badge, or a callback that fills the activity itself. On the
 * view path, FullScreenCloseTimer drives the countdown; it is cancelled on pause and restarted
 * from remainingTimeMillis on resume. Back presses are ignored. Failures while creating, timing or
 * destroying are sent to ErrorReporter. Failures in create or timer start also notify the
 * listeners and finish the activity.
 */
package tech.jalvalor.core_sdk.ads

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.Keep
import app.ads.FullScreenCloseTimer
import ad.cache.AdCache
import ad.cache.ErrorReporter
import java.lang.ref.WeakReference
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP

@Keep
class CrackleFullScreenActivity : Activity() {

    private var countDownTimer: CountDownTimer? = null
    /**
     * Set from adDurationInSec only on the ad-view path; for example, 5 seconds gives 5000.
     * onResume restarts the timer only while this is above zero, so the callback path never gets a
     * timer.
     */
    @JvmField
    var remainingTimeMillis: Long = 0
    lateinit var timerView: TextView

    companion object {
        @JvmField
        var crackleAdListener: CrackleAdListener? = null
        @JvmField
        var crackleUserRewardListener: CrackleUserRewardListener? = null
        /**
         * Held weakly so the companion does not keep the view or callback alive; if both have been
         * collected by onCreate, the show fails.
         */
        @JvmField
        var adViewGroupRef: WeakReference<ViewGroup>? = null
        @JvmField
        var adShowCallbackRef: WeakReference<(Any?) -> Unit>? = null
        @JvmField
        var adCleanupRef: WeakReference<Any>? = null
        @JvmField
        var adDurationInSec = 0
        @JvmField
        var sspName: String? = null
    }

    /**
     * Empty override without super, so the back button cannot close the ad.
     */
    override fun onBackPressed() {}

    @SuppressLint("UseKtx")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        runCatching {
            val root = FrameLayout(this)
            val adView = adViewGroupRef?.get()
            val adShowCallback = adShowCallbackRef?.get()
            // With neither reference available there is nothing to show. The error is reported
            // with the SSP name and duration, the listener gets onAdFailedToShow, and the activity
            // closes.
            if (adView == null && adShowCallback == null) {
                ErrorReporter.reportError("?sspName=$sspName&adTime=$adDurationInSec", "FSN_AD_VIEW_NULL_EXCEPTION")
                crackleAdListener?.onAdFailedToShow(AdErrors.internalError)
                finish()
                return
            }
            if (adView != null) {
                remainingTimeMillis = adDurationInSec * 1000L
                (adView.parent as? ViewGroup)?.removeView(adView)
                root.addView(adView)
                val countdown = TextView(this)
                val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, countdown.resources.displayMetrics).toInt()
                val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, countdown.resources.displayMetrics).toInt()
                // The badge is 30 dp square with 8 dp side margins. Its top margin comes from
                // AdCache.config.am, and AdCache.config.al picks the corner: 0 means top start,
                // any other value top end.
                val topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AdCache.config.am.toFloat(), countdown.resources.displayMetrics).toInt()
                val gravity = if (AdCache.config.al == 0) Gravity.START or Gravity.TOP else Gravity.END or Gravity.TOP
                countdown.layoutParams = FrameLayout.LayoutParams(size, size, gravity).apply {
                    marginStart = margin; marginEnd = margin; this.topMargin = topMargin
                }
                countdown.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.WHITE) }
                countdown.gravity = Gravity.CENTER
                countdown.setTextColor(Color.BLACK)
                countdown.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
                countdown.elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, countdown.resources.displayMetrics)
                countdown.setShadowLayer(6f, 0f, 4f, Color.WHITE)
                timerView = countdown
                root.addView(countdown)
                // onAdDisplayed fires only on the ad-view path, before the timer starts and the
                // content is set.
                crackleAdListener?.onAdDisplayed()
                startTimer()
                setContentView(root)
            } else if (adShowCallback != null) {
                setContentView(root); adShowCallback.invoke(this)
            }
        }.onFailure {
            ErrorReporter.reportError(it.stackTraceToString(), "FULL_SCREEN_ON_CREATE_EXCEPTION")
            crackleAdListener?.onAdFailedToShow(AdErrors.internalError)
            finish()
        }
    }

    override fun onDestroy() {
        runCatching {
            countDownTimer?.cancel()
            // Cleanup depends on the type. A CrackleNativeAd goes to the SSP registered under
            // sspName. A WebView is stopped, blanked and destroyed inside its own runCatching, so
            // an error there never reaches the outer report.
            when (val view = adCleanupRef?.get()) {
                is CrackleNativeAd -> (AdCache.initializedSsps[sspName] as? SSP)?.destroyNativeAd(view)
                is WebView -> runCatching { view.stopLoading(); view.loadUrl("about:blank"); view.clearHistory(); view.removeAllViews(); view.destroy() }
            }
        }.onFailure { ErrorReporter.reportError(it.stackTraceToString(), "FULL_SCREEN_ON_DESTROY_EXCEPTION") }
        super.onDestroy()
    }

    override fun onPause() { super.onPause(); countDownTimer?.cancel() }
    override fun onResume() { super.onResume(); if (remainingTimeMillis > 0) startTimer() }

    private fun startTimer() {
        // Any running timer is cancelled first, so only one counts down. If starting fails, the
        // listeners still get onAdDismissed and onUserRewarded with a default CrackleReward before
        // the activity finishes.
        runCatching { countDownTimer?.cancel(); countDownTimer = FullScreenCloseTimer(this, remainingTimeMillis).start() }
            .onFailure {
                ErrorReporter.reportError(it.stackTraceToString(), "FULL_SCREEN_START_TIMER_EXCEPTION")
                TaskExecutor.runOnMainThread { crackleAdListener?.onAdDismissed(); crackleUserRewardListener?.onUserRewarded(CrackleReward()) }
                finish()
            }
    }
}
