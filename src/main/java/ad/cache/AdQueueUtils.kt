package ad.cache

import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.SettingsHolder

object AdQueueUtils {
    /**
     * Entries with an empty url are skipped. Each kept entry is appended to pendingBids with
     * lowFloor forced to true, and an empty list adds nothing.
     */
    fun SettingsHolder.enqueueNonEmpty() {
        BidRequester.pendingBids += settings
            .filter { it.payload.isNotEmpty() }
            .map {
                // Written by PreferencesEditor: price, expiry, SSP, bid payload, ad unit, placement.
                AdRequestInfo(it.weight, it.startTime, it.name, it.kind, it.code, true, it.payload)
            }
    }
}
