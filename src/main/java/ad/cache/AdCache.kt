package ad.cache

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdMeta
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.SdkConfig
import tech.jalvalor.core_sdk.core.ServerInfo
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * The SDK's state in this process: the config read from the store (CrackleSdkInitializer), the
 * SSP adapters found and those that reported init (CrackleSdk), the shared list of loaded ads
 * (MediationManager.addLoadedAd), the ads handed out, and the stored in-house and notice data.
 */
object AdCache {
    var config: SdkConfig = defaultConfig()
    val packageName = AtomicReference("")
    val countryCodeRef = AtomicReference("")
    var serverInfo = ServerInfo()
    var adMeta = AdMeta()
    var gamParameters = GamParameters()

    /** Every SSP adapter found by class name, by SSP name. */
    val sspClassExist = ConcurrentHashMap<String, SSP>()

    /** The adapters that reported init, by SSP name. */
    val initializedSsps = ConcurrentHashMap<String, SSP>()

    /** Loaded ads waiting to be shown, highest eCPM first. */
    val cachedAds = CopyOnWriteArrayList<CacheAd>()

    /** Ads taken from the cache and not yet done with. */
    val activeAds = CopyOnWriteArrayList<CacheAd>()

    /**
     * The unit of the config with this format and id; else the format's default unit; else a unit
     * of this format and id with default settings.
     */
    fun getAdUnitInfo(adFormat: AdFormat, adUnitId: String): AdUnitInfo {
        val units = config.b.backing
        return units.firstOrNull { it.a == adFormat.type && it.b == adUnitId }
            ?: units.firstOrNull { it.a == adFormat.type }
            ?: AdUnitInfo(adFormat.type, adUnitId)
    }

    /** Today's date (UTC) as "dd-MM-yyyy", the key of the day's counters (AdStats). */
    fun currentKey(): String {
        val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return dateFormat.format(Date())
    }
}
