package tech.jalvalor.mintegral

import com.mbridge.msdk.out.MBSplashHandler

class SplashReadyCheck(
    private val mbSplashHandler: MBSplashHandler,
    private val placementId: String
) : () -> Boolean {
    /**
     * Asks the handler on every call, so each check reflects current readiness.
     */
    override fun invoke(): Boolean {
        return mbSplashHandler.isReady(placementId)
    }
}
