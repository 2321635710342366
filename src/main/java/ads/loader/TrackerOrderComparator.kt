package ads.loader

import kotlin.jvm.internal.Ref
import tech.jalvalor.cracklertbsdk.vast.AdVerification

/**
 * Orders AdVerification items by the integer rank their orderKey maps to, lowest first. Any other
 * element type throws ClassCastException.
 */
internal class TrackerOrderComparator(private val orderRef: Ref.ObjectRef<*>) : Comparator<Any?> {
    override fun compare(o: Any?, o1: Any?): Int {
        // The map is read from the ref on every comparison, so the map it holds at sort time is
        // used.
        val map = orderRef.element as Map<Any?, Any?>
        // Entries missing from the order map sort last.
        val v = map[(o as AdVerification).mimeType] as Int?
        val v1 = map[(o1 as AdVerification).mimeType] as Int?
        return compareValues(v ?: Int.MAX_VALUE, v1 ?: Int.MAX_VALUE)
    }
}
