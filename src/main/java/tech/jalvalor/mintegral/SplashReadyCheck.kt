/*
 * Adapts an MBSplashHandler into a no-argument Boolean function that reports whether the stored
 * placement is ready.
 */
package tech.jalvalor.mintegral

import com.mbridge.msdk.out.MBSplashHandler

class SplashReadyCheck(
    private val mbSplashHandler: MBSplashHandler,
    private val placementId: String
) : () -> Boolean {
    override fun invoke(): Boolean {
        return mbSplashHandler.isReady(placementId)
    }
}
