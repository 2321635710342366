package ad.cache

import android.content.Context
import org.json.JSONObject
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.core.HandsetDataItem
import tech.jalvalor.core_sdk.core.SatelliteHandsetDataItem
import tech.jalvalor.core_sdk.core.SaveAdUnitDataRequest
import tech.jalvalor.core_sdk.network.ApiClient

/**
 * Uploads ad unit and impression stats that are not yet synced, in batches of 10, and marks each
 * batch synced once the server accepts it.
 */
internal class AdUnitSaver(
    private val context: Context,
    private val repository: SdkPreferences
) {
    suspend fun run() {
        try {
            val now = System.currentTimeMillis()

            // Runs only after syncIntervalMillis has passed since the last accepted batch.
            // lastSyncTime moves on every accepted batch, so a run that only partly succeeds still
            // delays the next one.
            if (now - UserDataStore.userData.lastSyncTime > SdkConfig.config.syncIntervalMillis) {
                // Stats for the current SSP are left out of both uploads.
                val sspName = SdkConfig.currentSspName()
                // Sent as an empty string when ad ID collection is off.
                val adId = if (SdkConfig.config.collectAdId) getAdId(context) else ""

                // ---- ad unit stats not yet synced, from every SSP but the current one ----
                val list1 =
                    UserDataStore.userData.sspStats.items.filter { it.sspName != sspName }
                        .flatMap { ssp ->
                            ssp.adUnits.items.filter { !it.isSynced }
                                .map { d ->
                                    HandsetDataItem(
                                        context.packageName.toString(),
                                        "1.2.4",
                                        UserDataStore.userData.userId,
                                        SdkConfig.config.sdkId,
                                        DeviceInfo.gaid,
                                        adId,
                                        ssp.sspName,
                                        d.id,
                                        d.ecpm.value.toString(),
                                        d.ecpm.hb.toString(),
                                        d.ecpm.icm.toString(),
                                        d.ecpm.hbIcm.toString(),
                                        d.exposure.noOfHb.toString(),
                                        d.exposure.floorHb.toString(),
                                        d.exposure.floorIcm.toString(),
                                        d.rate.value.toString(),
                                        d.rate.hb.toString(),
                                        d.rate.icm.toString(),
                                        d.totalTimeOut.toString(),
                                        d.exposureCount.toString()
                                    )
                                }
                        }

                // ---- impression stats not yet synced, from every SSP but the current one ----
                val sateHandsetDataItem =
                    UserDataStore.userData.sspStats.items.filter { it.sspName != sspName }
                        .flatMap { ssp ->
                            ssp.adUnits.items.flatMap { d ->
                                d.impressions.items.filter { !it.isSynced }.map { d6 ->
                                    SatelliteHandsetDataItem(
                                        context.packageName.toString(),
                                        "1.2.4",
                                        UserDataStore.userData.userId,
                                        SdkConfig.config.sdkId,
                                        DeviceInfo.gaid,
                                        adId,
                                        ssp.sspName,
                                        d.id,
                                        d6.id,
                                        d6.ecpm.value.toString(),
                                        d6.ecpm.hb.toString(),
                                        d6.ecpm.icm.toString(),
                                        d6.ecpm.hbIcm.toString(),
                                        d6.exposure.noOfHb.toString(),
                                        d6.exposure.floorHb.toString(),
                                        d6.exposure.floorIcm.toString(),
                                        d6.exposure.floorHbIcm.toString(),
                                        d6.rate.value.toString(),
                                        d6.rate.hb.toString(),
                                        d6.rate.icm.toString(),
                                        d6.adPrice.hb.toString(),
                                        d6.adPrice.icm.toString(),
                                        d6.adPrice.waterFallOrder.toString(),
                                        d6.appOpenCount.toString(),
                                        d6.totalImpression.toString()
                                    )
                                }
                            }
                        }

                if (list1.isNotEmpty()) {
                    // For example, 23 items give batches of 10, 10 and 3.
                    val batches = list1.chunked(10)

                    for (batch in batches) {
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
                        // A batch counts as accepted only when response.data is non-null. A
                        // rejected batch stays unsynced for a later run, and the loop goes on to
                        // the next batch.
                        if (response.data != null) {
                            UserDataStore.userData.lastSyncTime = System.currentTimeMillis()
                            // The match is on SSP name and ad unit id, and find marks only the
                            // first matching entry.
                            batch.forEach { bidItem ->
                                UserDataStore.userData.sspStats.items.find { ssp -> ssp.sspName == bidItem.sspName }
                                    ?.adUnits?.items?.find { d -> d.id == bidItem.adUnitId }
                                    ?.isSynced = true
                            }
                            // Saved after each batch, so batches already accepted stay marked if a
                            // later one throws.
                            repository.persist()
                        }
                    }
                }

                // The impression upload below is skipped when there are no unsynced impressions.
                // It still runs when ad unit batches failed.
                if (sateHandsetDataItem.isEmpty()) return

                val batches1 = sateHandsetDataItem.chunked(10)

                for (batch in batches1) {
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
                    // Same acceptance rule as the ad unit batches.
                    if (response.data != null) {
                        UserDataStore.userData.lastSyncTime = System.currentTimeMillis()
                        // The match is on SSP name, ad unit id and impression id. Only the first
                        // match is marked.
                        batch.forEach { bidItem ->
                            UserDataStore.userData.sspStats.items.find { ssp -> ssp.sspName == bidItem.sspName }
                                ?.adUnits?.items?.find { d -> d.id == bidItem.adUnitId }
                                ?.impressions?.items?.find { d6 -> d6.id == bidItem.impressionId }
                                ?.isSynced = true
                        }
                        repository.persist()
                    }
                }

            }
        } catch (e: Throwable) {
            // sync failures are ignored
        }
    }
}
