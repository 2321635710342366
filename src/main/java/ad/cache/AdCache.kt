package ad.cache

import android.content.Context
import android.os.Bundle
import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdMeta
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.SdkConfig
import tech.jalvalor.core_sdk.core.ServerInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.network.ApiClient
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

    /** Whether in-house ads came with the remote settings (SdkInitTask), so they may be picked. */
    @Volatile
    var inHouseReady = false

    /** The next ad unit id to hand out per unit and format, for units that rotate several ids. */
    val cache = ConcurrentHashMap<String, Int>()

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
    fun getAdUnitInfo(adFormat: AdFormat, adUnitId: String?): AdUnitInfo {
        val units = config.b.backing
        return units.firstOrNull { it.a == adFormat.type && it.b == adUnitId }
            ?: units.firstOrNull { it.a == adFormat.type }
            ?: AdUnitInfo(adFormat.type, adUnitId ?: "")
    }


    /** Replaces the config in memory (SdkPreferences.fetchAndSaveApiData, before it is stored). */
    fun updateSdkConfig(sdkConfig: SdkConfig) {
        config = sdkConfig
    }

    /**
     * The value that follows prefix (such as "s5=" or "fai=") in a composite key or parameter
     * string, up to the next comma; empty when the prefix is absent.
     */
    fun extractParam(source: String, prefix: String): String {
        val start = source.indexOf(prefix)
        if (start < 0) return ""
        return source.substring(start + prefix.length).substringBefore(',')
    }

    /** Whether a failed load of this unit is tried again (u), up to its retry count z. */
    fun shouldRetryLoad(adUnitInfo: AdUnitInfo): Boolean = adUnitInfo.u

    /** Whether this unit's ad is loaded again once one is taken, shown or failed to show (w). */
    fun isRefreshable(adUnitInfo: AdUnitInfo): Boolean = adUnitInfo.w

    /** Stores the loaded-ad list and the rest of the state on IO (MediationManager.addLoadedAd). */
    fun persist(context: Context) {
        CoroutineScope(Dispatchers.IO).launch { SdkPreferences(context).persist() }
    }

    /**
     * Checks again which SSPs the server keeps on (MediationManager.processGamInteraction): a
     * forced check fetches the server config whatever its schedule says.
     */
    fun checkSspStatus(context: Context, forceFetch: Boolean, bypassInterval: Boolean) {
        CoroutineScope(Dispatchers.IO).launch { ServerConfigFetcher(forceFetch, bypassInterval, context).fetch() }
    }

    /**
     * Decrypts a server answer (the ad-unit config and the in-house config, which
     * SdkStringUtils.splitKeyAndIv cuts into its 16-character IV and the rest): AES/GCM of the
     * Base64 ciphertext with a 128-bit tag, under the key a run sets in ApiClient.configKey (its
     * UTF-8 bytes). With no key set this gives "{}", which the callers treat as an empty answer. A
     * changed ciphertext or tag throws AEADBadTagException.
     */
    fun fetchApiResponse(cipherText: String, iv: String): String {
        val key = ApiClient.configKey ?: return "{}"
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"), GCMParameterSpec(128, iv.toByteArray()))
        return String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)))
    }

    /**
     * The GAM parameters carried encrypted in an ad response (MediationManager.processGamInteraction):
     * decrypted as the server's answers are.
     */
    fun buildAdRequest(encrypted: String, iv: String): String = fetchApiResponse(encrypted, iv)

    /** Today's date (UTC) as "dd-MM-yyyy", the key of the day's counters (AdStats). */
    fun currentKey(): String {
        val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return dateFormat.format(Date())
    }

    /**
     * The extras handed to an SSP load (the loaders' last Bundle argument): the SSP, the unit id it
     * loads, the price, the round's SSP sequence, whether a bidding caller waits, and the list the
     * loader passes beside them. The adapters pass string extras on as request targeting.
     */
    fun buildLoadParams(
        context: Context, ssp: SSP, adUnitId: String, price: Double, sspSequence: String,
        isBiddingCall: Boolean, ssps: Any?
    ): Bundle = Bundle().apply {
        putString("ssp", ssp.getName())
        putString("ad_unit_id", adUnitId)
        putString("price", price.toString())
        putString("ssp_sequence", sspSequence)
        putString("bidding", isBiddingCall.toString())
        putString("ssps", (ssps as? Iterable<*>)?.joinToString(",") { (it as? SSP)?.getName() ?: it.toString() } ?: "")
    }
}
