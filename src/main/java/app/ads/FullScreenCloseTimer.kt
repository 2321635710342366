/*
 * Counts down a full-screen ad's close delay in one-second ticks, stores the remaining time in the
 * activity and shows whole seconds in its timer label. When the count ends, the label becomes a
 * bold ✕; tapping it notifies the dismiss and reward listeners on the main thread and finishes the
 * activity. If the label is missing, ErrorReporter gets a report instead.
 */
package app.ads

import ad.cache.ErrorReporter
import android.graphics.Typeface
import android.os.CountDownTimer
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import app.resources2.StringIds
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.ads.CrackleFullScreenActivity
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

class FullScreenCloseTimer(
    private val activity: CrackleFullScreenActivity,
    millisInFuture: Long
) : CountDownTimer(millisInFuture, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        activity.remainingTimeMillis = millisUntilFinished
        if (activity.timerView != null) {
            // Adding 1 rounds the shown seconds up: 4500 ms left gives 4500/1000+1 = 5, and 999 ms
            // gives 1, so the label shows no 0 while ticking.
            val second = (millisUntilFinished / 1000 + 1).toInt()
            activity.timerView?.text = activity.getString(StringIds.stringSecond, second)
        } else {
            ErrorReporter.reportError(
                "onTick NOT INITIALIZED", "onTick_EXCEPTION"
            )
        }
    }

    override fun onFinish() {
        activity.remainingTimeMillis = 0
        // Once the countdown ends, the timer label turns into a close button.
        activity.timerView?.let {
            it.text = "✕"
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            it.typeface = Typeface.DEFAULT_BOLD

            it.setOnClickListener { v -> onCloseClicked(activity, v) }
        } ?: ErrorReporter.reportError(
            "onFinish NOT INITIALIZED", "onFinish_EXCEPTION"
        )
    }

    companion object {
        fun notifyAdDismissedAndRewarded() {
            CrackleFullScreenActivity.crackleAdListener?.onAdDismissed()
            // Every close tap sends a default CrackleReward to the static reward listener, right
            // after the dismiss call.
            CrackleFullScreenActivity.crackleUserRewardListener?.onUserRewarded(
                CrackleReward()
            )
        }

        fun onCloseClicked(activity: CrackleFullScreenActivity, v: View?) {
            TaskExecutor.runOnMainThread { notifyAdDismissedAndRewarded() }
            activity.finish()
        }
    }
}
