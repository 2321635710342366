/*
 * Clears ZZS5.isAppOpenAdCalled before destroying the splash handler, so no further app open state
 * stays held.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS5
import com.mbridge.msdk.out.MBSplashHandler

internal class SplashHandlerReleaser(
    private val splashHandler: MBSplashHandler
) : () -> Unit {
    override fun invoke() {
        ZZS5.isAppOpenAdCalled.set(false)
        splashHandler.onDestroy()
    }
}
