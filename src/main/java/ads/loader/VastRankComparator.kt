/*
 * Orders trackers by the mapped priority of their mimeType, ascending. Unmapped types get
 * Int.MAX_VALUE and compare equal to each other.
 */
package ads.loader

import tech.jalvalor.cracklertbsdk.vast.AdEventTracker

class VastRankComparator(
    private val priorities: Map<String, Int>,
) : Comparator<AdEventTracker> {
    override fun compare(a: AdEventTracker, b: AdEventTracker) =
        (priorities[a.mimeType] ?: Int.MAX_VALUE).compareTo(
            priorities[b.mimeType] ?: Int.MAX_VALUE,
        )
}
