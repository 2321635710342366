/*
 * Fetches the native ad's markup from its data URI, stores it as the ad's HTML and then processes
 * it, and any throw ends the call quietly.
 */
package ads.loader

import network.UrlContentFetcher
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbNative

internal class NativeAdUrlLoader(
    private val nativeAd: CrackleRtbNative,
) {
    suspend operator fun invoke() {
        try {
            val adm = UrlContentFetcher.fetch(
                nativeAd.data.uri?.toString().orEmpty()
            )

            nativeAd.html = adm
            CrackleRtbNative.processAdm(nativeAd)
        } catch (_: Throwable) {
        }
    }
}
