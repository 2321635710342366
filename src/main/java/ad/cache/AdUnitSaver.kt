/*
 * Uploads stats from AdStats.userData that are not yet marked synced, at most once per
 * AdCache.config.c milliseconds after the last accepted upload. run reads every day entry except
 * the one for AdCache.currentKey(), builds one flat list of per-ad-unit items and one of per-SSP
 * items, then posts each list in batches of 10, ad-unit items first. Each accepted batch refreshes
 * the shared timestamp, flags its source entries synced and persists through SdkPreferences, so a
 * later failure keeps earlier batches marked. Any exception ends the run silently, and unsent
 * entries stay unsynced for the next run.
 */
package ad.cache

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.core.HandsetDataItem
import tech.jalvalor.core_sdk.core.SatelliteHandsetDataItem
import tech.jalvalor.core_sdk.core.SaveAdUnitDataRequest
import tech.jalvalor.core_sdk.network.ApiClient

/**
 * Uploads ad unit and impression stats that are not yet synced, in batches of 10, and marks each
 * batch synced once the server accepts it. The stats are AdStats' days (key), their ad units and
 * each unit's SSPs; today's day is still counting and stays out.
 */
internal class AdUnitSaver(
    private val context: Context,
    private val repository: SdkPreferences
) : suspend (CoroutineScope) -> Unit {
    /**
     * Lets the saver be passed where a suspend block taking a CoroutineScope is expected; the
     * scope itself is not used.
     */
    override suspend fun invoke(scope: CoroutineScope) = run()

    /**
     * The catch below covers every failure, including in getAdId, in building items or in
     * encoding, and it drops the rest of the run.
     */
    suspend fun run() {
        try {
            val now = System.currentTimeMillis()

            // The run goes ahead only when the time since the last accepted batch exceeds
            // config.c. With a timestamp of 1_000_000, c of 600_000 and now of 1_500_000, the gap
            // is 500_000, so nothing is read or sent.
            if (now - AdStats.userData.timestamp > AdCache.config.c) {
                // Today's stats are left out of both uploads.
                val sspName = AdCache.currentKey()
                // The ad id lookup happens only when config.a is set; otherwise every item carries
                // an empty adId.
                val adId = if (AdCache.config.a) context.getAdId() else ""

                // ---- ad unit stats not yet synced, from every day but today ----
                val list1 =
                    AdStats.userData.extras.backing.filter { it.key != sspName }
                        .flatMap { ssp ->
                            ssp.options.backing.filter { !it.isSynced }
                                .map { d ->
                                    HandsetDataItem(
                                        context.packageName.toString(),
                                        "1.2.4",
                                        AdStats.userData.channel,
                                        AdCache.config.p,
                                        DeviceInfo.gaid,
                                        adId,
                                        ssp.key,
                                        d.adUnitId,
                                        d.timing.total.toString(),
                                        d.timing.count.toString(),
                                        d.timing.max.toString(),
                                        d.timing.min.toString(),
                                        d.counters.requests.toString(),
                                        d.counters.loads.toString(),
                                        d.counters.impressions.toString(),
                                        d.inHouseCounters.requests.toString(),
                                        d.inHouseCounters.loads.toString(),
                                        d.inHouseCounters.impressions.toString(),
                                        d.revenue.toString(),
                                        d.impressions.toString()
                                    )
                                }
                        }

                // ---- impression stats not yet synced, from every day but today ----
                val sateHandsetDataItem =
                    AdStats.userData.extras.backing.filter { it.key != sspName }
                        .flatMap { ssp ->
                            ssp.options.backing.flatMap { d ->
                                d.sspStats.backing.filter { !it.isSynced }.map { d6 ->
                                    SatelliteHandsetDataItem(
                                        context.packageName.toString(),
                                        "1.2.4",
                                        AdStats.userData.channel,
                                        AdCache.config.p,
                                        DeviceInfo.gaid,
                                        adId,
                                        ssp.key,
                                        d.adUnitId,
                                        d6.key,
                                        d6.loadTiming.total.toString(),
                                        d6.loadTiming.count.toString(),
                                        d6.loadTiming.max.toString(),
                                        d6.loadTiming.min.toString(),
                                        d6.failTiming.total.toString(),
                                        d6.failTiming.count.toString(),
                                        d6.failTiming.max.toString(),
                                        d6.failTiming.min.toString(),
                                        d6.counters.requests.toString(),
                                        d6.counters.loads.toString(),
                                        d6.counters.impressions.toString(),
                                        d6.inHouseCounters.requests.toString(),
                                        d6.inHouseCounters.loads.toString(),
                                        d6.inHouseCounters.impressions.toString(),
                                        d6.revenue.toString(),
                                        d6.impressions.toString()
                                    )
                                }
                            }
                        }

                // Both lists were built before any request, so entries marked during the loops
                // below are not re-read in this run.
                if (list1.isNotEmpty()) {
                    // chunked keeps the order and leaves a short last batch: 23 items become
                    // batches of 10, 10 and 3.
                    val batches = list1.chunked(10)

                    for (batch in batches) {
                        // There is one POST per batch. Ad-unit items go in the first list of
                        // SaveAdUnitDataRequest and the second list stays empty. An error thrown
                        // here skips all remaining batches, including every impression batch.
                        val response = ApiClient.request(
                            "https://hb.adsdk.example/user-module/v2/saveSDKAdUnitData",
                            "POST",
                            mapOf(
                                "Content-Type" to "application/json",
                                "Accept" to "application/json",
                                "Connection" to "close",
                                "requestId" to "sdk_request"
                            ),
                            body = JSONObject(
                                SdkPreferences.json.encodeToString(
                                    SaveAdUnitDataRequest.serializer(),
                                    SaveAdUnitDataRequest(batch, emptyList())
                                )
                            )
                        )
                        // Only a non-null data field counts as accepted; otherwise the batch stays
                        // unsynced and the loop moves to the next batch.
                        if (response.data != null) {
                            // The throttle check compares against this refreshed timestamp on the
                            // next run.
                            AdStats.userData.timestamp = System.currentTimeMillis()
                            // The match is on the day's key and ad unit id, and find marks only the
                            // first matching entry.
                            batch.forEach { bidItem ->
                                AdStats.userData.extras.backing.find { ssp -> ssp.key == bidItem.sspName }
                                    ?.options?.find { d -> d.adUnitId == bidItem.adUnitId }
                                    ?.isSynced = true
                            }
                            // Persisting after each batch, rather than at the end, keeps these
                            // marks if a later request throws.
                            repository.persist()
                        }
                    }
                }

                // This check sits after the ad-unit loop so that loop runs even when there are no
                // impression items.
                if (sateHandsetDataItem.isEmpty()) return

                val batches1 = sateHandsetDataItem.chunked(10)

                for (batch in batches1) {
                    // This uses the same endpoint and headers as above, but the items fill the
                    // second list and the first is empty. Impression items are gathered from every
                    // ad unit of a day, whether or not that ad unit itself is synced.
                    val response = ApiClient.request(
                        "https://hb.adsdk.example/user-module/v2/saveSDKAdUnitData",
                        "POST",
                        mapOf(
                            "Content-Type" to "application/json",
                            "Accept" to "application/json",
                            "Connection" to "close",
                            "requestId" to "sdk_request"
                        ),
                        body = JSONObject(
                            SdkPreferences.json.encodeToString(
                                SaveAdUnitDataRequest.serializer(),
                                SaveAdUnitDataRequest(emptyList(), batch)
                            )
                        )
                    )
                    // A null data field leaves these entries to be sent again on a later run.
                    if (response.data != null) {
                        AdStats.userData.timestamp = System.currentTimeMillis()
                        // The match is on the day's key, ad unit id and SSP name. Only the first
                        // match is marked.
                        batch.forEach { bidItem ->
                            AdStats.userData.extras.backing.find { ssp -> ssp.key == bidItem.sspName }
                                ?.options?.find { d -> d.adUnitId == bidItem.adUnitId }
                                ?.sspStats?.find { d6 -> d6.key == bidItem.impressionId }
                                ?.isSynced = true
                        }
                        // Each accepted impression batch is saved on its own, as in the ad-unit
                        // loop.
                        repository.persist()
                    }
                }

            }
        } catch (e: Throwable) {
            // sync failures are ignored
        }
    }
}
