/*
 * Loads a view ad from one SSP once a bid result arrives. Each invoke sends the captured request
 * state to AdViewLoader.loadSspAd, along with the bid's placementId, its price and the bid itself.
 */
package app.ads

import tech.jalvalor.core_sdk.core.AdFormat
import android.content.Context

import java.util.concurrent.atomic.AtomicBoolean

import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP


/**
 * shownFlag is the caller's own AtomicBoolean passed by reference, so any set made during
 * loadSspAd is seen by every other holder. onShown and onComplete go in as separate callbacks.
 */
internal class ViewAdShowAction(
    private val loader: Pair<List<String>, List<String>>,
    private val ssp: SSP,
    private val context: Context,
    private val shownFlag: AtomicBoolean,
    private val adRequest: AdUnitInfo,
    private val adList: List<AdFormat>,
    private val adUnitId: String,
    private val viewListener: CrackleAdViewAdListener?,
    private val bidPrice: Double,
    private val isBidding: Boolean,
    private val onShown: () -> Unit,
    private val onComplete: () -> Unit,
    private val width: Int,
    private val height: Int,
    private val index: Int,
    private val showFlag: Boolean,
    private val placement: String,
    private val attempt: Int,
    private val error: InHouseInfo?,
) : (AdRequestInfo) -> Unit {
    override fun invoke(current: AdRequestInfo) {
        // Only the first list of loader is passed, and the final argument is always true.
        AdViewLoader.loadSspAd(
            ssp,
            context,
            shownFlag,
            adRequest,
            adList,
            adUnitId,
            viewListener,
            bidPrice,
            isBidding,
            onShown,
            onComplete,
            width,
            height,
            index,
            showFlag,
            placement,
            attempt,
            error,
            current.placementId,
            current.price,
            current,
            loader.first,
            true,
        )
    }
}
