/*
 * Tells whether a numeric entry time is older than timestamp minus windowMillis.
 */
package ad.cache

class ExpiryPredicate(val timestamp: Long, val windowMillis: Long) : (Any?) -> Boolean {
    override fun invoke(entry: Any?): Boolean {
        val entryTime = entry as Number
        val currentTime = timestamp
        return entryTime.toLong() < currentTime - windowMillis
    }
}
