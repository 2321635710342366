/*
 * Builds an ad request from the interstitial's markup with a fixed argument of 5 and returns what
 * execute gives back.
 */
package ads.loader

import ad.vast.video.AdRequestCall
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd

internal suspend fun interstitialLoadCoroutine(interstitialAd: CrackleRtbInterstitialAd): Any? {
    return AdRequestCall(
        interstitialAd.adMarkup,
        5
    ).execute()
}
