/*
 * Records an impression when invoked, passing adUnitInfo.b, the InHouseInfo, the context and the
 * SSP's name to AdStats.recordImpression.
 */
package app.ads

import android.content.Context
import ad.cache.AdStats
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.ssp.SSP

/** Calls AdStats.recordImpression(adUnitId, InHouseInfo, context, sspName). */
class SspInitAction(
    val context: Context,
    val adUnitInfo: AdUnitInfo,
    val sspSource: SSP,
    val ssp: InHouseInfo?,
) : () -> Unit {
    override fun invoke(): Unit {
        AdStats.recordImpression(adUnitInfo.b, ssp, context, sspSource.getName())
        return Unit
    }
}
