/*
 * Orders ad formats by the first index of their a value in priorityList, so earlier entries sort
 * first; a value missing from the list gets -1 and sorts ahead of all listed ones.
 */
package app.ads

import tech.jalvalor.core_sdk.core.AdFormat

class AdPriorityComparator(private val priorityList: List<String>) : Comparator<AdFormat> {
    override fun compare(u1: AdFormat, u2: AdFormat): Int {
        val compare: Int = compareValues(
            priorityList.indexOfFirst { it == u1.a },
            priorityList.indexOfFirst { it == u2.a })
        return compare
    }
}
