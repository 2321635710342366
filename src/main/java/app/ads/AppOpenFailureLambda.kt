/*
 * Turns an AdsError callback into a follow-up load: when invoked, it restarts the app-open
 * sequence load with the arguments captured at construction.
 */
package app.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class AppOpenFailureLambda(
    val context: Context,
    val config: AdUnitInfo,
    val adUnitId: String,
    val adListener: CrackleAdListener?,
    val price: Double,
    val isBidding: Boolean,
    val onShown: () -> Unit,
    val width: Int,
    val height: Int,
    val retryCount: Int,
    val bidResult: AdRequestInfo,
    val hasTimeout: Boolean,
    val networkName: String,
    val priority: Int,
    val ssp: InHouseInfo?,
) : (AdsError) -> Unit {
    override fun invoke(adsError: AdsError) {
        // The received adsError is not forwarded; loadWithSequence gets only the captured values,
        // including the same bidResult and retryCount unchanged.
        CrackleAppOpenAd.loader.loadWithSequence(context, config, adUnitId, adListener, price, isBidding, onShown, width, height, retryCount, bidResult, hasTimeout, networkName, priority, ssp)
    }
}
