/*
 * On invoke, reports an impression to AdStats from the stored unit value, the possibly null
 * in-house info, the context and the SSP's current name.
 */
package app.ads

import android.content.Context
import ad.cache.AdStats
import callbacks.ImpressionCallback
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.ssp.SSP

class SspStartAction(
    private val context: Context,
    private val config: AdUnitInfo,
    private val ssp: SSP,
    private val callback: InHouseInfo?
) :
    ImpressionCallback {
    override fun invoke() {
        AdStats.recordImpression(config.b, callback, context, ssp.getName())
    }
}
