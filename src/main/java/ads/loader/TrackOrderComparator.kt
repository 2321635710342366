package ads.loader

import kotlin.jvm.internal.Ref
import tech.jalvalor.cracklertbsdk.vast.AdVerification

/**
 * Orders verifications by their key's index in the shared map, and unknown keys sort last. The map
 * is read through the ref on each comparison.
 */
internal class TrackOrderComparator(
    private val ordering: Ref.ObjectRef<Map<String, Int>>
) : Comparator<AdVerification> {
    override fun compare(first: AdVerification, second: AdVerification): Int {
        val firstIndex = ordering.element[first.mimeType] ?: Int.MAX_VALUE
        val secondIndex = ordering.element[second.mimeType] ?: Int.MAX_VALUE
        return firstIndex.compareTo(secondIndex)
    }
}
