package tech.jalvalor.s13

import android.content.Context
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * Counts a banner's impression when its wrapper is first about to be drawn: the impression
 * callback runs once and the impression URLs at index 2 of the in-house response ("~~~"
 * between URLs) are pinged.
 */
class PreDrawListener(
    private val view: View,
    private val wrapper: FrameLayout,
    private val network: () -> Unit,
    private val response: List<*>,
    private val ssp: ZZS13,
    private val viewListener: CrackleAdViewAdListener?,
    private val context: Context
) : ViewTreeObserver.OnPreDrawListener {
    private val fired = AtomicBoolean(false)

    override fun onPreDraw(): Boolean {
        if (fired.compareAndSet(false, true)) {
            wrapper.viewTreeObserver.removeOnPreDrawListener(this)
            network()
            ssp.firePings(response.getOrNull(2)?.toString() ?: "")
        }
        return true
    }
}
