/*
 * Sorts trackers by the priority of their mimeType, lowest first. Types missing from the map count
 * as Int.MAX_VALUE and sort after every listed type.
 */
package ads.loader

import tech.jalvalor.cracklertbsdk.vast.AdEventTracker

class VastOrderComparator(
    private val priorities: Map<String, Int>,
) : Comparator<AdEventTracker> {
    override fun compare(a: AdEventTracker, b: AdEventTracker) =
        (priorities[a.mimeType] ?: Int.MAX_VALUE).compareTo(
            priorities[b.mimeType] ?: Int.MAX_VALUE,
        )
}
