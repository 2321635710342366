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
            .filter { it.url.isNotEmpty() }
            .map {

                AdRequestInfo(
                    weight = it.weight,
                    start = it.start,
                    name = it.name,
                    adType = it.adType,
                    time = it.time,
                    lowFloor = true,
                    url = it.url

                )
            }
    }
}
