package app.ads

import android.content.Context

import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.InHouseInfo

import zd.q_2

/**
 * Per-request loader for native view ads. Each invoke forwards the bound settings plus fields of
 * the current AdRequestInfo to AdLoaderHelper.loadUnifiedAdFromSsp.
 */
internal class ViewAdLoadAction(
    private val loader: q_2,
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
        // The whole request goes in as inHouseInfoCurrent alongside two of its fields, and
        // isNative is always true for this action.
        AdLoaderHelper.loadUnifiedAdFromSsp(
            ssp = ssp,
            context = context,
            adRequest = adRequest,
            adUnitId = adUnitId,
            viewListener = viewListener,
            bidPrice = bidPrice,
            isBidding = isBidding,
            onShown = onShown,
            width = width,
            height = height,
            index = index,
            flag = flag,
            placement = placement,
            adType = adType,
            index2 = current.i,
            inHouseInfo = current.p,
            inHouseInfoCurrent = current,
            adsList = loader.c() as List<InHouseInfo>,
            isNative = true,
        )
    }
}
