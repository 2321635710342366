package ad.cache

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import tech.jalvalor.core_sdk.core.TaskExecutor

/**
 * The ad attribution badge that the banner views put over an SSP's ad when the config and the
 * SSP allow it: the SSP's name in a 7dp oval at the bottom centre (as ZZS10 draws its own).
 */
object NoOpCallback {
    fun addAttribution(context: Context, view: ViewGroup, sspName: String) {
        TaskExecutor.runOnMainThread {
            try {
                val badge = TextView(context).apply {
                    text = sspName
                    textSize = 5f
                    setTextColor(0xFFFFFFFF.toInt())
                    elevation = 1.5f
                    gravity = Gravity.CENTER
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(Color.argb((255 * 0.2).toInt(), 0, 0, 0))
                    }
                }
                val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7f, context.resources.displayMetrics).toInt()
                view.addView(badge, FrameLayout.LayoutParams(size, size, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
            } catch (t: Throwable) {
                ErrorReporter.reportError(t.stackTraceToString(), "ADD_AD_ATTR_EXCEPTION")
            }
        }
    }

    /** Removes the first badge (TextView) of the view. */
    fun removeAttribution(view: ViewGroup) {
        TaskExecutor.runOnMainThread {
            try {
                for (i in 0 until view.childCount) {
                    if (view.getChildAt(i) is TextView) {
                        view.removeViewAt(i)
                        break
                    }
                }
            } catch (t: Throwable) {
                ErrorReporter.reportError(t.stackTraceToString(), "REMOVE_AD_ATTR_EXCEPTION")
            }
        }
    }
}
