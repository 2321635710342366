package ad.cache

import tech.jalvalor.core_sdk.core.AdRequestInfo

object ExpiredEntryFilter : (AdRequestInfo) -> Boolean {
    /**
     * True when the expiry is strictly below the current epoch millis or the SSP name is empty (the
     * opposite of isBidValid). An expiry equal to now does not match.
     */
    override operator fun invoke(entry: AdRequestInfo): Boolean = entry.expiresAt < System.currentTimeMillis() || entry.sspName.isEmpty()
}
