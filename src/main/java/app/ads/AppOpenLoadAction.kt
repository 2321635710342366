/*
 * Reloads the receiver's app-open ad through the shared loader, generating a new request id on
 * each call.
 */
package app.ads

import ad.cache.AdRequestTracker
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd

class AppOpenLoadAction(private val receiver: CrackleAppOpenAd) : () -> Unit {
    override fun invoke() {
        CrackleAppOpenAd.loader.load(receiver.context, receiver.adUnitInfo, AdRequestTracker.newRequestId(), receiver.listener, receiver.bidPrice)
    }
}
