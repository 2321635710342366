package ad.cache

import tech.jalvalor.core_sdk.core.AdRequestInfo

object ExpiredEntryFilter : (AdRequestInfo) -> Boolean {
    /**
     * True when e is strictly below the current epoch millis or i is empty. An e equal to now does
     * not match.
     */
    override operator fun invoke(entry: AdRequestInfo): Boolean = entry.e < System.currentTimeMillis() || entry.i.isEmpty()
}
