/*
 * Cleanup for a rewarded bid: clears ZZS5.isRewardedAdCalled, then empties the handler's video
 * cache.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS5
import com.mbridge.msdk.out.MBBidRewardVideoHandler

internal class BidCacheCleaner(
    private val handler: MBBidRewardVideoHandler
) : () -> Unit {
    override fun invoke() {
        ZZS5.isRewardedAdCalled.set(false)
        handler.clearVideoCache()
    }
}
