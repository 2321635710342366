/*
 * Fetches API data for the stored country code, saves it, and adds SSPs for entries of config.d
 * that were not present before the save. When no data arrives, or when the call throws and the
 * error is reported, it stops if config.c is nonzero. Otherwise it waits a delay chosen from the
 * retry count, then passes a PrefetchLauncher with the count plus one to a NetworkMonitor, which
 * runs the launcher once internet is available. FetchRetryCoroutine is the suspend-lambda form
 * that runs this with a fixed context and count.
 */
package ad.cache

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.network.ApiClient

class FetchRetryCoroutine(
    val context: Context,
    val retryCount: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        fetchRetry(context, retryCount)
    }
}


private suspend fun fetchRetry(context: Context, retryCount: Int) {
    try {
        val countryCode = AdCache.countryCodeRef.get()
        val apiData = ApiClient.getApi(context, countryCode).data
        apiData?.let {
            // Snapshot taken before saving so the new list can be compared with it; for example,
            // [x, y] becoming [y, z] yields [z].
            val countryCode1 = AdCache.config.d
            SdkPreferences(context).fetchAndSaveApiData(it)

            val countryCode2 = AdCache.config.d
            val list = countryCode2.filter { !countryCode1.contains(it) }

            // Unused SSPs are removed before the new ones are added.
            CrackleSdk.removeUnusedSsps()
            CrackleSdk.addSspAfterApiCall(context, list)
            return
        } ?: run {
            // A nonzero config.c ends the retry chain here.
            if (AdCache.config.c != 0L) return

            val retryDelay = MediationManager.getRetryDelay(retryCount)
            delay(retryDelay)
            val sspLauncher = PrefetchLauncher(context , retryCount+1)
            NetworkMonitor(context, sspLauncher)
        }
    } catch (th: Throwable) {
        ErrorReporter.reportError(th.stackTraceToString(), "GET_API_EXCEPTION")
        // A thrown error follows the same retry path as an empty response.
        if (AdCache.config.c != 0L) return
        val retryDelay = MediationManager.getRetryDelay(retryCount)
        delay(retryDelay)
        val sspLauncher = PrefetchLauncher(context, retryCount+1)
        NetworkMonitor(context, sspLauncher)
    }
}
