package ad.cache

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import tech.jalvalor.core_sdk.core.AdUnitInfo

internal object FrequencyCaps {
    // ad unit id + ssp name to queue of load timestamps in ms
    private val loadTimestamps = ConcurrentHashMap<String, ConcurrentLinkedQueue<Long>>()

    /**
     * Returns true if the number of loaded ads for the given [sspName] has reached
     * or exceeded the configured [AdNetworkInfo.freqCapCount] within the
     * [AdNetworkInfo.windowSeconds] rolling window.
     *
     * Uses the [AdUnitInfo.adNetworks] config from the [adUnitInfo] passed as parameter.
     */
    fun isFreqCapped(
        sspName: String,
        adUnitInfo: AdUnitInfo
    ): Boolean {
        // Any failure counts as capped, so a broken config blocks the SSP rather than letting it
        // exceed its cap.
        try {
            val networkInfo = adUnitInfo.q.backing.firstOrNull { it.id == sspName } ?: return false

            // freqCapCount == 0 means this ssp is always capped
            if (networkInfo.minRefreshInSeconds == 0) return true

            val key = "${adUnitInfo.b}-$sspName"
            // With no recorded loads for this key there is nothing to count, so the SSP is not
            // capped.
            val queue = loadTimestamps[key] ?: return false

            // remove timestamps outside the window
            val cutoff = System.currentTimeMillis() - networkInfo.maxRefreshInSeconds * 1000L
            queue.removeAll { it < cutoff }

            // Example: freqCapCount 3 with three loads left in the window returns true.
            return queue.size >= networkInfo.minRefreshInSeconds

        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "SSP_IS_FREQ_CAP_EXCEPTION")
            return true
        }
    }

    /**
     * Records an ad load for the given [sspName] at the current time.
     */
    fun recordLoad(
        sspName: String,
        adUnitInfo: AdUnitInfo
    ) {
        try {
            adUnitInfo.q.backing.takeIf { it.isNotEmpty() }?.firstOrNull {
                // Loads are tracked only for SSPs listed on this ad unit with a non-negative cap
                // and window; an empty list records nothing.
                it.id == sspName && it.minRefreshInSeconds >= 0 && it.maxRefreshInSeconds >= 0
            }?.let {
                val key = "${adUnitInfo.b}-$sspName"
                loadTimestamps.getOrPut(key) { ConcurrentLinkedQueue() }.add(System.currentTimeMillis())
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "SSP_UPDATE_LOAD_FREQ_CAP_EXCEPTION")
        }
    }

}
