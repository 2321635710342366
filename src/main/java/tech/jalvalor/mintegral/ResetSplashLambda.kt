/*
 * Clears the shared ZZS5.isAppOpenAdCalled flag, then destroys the splash handler.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS5
import com.mbridge.msdk.out.MBSplashHandler

class ResetSplashLambda(
    private val handler: MBSplashHandler
) : () -> Unit {
    override fun invoke() {
        ZZS5.isAppOpenAdCalled.set(false)
        handler.onDestroy()
    }
}
