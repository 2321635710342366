package ads.loader

import ad.vast.video.AdRequestCall
import ad.vast.video.TrackingPinger
import ad.vast.video.VastConstants
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

/**
 * Loads and parses a VAST video ad, then either shows it or reports it as loaded.
 */
class VideoAdLoader(
    private val video: CrackleRtbMrecVideo,
    private val adId: String,
    private val shouldShow: Boolean,
) {
    suspend fun load() {
        var loadReported = false
        try {
            video.adData = AdRequestCall(adId, 5).execute()
            video.isMrecSize.set(shouldShow)

            val ad = video.adData
            // Load fails when there is no ad, no group, or an empty extension list. A null
            // extension list does not fail here, because `null == true` is false.
            if (ad == null || ad.linear == null || ad.linear?.mediaFiles?.isEmpty() == true) {
                video.listener?.onAdLoadFailed()
                // Error URLs are pinged with code 401 only when the ad itself was parsed.
                ad?.errorUrls?.let { TrackingPinger.fireErrorUrls(it, 401) }
                return
            }

            // When the flag is false the ad is shown at once and no ordering happens. Otherwise it
            // is reported as loaded and ordering continues.
            if (!video.isMrecSize.get()) {
                video.show()
                return
            } else {
                video.listener?.onAdLoadSucceeded()
                loadReported = true
            }

            // The rank map is shared with the comparators through a mutable reference
            val rankMap = Ref.ObjectRef<Map<String, Int>>()
            // Rank is the position in PRIORITY_ORDER, so the first entry ranks 0. Unlisted types
            // get Int.MAX_VALUE and sort last, with ties broken by value.
            rankMap.element = VastConstants.videoMimeTypes.withIndex().associate { it.value to it.index }
            val selectedChildExt =
                ad.linear?.mediaFiles?.sortedWith(
                    compareBy(
                        { rankMap.element[it.type] ?: Int.MAX_VALUE },
                        { it.bitrate },
                    ),
                )?.first()
            // Replaces the map held by the shared reference before the reference is handed to the
            // end-card and icon comparators.
            rankMap.element = VastConstants.imageMimeTypes.withIndex().associate { it.value to it.index }
            video.endCards =
                ad.verifications
                    ?.sortedWith(TrackOrderComparator(rankMap))
                    ?.toList()
            video.privacyIcons = ad.icons.sortedWith(VastOrderComparator(rankMap.element))?.toList()

            if (video.endCards?.getOrNull(0)?.mimeType in VastConstants.imageMimeTypes &&
                video.endCards?.getOrNull(0)?.staticResourceUrl?.isNotEmpty() == true
            ) {
                val endCardKey = video.endCards?.getOrNull(0)!!.staticResourceUrl!!
            }
            if (video.privacyIcons?.getOrNull(0)?.staticResourceUrl != null) {
                val iconURL = video.privacyIcons?.getOrNull(0)!!.staticResourceUrl!!
            }
        } catch (th: Throwable) {
            // Cancellation is passed on; any other throwable, including one from show(), is
            // reported as a load failure unless the ad was already reported as loaded.
            if (th is CancellationException) throw th
            if (!loadReported) video.listener?.onAdLoadFailed()
        }
    }
}
