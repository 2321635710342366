package app.ads

import java.util.Comparator

import tech.jalvalor.core_sdk.core.AdFormat

/** Orders formats by their position in [priorityOrder]; formats missing from it come first. */
internal class PriorityComparator(
    private val priorityOrder: List<String>,
) : Comparator<AdFormat> {

    override fun compare(o1: AdFormat, o2: AdFormat): Int {
        // indexOf gives -1 for absent names, so absent formats tie with each other and sort before
        // listed ones.
        val index1 = priorityOrder.indexOf(o1.a)
        val index2 = priorityOrder.indexOf(o2.a)
        return compareValues(index1, index2)
    }
}
