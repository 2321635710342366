/*
 * Casts placementId to String and asks the handler whether that placement is ready.
 */
package tech.jalvalor.mintegral

import com.mbridge.msdk.out.MBSplashHandler

class IsSplashReadyLambda(
    private val handler: MBSplashHandler,
    private val placementId: Any
) : () -> Boolean {
    override fun invoke() = handler.isReady(placementId as String)
}
