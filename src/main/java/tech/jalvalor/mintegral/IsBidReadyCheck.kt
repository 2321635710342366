/*
 * Reads isBidReady on every call, so it reflects the handler's current state.
 */
package tech.jalvalor.mintegral

import com.mbridge.msdk.out.MBBidRewardVideoHandler

internal class IsBidReadyCheck(
    private val handler: MBBidRewardVideoHandler
) : () -> Boolean {
    override fun invoke(): Boolean = handler.isBidReady
}
