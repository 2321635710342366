package tech.jalvalor.mintegral

import com.mbridge.msdk.out.MBSplashHandler

/**
 * Readiness probe for waitUntilAdReady, asking the handler about this placement id.
 */
internal class SplashReadyCheck(
    private val splashHandler: MBSplashHandler,
    private val placementId: String
) : () -> Boolean {
    override fun invoke(): Boolean = splashHandler.isReady(placementId)
}
