package app.ads

import tech.jalvalor.core_sdk.core.AdFormat

// Orders entries by the position of their name in priorityOrder; names not listed get -1.
class RewardNetworkComparator(private val priorityOrder: List<String>) :
    Comparator<AdFormat> {
    override fun compare(u1: AdFormat, u2: AdFormat): Int {
        // Unlisted names yield -1 here; so they sort before every listed name.
        val p1Index = priorityOrder.indexOfFirst { it == u1.a }
        val p2Index = priorityOrder.indexOfFirst { it == u2.a }
        return compareValues(p1Index, p2Index)
    }
}
