package tech.jalvalor.core_sdk.ads.nativeads

import tech.jalvalor.core_sdk.ads.CrackleAdLoader

/**
 * The native ads an SSP served through Google Ad Manager, with the loader of each, kept until the
 * app shows them (MediationManager.addGamNativeAd).
 */
object CrackleGamNativeAdView {
    val cacheNativeAd: MutableList<Pair<CrackleAdLoader, CrackleNativeAd>> = java.util.concurrent.CopyOnWriteArrayList()
}
