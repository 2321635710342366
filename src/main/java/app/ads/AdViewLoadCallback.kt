/*
 * Turns a bid result into a banner load from one SSP. When invoked with an AdRequestInfo, it hands
 * the captured load state and that bid to MediationLoader.loadBannerFromSsp. The context, sources,
 * listener, indexes and attempt count pass through as stored, so the load sequence resumes at the
 * position this callback was built for.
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

class AdViewLoadCallback(
    private val data: Pair<List<String>, List<String>>,
    private val sspDef: SSP,
    private val context: Context,
    private val externallyLoadedAd: AtomicBoolean,
    private val adUnitInfo: AdUnitInfo,
    private val orderedSources: List<AdFormat>,
    private val adUnitId: String,
    private val externalListener: CrackleAdViewAdListener?,
    private val externalRevenue: Double,
    private val autoReload: Boolean,
    private val onAdLoaded: () -> Unit,
    private val onAdFailedToLoad: () -> Unit,
    private val sspIndex: Int,
    private val adIndex: Int,
    private val loadFailCallback: Int,
    private val shouldUpdateSsp: Boolean,
    private val externalAdInfoId: String,
    private val attempt: Int,
    private val inHouseInfo: InHouseInfo?
) : (AdRequestInfo) -> Unit {
    /**
     * Placement id and price are read from the adInfo given to this call rather than stored, so
     * each invocation reflects its own bid; data.first supplies the list argument from the pair
     * captured at construction.
     */
    override fun invoke(adInfo: AdRequestInfo) {
        // The bid's unit and price are passed separately as well as the bid itself, and the
        // frequency-cap record flag is always true from this path.
        MediationLoader.loadBannerFromSsp(sspDef, context, externallyLoadedAd, adUnitInfo, orderedSources, adUnitId, externalListener, externalRevenue, autoReload, onAdLoaded, onAdFailedToLoad, sspIndex, adIndex, loadFailCallback, shouldUpdateSsp, externalAdInfoId, attempt, inHouseInfo, adInfo.placementId, adInfo.price, adInfo, data.first, true)
    }
}
