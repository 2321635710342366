package timer

import android.graphics.Rect
import android.view.View

/** Polls [view] every [periodMs] and runs [onViewable] once the view has been on screen for a whole period. */
class PollTimer(private val view: View, private val onViewable: Runnable, private val periodMs: Long) : PeriodicTask() {
    override val runnable: Runnable = object : Runnable {
        private var seen = false

        override fun run() {
            val onScreen = view.isShown && view.getGlobalVisibleRect(Rect())
            if (onScreen && seen) {
                onViewable.run()
            } else {
                seen = onScreen
                handler.postDelayed(this, periodMs)
            }
        }
    }

    fun start() {
        handler.postDelayed(runnable, periodMs)
    }
}
