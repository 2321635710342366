package ads.loader

import kotlin.jvm.internal.Ref
import tech.jalvalor.cracklertbsdk.vast.AdVerification

/**
 * [Comparator] used to order [AdVerification] instances by the rank of their vendor
 * inside [rankMapRef]. The rank map is resolved from [rankMapRef] at comparison time
 * so that whichever priority order is currently set is applied.
 */
class RankComparator(
    private val rankMapRef: Ref.ObjectRef<Map<String, Int>>,
) : Comparator<AdVerification> {
    override fun compare(
        o1: AdVerification,
        o2: AdVerification,
    ): Int {
        // The map is read on every comparison, so a map swapped into the reference before a sort
        // is the one applied. The reference must be set before sorting.
        val ranked = rankMapRef.element!!
        // Vendors missing from the map compare equal to each other and come after listed vendors.
        val ranks = compareValues(ranked[o1.mimeType] ?: Int.MAX_VALUE, ranked[o2.mimeType] ?: Int.MAX_VALUE)
        return ranks
    }
}
