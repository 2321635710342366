package tech.jalvalor.core_sdk.ads.nativeads

import android.content.Context
import android.view.ViewGroup
import ad.cache.AdCache
import java.util.concurrent.ConcurrentHashMap
import tech.jalvalor.core_sdk.ads.CrackleAdLoader

/**
 * The native ads an SSP served through Google Ad Manager, with the loader of each, kept until the
 * app shows them (MediationManager.addGamNativeAd).
 */
object CrackleGamNativeAdView {
    val cacheNativeAd: MutableList<Pair<CrackleAdLoader, CrackleNativeAd>> = java.util.concurrent.CopyOnWriteArrayList()

    /** The cached ads that Google responses have taken, by response id. */
    private val shownNativeAds = ConcurrentHashMap<String, Pair<CrackleAdLoader, CrackleNativeAd>>()

    /**
     * Renders the ad of a Google response in the binder's layout through the SSP that loaded it. The
     * adapter never learns Google's response id, so a response takes the oldest cached ad at its
     * first show (responses and ads pair up in load order) and keeps it. Throws when none is left.
     */
    fun showNativeAd(context: Context, responseId: String, binder: CrackleNativeAdViewBinder): ViewGroup {
        val ad = synchronized(this) {
            shownNativeAds.getOrPut(responseId) {
                cacheNativeAd.firstOrNull()?.also { cacheNativeAd.remove(it) }
                    ?: throw IllegalStateException("No native ad for response $responseId")
            }.second
        }
        val ssp = AdCache.initializedSsps[ad.name] ?: throw IllegalStateException("SSP ${ad.name} not initialized")
        return ssp.showNativeAd(context, ad, binder)
    }

    /** Destroys the ad a response has shown, with its loader. */
    fun destroyNativeAd(responseId: String) {
        shownNativeAds.remove(responseId)?.first?.destroy()
    }
}
