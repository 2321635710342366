/*
 * Reloads an app-open ad when invoked, reading context, unit info, listener and bid price from the
 * held CrackleAppOpenAd at call time, with a fresh request id.
 */
package app.ads

import ad.cache.AdRequestTracker
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import callbacks.ImpressionCallback

class AppOpenLoadAndCacheRef(
    receiver: CrackleAppOpenAd,
) : ImpressionCallback {
    private val receiver = receiver
    override fun invoke() {
        CrackleAppOpenAd.loader.load(
            receiver.context,
            receiver.adUnitInfo,
            AdRequestTracker.newRequestId(),
            receiver.listener,
            receiver.bidPrice,
        )
    }
}
