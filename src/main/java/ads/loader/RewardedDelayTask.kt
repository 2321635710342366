/*
 * Suspends on an AdRequestCall built from the ad's markup as it is when run is called, with 30 as
 * the second argument.
 */
package ads.loader

import ad.vast.video.AdRequestCall
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd

class RewardedDelayTask(private val ad: CrackleRtbRewardedAd) {
    suspend fun run() =
        AdRequestCall(ad.adMarkup, 30).execute()
}
