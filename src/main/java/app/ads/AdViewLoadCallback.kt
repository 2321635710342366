package app.ads

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import zd.q_2

/**
 * Runs once for each AdRequestInfo it receives and loads a banner from sspDef using the captured
 * state of the sequence.
 */
class AdViewLoadCallback(
    private val data: q_2<*, *>,
    private val sspDef: SSP,
    private val context: Context,
    private val externallyLoadedAd: AtomicBoolean,
    private val adUnitInfo: AdUnitInfo,
    private val orderedSources: List<*>,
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
    private val externalAdInfoId: String?,
    private val attempt: Int,
    private val inHouseInfo: InHouseInfo
) : (AdRequestInfo) -> Unit {
    override fun invoke(adInfo: AdRequestInfo) {
        // adInfo.i and adInfo.p are passed separately as well as adInfo itself. data.c() is cast
        // unchecked to List<*>, and alreadyRestricted is always true from this path.
        MediationLoader.loadBannerFromSsp(sspDef, context, externallyLoadedAd, adUnitInfo, orderedSources, adUnitId, externalListener, externalRevenue, autoReload, onAdLoaded, onAdFailedToLoad, sspIndex, adIndex, loadFailCallback, shouldUpdateSsp, externalAdInfoId, attempt, inHouseInfo, adInfo.i, adInfo.p, adInfo, data.c() as List<*>, alreadyRestricted = true)
    }
}
