package app.ads

import android.content.Context

import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdRequestInfo

/**
 * Per-request loader for native view ads. Each invoke forwards the bound settings plus fields of
 * the current AdRequestInfo to AdLoaderHelper.loadNativeAdFromSsp.
 */
internal class ViewAdLoadAction(
    private val loader: Pair<List<String>, List<String>>,
    private val ssp: SSP,
    private val context: Context,
    private val adRequest: AdUnitInfo,
    private val adUnitId: String,
    private val viewListener: CrackleAdViewAdListener?,
    private val bidPrice: Double,
    private val isBidding: Boolean,
    private val onShown: () -> Unit,
    private val width: Int,
    private val height: Int,
    private val index: Int,
    private val flag: Boolean,
    private val placement: String,
    private val adType: Int,
) : (AdRequestInfo) -> Unit {
    override fun invoke(current: AdRequestInfo) {
        // The bid's unit, price and the bid itself go in, and the load counts as the last one.
        AdLoaderHelper.loadNativeAdFromSsp(
            ssp,
            context,
            adRequest,
            adUnitId,
            viewListener,
            bidPrice,
            isBidding,
            onShown,
            width,
            height,
            index,
            flag,
            placement,
            adType,
            current.placementId,
            current.price,
            current,
            loader.first,
            true,
        )
    }
}
