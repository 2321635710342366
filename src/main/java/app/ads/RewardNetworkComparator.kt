package app.ads

import ordering.ComparisonUtils
import tech.jalvalor.core_sdk.core.AdFormat

// Orders entries by the position of their name in priorityOrder; names not listed get -1.
class RewardNetworkComparator(private val priorityOrder: MutableList<String>) :
    Comparator<AdFormat> {
    override fun compare(u1: AdFormat, u2: AdFormat): Int {
        // Unlisted names yield -1 here; where -1 ranks is decided by compareIndices.
        val p1Index = priorityOrder.indexOfFirst { it == u1.name }
        val p2Index = priorityOrder.indexOfFirst { it == u2.name }
        return ComparisonUtils.compareIndices(p1Index, p2Index)
    }
}
