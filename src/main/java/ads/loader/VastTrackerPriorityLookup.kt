/*
 * Returns the priority of an extension's type, or Int.MAX_VALUE when the type is absent from the
 * map.
 */
package ads.loader

import tech.jalvalor.cracklertbsdk.vast.AdExtension

class VastTrackerPriorityLookup(
    private val priorities: Map<String, Int>,
) :
    (AdExtension) -> Int {
    override fun invoke(p1: AdExtension) =
        priorities[p1.type] ?: Int.MAX_VALUE
}
