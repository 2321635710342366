/*
 * Keeps the SDK's saved state in one Preferences DataStore, with a string key for each of these:
 * the ad config, the country code, frequency caps, in-app bids, tracking data, server info and
 * user metadata. Readers take the first snapshot from the data flow and decode the value with the
 * shared Json instance. When the key is absent or anything throws, they return a newly built
 * default. fetchAndSaveApiData and saveInHouseApi get a response through AdCache, build an
 * SdkConfig or ServerInfo from it, push it into AdCache and then write it to the store. Each
 * method catches every Throwable. IOException, including FileNotFoundException, is dropped
 * silently, and anything else goes to ErrorReporter with its own tag.
 */
package ad.cache

import android.content.Context
import android.telephony.TelephonyManager
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import tech.jalvalor.core_sdk.core.AdApiConfig
import tech.jalvalor.core_sdk.core.AdCacheWrapper
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdMeta
import tech.jalvalor.core_sdk.core.AdNetworkConfig
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseConfig
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.SdkConfig
import tech.jalvalor.core_sdk.core.SdkConfigHolder
import tech.jalvalor.core_sdk.core.ServerInfo
import tech.jalvalor.core_sdk.core.SettingsHolder
import tech.jalvalor.core_sdk.core.TrackingEvent
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.AEADBadTagException

/**
 * Holds no state beyond the Context. All values live in the DataStore reached through the
 * Context.dataStore extension in the companion, so every instance built on the same application
 * sees the same entries.
 */
class SdkPreferences(val context: Context) {

    /**
     * Returns the stored code when one exists. Otherwise it reads TelephonyManager's network
     * country ISO and writes the result back through setCountryCode, so later calls return the
     * stored value. The read uses the passed Context, while the write goes through this instance's
     * context.
     */
    suspend fun getCountryCode(s: Context): String {
        try {
            val dataInfo = s.dataStore.data.first()
            val countryCode = dataInfo[countryCodeKey]

            // Only a missing key falls through to the telephony lookup. An empty string that was
            // stored earlier is returned as is.
            if (countryCode != null) return countryCode
        } catch (throwable: Throwable) {
            // Errors that are not IO errors are reported, but the method still goes on to the
            // telephony fallback instead of throwing.
            if (throwable !is FileNotFoundException && throwable !is IOException)
                ErrorReporter.reportError(throwable.stackTraceToString(), "GET_COUNTRY_CODE_EXCEPTION")
        }

        // If the service is missing, the ISO is null, or the ISO is empty, the code is "default".
        // For example, networkCountryIso "" fails takeIf, which gives null and then "default".
        val cc = (s.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkCountryIso.takeIf { it?.isNotEmpty() == true } ?: "default"

        // setCountryCode catches its own failures, so a write error here never stops the value
        // from being returned.
        setCountryCode(cc)

        return cc
    }

    /**
     * Stores the ad meta, user data, in-house counters, frequency caps and pending in-app bids
     * (the edit is PreferencesEditor's).
     */
    suspend fun persist() {
        // A failure anywhere in the transaction discards all of its writes together, because
        // DataStore commits an edit only when the block finishes.
        try {
            context.dataStore.edit {
                // The edit block's MutablePreferences is set on PreferencesEditor before
                // invokeSuspend runs, so the editor's writes land in this same transaction.
                PreferencesEditor(null).apply { preferences = it }.invokeSuspend(Result.success(Unit))
            }
        } catch (throwable: Throwable) {
            if (throwable !is FileNotFoundException && throwable !is IOException)
                ErrorReporter.reportError(throwable.stackTraceToString(), "PERSIST_EXCEPTION")
        }
    }

    /**
     * Removes only the bid entry. Removing a key that is not there changes nothing and does not
     * throw.
     */
    suspend fun deleteInAppBids() {
        try {
            context.dataStore.edit {
                // Also called from getInAppBids, so stored bids are used up when they are read.
                it.remove(inAppBidKey)
            }
        } catch (throwable: Throwable) {
            if (throwable !is FileNotFoundException && throwable !is IOException)
                ErrorReporter.reportError(throwable.stackTraceToString(), "DELETE_IN_APP_BID_EXCEPTION")
        }
    }

    /**
     * Builds the full SdkConfig from the fetched response, makes it live in AdCache, stores it,
     * refreshes the stored country code and then saves the tracking data. Any parse failure along
     * the way throws into the catch before anything is written. In that case the previous stored
     * config stays in place.
     */
    suspend fun fetchAndSaveApiData(configApi: String) {
        try {
            // Both parts must be non-empty. If either is empty, the method reports it and returns
            // without fetching.
            val (primaryKey, encryptionKey) = SdkStringUtils.splitKeyAndIv(configApi)

            if (primaryKey.isEmpty() || encryptionKey.isEmpty()) {
                ErrorReporter.reportError("$primaryKey - $encryptionKey", "GET_API_SAVE_ERROR_API_KEYS")
                return
            }

            // The arguments go in the order encryption key, then primary key.
            val apiResponse = AdCache.fetchApiResponse(encryptionKey, primaryKey)

            // Only the exact text "{}" counts as an empty response. Other malformed bodies reach
            // the decoder and throw into the catch.
            if (apiResponse == "{}") {
                ErrorReporter.reportError("$primaryKey - $encryptionKey", "GET_API_SAVE_ERROR_EMPTY_RESPONSE")
                return
            }

            // ignoreUnknownKeys lets extra fields through. isLenient accepts JSON that is not
            // strict, such as unquoted strings.
            val apiWrapper = json.decodeFromString(AdApiConfig.serializer(), apiResponse)
            val adUnitsInfo = mutableListOf<AdUnitInfo>()

            // Each entry in b can give several units: one for every AdFormat of every prefix its
            // id starts with. For example, "BAN_50_320_x" gives four units (B, U, LeB, LeU), and
            // an id that matches no prefix gives none. The result of flatMap is unused, because
            // units are added to adUnitsInfo inside the lambda.
            apiWrapper.b.forEach { item ->
                adUnitTypesByPrefix.filter {
                    item.a.startsWith(it.key)
                }.flatMap { entry ->
                    entry.value.map { type ->

                        val impStrList = item.f.substring(1, item.f.length - 1).split(",")
                            .toMutableList()
                        // f and g must each be at least two characters long, because substring
                        // drops the first and last character before splitting on commas. For
                        // example, "[840,x]" gives [840, 0], since entries that are not numbers
                        // become 0. "[]" gives [0], because splitting an empty string returns one
                        // empty element.
                        val countryStrList =
                            item.g.substring(1, item.g.length - 1).split(",").map { country ->
                                country.toIntOrNull() ?: 0
                            }
                                .toMutableList()
                        // These two lists are filled in pairs, so index n of one belongs with
                        // index n of the other.
                        val countryNoRevenueList = mutableListOf<Int>()
                        val countryNoRevenuePercentList = mutableListOf<Double>()

                        // al holds comma-separated "country-percent" pairs. For example,
                        // "840-25,356-10" gives countries [840, 356] and fractions [0.25, 0.10]. A
                        // piece without exactly one dash is skipped, but a half that is not a
                        // number throws and ends the whole fetch.
                        item.al.split(",").forEach {
                            it.split("-").apply {
                                if (size == 2) {
                                    countryNoRevenueList.add(this[0].toInt())
                                    countryNoRevenuePercentList.add(this[1].toDouble() / 100.0)
                                }
                            }
                        }

                        // k must hold exactly two comma-separated ints. Any other count sets both
                        // fields to -1.
                        val rnrQq = item.k.split(",")
                        // ax is "a-b". Any count other than two parts sets both fields to 0.
                        val rnrAb = item.ax.split("-")
                        // ay has up to eight dash-separated parts. The first five are read only
                        // when there are at least five parts, and each is divided by 100. The
                        // sixth defaults to 0.01. The seventh is a flag that is true when absent
                        // or equal to 1. The eighth defaults to 0.0. For example, "10-20-30-40-50"
                        // gives 0.1 to 0.5, then 0.01, true and 0.0.
                        val rnrIs = item.ay.split("-")

                        // The constructor is called by position, so this argument order must match
                        // AdUnitInfo exactly. The third argument joins apiWrapper.e and the id.
                        // Rewarded types take r and z where other types take i and y. d, e and the
                        // parts of al and ay are hundredths. A boolean is true only for the exact
                        // text "true". The link field is empty unless both ad and bs are
                        // non-empty.
                        adUnitsInfo.add(
                                AdUnitInfo(
                                        type.a,
                                        item.a,
                                        apiWrapper.e + item.a,
                                        item.h,
                                        item.c,
                                        item.d.toDouble() / 100.0,
                                        item.e.toDouble() / 100.0,
                                        CopyOnWriteListWrapper(
                                                CopyOnWriteArrayList(
                                                        impStrList
                                                )
                                        ),
                                        CopyOnWriteListWrapper(
                                                CopyOnWriteArrayList(
                                                        countryStrList
                                                )
                                        ),
                                        (if (type in rewardedTypes)
                                            item.r
                                        else item.i).toInt(),
                                        item.j.toInt(),
                                        if (rnrQq.size == 2) rnrQq[0].toInt() else -1,
                                        if (rnrQq.size == 2) rnrQq[1].toInt() else -1,
                                        item.m,
                                        item.n.toInt(),
                                        item.o.toInt(),
                                        CopyOnWriteListWrapper(
                                                CopyOnWriteArrayList(
                                                        item.l.map { config ->
                                                            val rmRmDelays = config.g.split(",")

                                                            // b, c and d are hundredths, so "150" becomes 1.5. g
                                                            // is "min,max" and falls back to -1 for both when it
                                                            // does not have exactly two parts.
                                                            AdNetworkConfig(
                                                                    id = config.a,
                                                                    targetCpm = config.b.toDouble() / 100.0,
                                                                    refreshTimeThresholdInSeconds = config.c.toDouble() / 100.0,
                                                                    minCpmDifferencePercentage = config.d.toDouble() / 100.0,
                                                                    isBatchLoading = config.e == "true",
                                                                    adRequestParams = config.f,
                                                                    minRefreshInSeconds = if (rmRmDelays.size == 2) rmRmDelays[0].toInt() else -1,
                                                                    maxRefreshInSeconds = if (rmRmDelays.size == 2) rmRmDelays[1].toInt() else -1
                                                            )
                                                        }.toList()
                                                )
                                        ),
                                        item.p.toInt(),
                                        item.q.toInt(),
                                        item.s.toInt(),
                                        item.t == "true",
                                        item.u.toInt(),
                                        item.v == "true",
                                        item.w,
                                        (if (type in rewardedTypes)
                                            item.z
                                        else item.y).toInt(),
                                        item.aa.toInt(),
                                        item.ab.toInt(),
                                        item.ac.toInt(),
                                        item.ad.toInt(),
                                        item.ae.toInt(),
                                        item.af,
                                        item.ag.toInt(),
                                        item.ah,
                                        item.ai.toInt(),
                                        item.aj,
                                        item.ak.toInt(),
                                        CopyOnWriteListWrapper(
                                                CopyOnWriteArrayList(countryNoRevenueList)
                                        ),
                                        CopyOnWriteListWrapper(
                                                CopyOnWriteArrayList(countryNoRevenuePercentList)
                                        ),
                                        item.am,
                                        item.an.toInt(),
                                        item.ap.toLong(),
                                        item.ar.toInt(),
                                        item.at.toInt(),
                                        item.au,
                                        item.av.toInt(),
                                        item.aw.toInt(),
                                        rnrAb.let { if (it.size == 2) it[0].toInt() else 0 },
                                        rnrAb.let { if (it.size == 2) it[1].toInt() else 0 },
                                        rnrIs.let { if (it.size >= 5) it[0].toDouble() / 100.0 else 0.0 },
                                        rnrIs.let { if (it.size >= 5) it[1].toDouble() / 100.0 else 0.0 },
                                        rnrIs.let { if (it.size >= 5) it[2].toDouble() / 100.0 else 0.0 },
                                        rnrIs.let { if (it.size >= 5) it[3].toDouble() / 100.0 else 0.0 },
                                        rnrIs.let { if (it.size >= 5) it[4].toDouble() / 100.0 else 0.0 },
                                        rnrIs.let { if (it.size >= 6) it[5].toDouble() / 100.0 else 0.01 },
                                        rnrIs.let { it.size < 7 || it[6].toInt() == 1 },
                                        rnrIs.let { if (it.size >= 8) it[7].toDouble() / 100.0 else 0.0 },
                                        item.az,
                                        item.ba,
                                        item.bb,
                                        item.bc,
                                        item.bd,
                                        item.be,
                                        item.bf,
                                        item.bg,
                                        item.bh,
                                        item.bi,
                                        item.bj,
                                        item.bk,
                                        item.bl,
                                        item.bn,
                                        item.bo,
                                        if (apiWrapper.ad.isEmpty() || item.bs.isEmpty()) "" else apiWrapper.ad + item.bs,
                                        item.br,
                                        item.ao == "true",
                                        item.aq == "true",
                                        item.bq == "true"
                                )
                        )
                    }
                }
            }

            // Append default ad units that are not present yet
            for (defaultUnit in defaultConfig().b) {
                // defaultConfig() is rebuilt here. A default is added only when no parsed unit has
                // the same a, so parsed units always take precedence.
                if (adUnitsInfo.none { it.a == defaultUnit.a }) adUnitsInfo.add(defaultUnit)
            }

            // m is "x,y". When it does not have exactly two parts, both fields are -1.
            val mParts = apiWrapper.m.split(",")
            // The six int fields of ab are read only when it has at least six dash-separated
            // parts. The two name lists come from parts 7 and 8 only when there are at least eight
            // parts. Otherwise both lists fall back to SspClassNames.names.
            val abParts = apiWrapper.ab.split("-")
            // ae is "a-b". When it has fewer than two parts, the values default to 0 and 12.
            val aeParts = apiWrapper.ae.split("-")

            // Arguments are positional, as with AdUnitInfo. c and g are hours turned into
            // milliseconds, so "6" gives 21,600,000. Comma lists drop blank entries, so "" gives
            // an empty list. The last field has a floor of 5: "2" gives 5 and "30" gives 30. The
            // current time records when this config was built.
            val sdkConfig = SdkConfig(
                    apiWrapper.a == "1",
                    CopyOnWriteListWrapper(CopyOnWriteArrayList(adUnitsInfo)),
                    apiWrapper.c.toInt() * 3600000L,
                    CopyOnWriteListWrapper(CopyOnWriteArrayList(apiWrapper.f.split(",").filter { !it.isBlank() }.toList())),
                    apiWrapper.g.toInt() * 3600000L,
                    apiWrapper.h == "true",
                    apiWrapper.i == "true",
                    apiWrapper.j.toDouble() / 100.0,
                    apiWrapper.k.toInt(),
                    apiWrapper.l,
                    mParts.let { if (it.size == 2) it[0].toInt() else -1 },
                    mParts.let { if (it.size == 2) it[1].toInt() else -1 },
                    apiWrapper.n == "true",
                    apiWrapper.o.toInt(),
                    apiWrapper.p == "true",
                    apiWrapper.d,
                    System.currentTimeMillis(),
                    apiWrapper.r,
                    apiWrapper.s,
                    apiWrapper.t.toInt(),
                    apiWrapper.u.toDouble(),
                    apiWrapper.q == "true",
                    apiWrapper.v,
                    apiWrapper.w.toInt(),
                    apiWrapper.x == "true",
                    apiWrapper.y == "true",
                    apiWrapper.z == "true",
                    CopyOnWriteListWrapper(CopyOnWriteArrayList(apiWrapper.aa.split(",").filter { !it.isBlank() }.toList())),
                    abParts.let { if (it.size >= 6) it[0].toInt() else 0 },
                    abParts.let { if (it.size >= 6) it[1].toInt() else 0 },
                    abParts.let { if (it.size >= 6) it[2].toInt() else 0 },
                    abParts.let { if (it.size >= 6) it[3].toInt() else 0 },
                    abParts.let { if (it.size >= 6) it[4].toInt() else 0 },
                    abParts.let { if (it.size >= 6) it[5].toInt() else 0 },
                    abParts.let { if (it.size >= 8) CopyOnWriteListWrapper(CopyOnWriteArrayList(it[6].split(",").filter { item -> !item.isBlank() }.toList())) else CopyOnWriteListWrapper(CopyOnWriteArrayList(SspClassNames.names)) },
                    abParts.let { if (it.size >= 8) CopyOnWriteListWrapper(CopyOnWriteArrayList(it[7].split(",").filter { item -> !item.isBlank() }.toList())) else CopyOnWriteListWrapper(CopyOnWriteArrayList(SspClassNames.names)) },
                    aeParts.let { if (it.size >= 2) it[0].toInt() else 0 },
                    aeParts.let { if (it.size >= 2) it[1].toInt() else 12 },
                    CopyOnWriteListWrapper(CopyOnWriteArrayList(apiWrapper.ac.split(",").filter { !it.isBlank() }.toList())),
                    maxOf(5, apiWrapper.af.toInt())
            )

            // Memory is updated before the store. If the write below fails with an IO error,
            // AdCache holds the new config while the store keeps the old one until the next
            // successful fetch.
            AdCache.updateSdkConfig(sdkConfig)

            // Stored as JSON text, which getAdUnits decodes back into an SdkConfig.
            context.dataStore.edit { it[adUnitsKey] = json.encodeToString(SdkConfig.serializer(), sdkConfig) }

            // The country code is written after the config, so it reflects whatever
            // AdCache.countryCodeRef holds once the fetch has finished.
            setCountryCode(AdCache.countryCodeRef.get())

            // AdStats.userData.source must be set before updateValues, because updateValues writes the whole
            // sdkData object into the store.
            AdStats.userData.source = "1.2.4"
            // updateValues catches its own failures, so a write error there does not reach the
            // catch below.
            updateValues()
        } catch (throwable: Throwable) {
            if (throwable !is FileNotFoundException && throwable !is IOException)
                // An AEADBadTagException raised while fetching the response gets its own tag,
                // separate from parse and other failures.
                ErrorReporter.reportError(throwable.stackTraceToString(), if (throwable is AEADBadTagException) "RESPONSE_DECRYPT_ERROR" else "GET_API_SAVE_ERROR_EXCEPTION")
        }
    }

    /**
     * Returns defaultConfig() when nothing is stored or decoding fails, so callers always get a
     * usable config.
     */
    suspend fun getAdUnits(): SdkConfig {
        try {
            val response = context.dataStore.data.first()[adUnitsKey]
            if (response != null) return json.decodeFromString(SdkConfig.serializer(), response)
        } catch (throwable: Throwable) {
            if (throwable !is FileNotFoundException && throwable !is IOException)
                ErrorReporter.reportError(throwable.stackTraceToString(), "GET_AD_UNITS_EXCEPTION")
        }
        return defaultConfig()
    }

    /**
     * Overwrites any earlier code. A failed write is reported and otherwise ignored, so callers
     * never see an exception.
     */
    suspend fun setCountryCode(countryCode: String) {
        try {
            context.dataStore.edit { it[countryCodeKey] = countryCode }
        } catch (throwable: Throwable) {
            if (throwable !is FileNotFoundException && throwable !is IOException)
                ErrorReporter.reportError(throwable.stackTraceToString(), "SET_COUNTRY_CODE_EXCEPTION")
        }
    }

    /**
     * Returns an empty AdCacheWrapper when nothing is stored or decoding fails.
     */
    suspend fun getFreqCap(): AdCacheWrapper {
        try {
            val freqCap = context.dataStore.data.first()[freqCapKey]
            if (freqCap != null) return json.decodeFromString(AdCacheWrapper.serializer(), freqCap)
        } catch (throwable: Throwable) {
            if (throwable !is FileNotFoundException && throwable !is IOException)
                ErrorReporter.reportError(throwable.stackTraceToString(), "GET_FREQ_CAP_EXCEPTION")
        }
        return AdCacheWrapper()
    }

    /**
     * Builds ServerInfo from the in-house response and saves it to both AdCache and the store.
     * Unlike fetchAndSaveApiData, empty keys return without a report, and a "{}" response is not
     * treated as a special case.
     */
    suspend fun saveInHouseApi(configApi: String) {
        try {
            val (primaryKey, encryptionKey) = SdkStringUtils.splitKeyAndIv(configApi)

            if (primaryKey.isEmpty() || encryptionKey.isEmpty())
                return

            val apiResponse = AdCache.fetchApiResponse(encryptionKey, primaryKey)

            val apiWrapper = json.decodeFromString(InHouseConfig.serializer(), apiResponse)
            val inHouseInfo = mutableListOf<InHouseInfo>()
            // Each entry keeps its string fields as they are. locale and timezone each carry two
            // comma-separated numbers.
            apiWrapper.b.forEach { ad ->
                val rev = ad.locale.split(",")
                val meta = ad.timezone.split(",")
                val ienc = ad.apiKey
                val pkg = ad.endpoint
                val version = ad.region
                val adType = ad.clientId
                val pubDomain = ad.clientSecret
                val serverHash = ad.userAgent

                // g and h fall back to -1, and i and j fall back to 0, when their source does not
                // have exactly two parts. deviceId and buildNumber are converted directly and
                // throw if they are not numbers.
                inHouseInfo.add(InHouseInfo(
                        a = ienc,
                        b = pkg,
                        c = version,
                        d = adType,
                        e = pubDomain,
                        f = serverHash,
                        g = rev.let { if (it.size == 2) it[0].toInt() else -1 },
                        h = rev.let { if (it.size == 2) it[1].toInt() else -1 },
                        i = meta.let { if (it.size == 2) it[0].toLong() else 0L },
                        j = meta.let { if (it.size == 2) it[1].toLong() else 0L },
                        k = ad.deviceId.toDouble(),
                        l = ad.sessionToken,
                        m = ad.callbackUrl,
                        n = ad.version,
                        o = ad.buildNumber.toInt()
                ))
            }
            // A non-numeric part throws here, and the outer catch then drops the whole in-house
            // update, leaving AdCache.serverInfo and the store unchanged.
            val cacheTime = apiWrapper.a.split(",")
            // a is "x,y" in hours, measured from now. For example, "6,12" sets mcDt to now plus 6
            // h and mcIc to now plus 12 h. Any other part count uses 24 h for both.
            val mcDt = System.currentTimeMillis() + (if (cacheTime.size == 2) cacheTime[0].toInt() else 24) * 3600000L
            val signedPayload = CopyOnWriteArrayList(inHouseInfo).let(::CopyOnWriteListWrapper)
            val mcIc = System.currentTimeMillis() + (if (cacheTime.size == 2) cacheTime[1].toInt() else 24) * 3600000L

            val serverInfo = ServerInfo(
                    mcDt = mcDt,
                    signedPayload = signedPayload,
                    mcIc = mcIc
            )
            // The in-memory value is set before the write, so an IO failure on the write leaves
            // memory ahead of the store.
            AdCache.serverInfo = serverInfo

            context.dataStore.edit { it[serverInfoKey] = json.encodeToString(ServerInfo.serializer(), serverInfo) }
        } catch (throwable: Throwable) {
            if (throwable !is FileNotFoundException && throwable !is IOException)
                ErrorReporter.reportError(throwable.stackTraceToString(), "IN_HOUSE_API_SAVE_ERROR_EXCEPTION")
        }
    }

    /**
     * Returns an empty SettingsHolder when no bids are stored. The key is removed before the value
     * is decoded, and deleteInAppBids catches its own errors.
     */
    suspend fun getInAppBids(): SettingsHolder {
        try {
            val inAppSsp = context.dataStore.data.first()[inAppBidKey]
            if (inAppSsp != null) {
                // Stored bids are read only once
                deleteInAppBids()
                return json.decodeFromString(SettingsHolder.serializer(), inAppSsp)
            }
        } catch (throwable: Throwable) {
            if (throwable !is FileNotFoundException && throwable !is IOException)
                ErrorReporter.reportError(throwable.stackTraceToString(), "GET_IN_APP_BID_EXCEPTION")
        }
        return SettingsHolder()
    }

    /**
     * Returns an empty TrackingEvent when nothing is stored or decoding fails. updateValues is the
     * writer for this key.
     */
    suspend fun getSdkData(): TrackingEvent {
        try {
            val sdkData = context.dataStore.data.first()[sdkDataKey]
            if (sdkData != null) return json.decodeFromString(TrackingEvent.serializer(), sdkData)
        } catch (throwable: Throwable) {
            if (throwable !is FileNotFoundException && throwable !is IOException)
                ErrorReporter.reportError(throwable.stackTraceToString(), "GET_SDK_DATA_EXCEPTION")
        }
        return TrackingEvent()
    }

    /**
     * Returns an empty SdkConfigHolder when the key is absent or decoding fails.
     */
    suspend fun getServerData(): SdkConfigHolder {
        try {
            val sdkData = context.dataStore.data.first()[serverDataKey]
            if (sdkData != null) return json.decodeFromString(SdkConfigHolder.serializer(), sdkData)
        } catch (throwable: Throwable) {
            if (throwable !is FileNotFoundException && throwable !is IOException)
                ErrorReporter.reportError(throwable.stackTraceToString(), "GET_SERVER_DATA_EXCEPTION")
        }
        return SdkConfigHolder()
    }

    /**
     * Returns the ServerInfo last written by saveInHouseApi, or an empty ServerInfo when nothing
     * is stored or decoding fails.
     */
    suspend fun getServerInfo(): ServerInfo {
        try {
            val serverInfo = context.dataStore.data.first()[serverInfoKey]
            if (serverInfo != null) return json.decodeFromString(ServerInfo.serializer(), serverInfo)
        } catch (throwable: Throwable) {
            if (throwable !is FileNotFoundException && throwable !is IOException)
                ErrorReporter.reportError(throwable.stackTraceToString(), "GET_SERVER_INFO_EXCEPTION")
        }
        return ServerInfo()
    }

    /**
     * Returns an empty AdMeta when the user info key is absent or decoding fails.
     */
    suspend fun getUserInfo(): AdMeta {
        try {
            val userInfo = context.dataStore.data.first()[userInfoKey]
            if (userInfo != null) return json.decodeFromString(AdMeta.serializer(), userInfo)
        } catch (throwable: Throwable) {
            if (throwable !is FileNotFoundException && throwable !is IOException)
                ErrorReporter.reportError(throwable.stackTraceToString(), "GET_USER_INFO_EXCEPTION")
        }
        return AdMeta()
    }

    /**
     * Writes the whole of AdStats.userData as it is at call time, replacing the previous entry.
     * Changes made to userData after this call are saved only by the next call.
     */
    suspend fun updateValues() {
        try {
            context.dataStore.edit {
                it[sdkDataKey] = json.encodeToString(TrackingEvent.serializer(), AdStats.userData)
            }
        } catch (throwable: Throwable) {
            if (throwable !is FileNotFoundException && throwable !is IOException)
                ErrorReporter.reportError(throwable.stackTraceToString(), "UPDATE_VALUES_EXCEPTION")
        }
    }

    /**
     * Shared by every instance, so all encoding and decoding uses the same lenient settings.
     */
    companion object {
        val json = Json {
            isLenient = true
            ignoreUnknownKeys = true
        }

        /**
         * The preferencesDataStore delegate gives one DataStore per file name in the process. A
         * corrupt file is replaced with empty preferences, so readers then fall back to their
         * defaults. Writes run on the IO dispatcher under a SupervisorJob, so one failed child
         * does not cancel the scope.
         */
        val Context.dataStore by preferencesDataStore(
                name = "rTPhFaTmdR",
                corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
                scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        )

        /**
         * The country code is stored as plain text. The other keys hold JSON produced by the json
         * instance above.
         */
        val countryCodeKey = stringPreferencesKey("country_code_info")
        val adUnitsKey = stringPreferencesKey("ad_units_info")
        val serverInfoKey = stringPreferencesKey("server_info")
        val freqCapKey = stringPreferencesKey("freq_cap_info")
        val inAppBidKey = stringPreferencesKey("in_app_ssp_info")
        val dataKey = stringPreferencesKey("data_info")
        val sdkDataKey = stringPreferencesKey("sdk_data_info")
        val serverDataKey = stringPreferencesKey("server_data_info")
        val userInfoKey = stringPreferencesKey("user_info")

        /**
         * Matched with startsWith in fetchAndSaveApiData, so an id that starts with more than one
         * prefix gets units for all of them. ADP_ and CUS_ formats are built with zero and empty
         * arguments, and rewardedTypes uses the same arguments so the equality checks match.
         */
        private val adUnitTypesByPrefix: Map<String, List<AdFormat>> = mapOf(
                "APO_" to listOf(AdFormat.AO), "RWD_" to listOf(AdFormat.R), "RWI_" to listOf(AdFormat.RI),
                "INT_" to listOf(AdFormat.I), "NAT_" to listOf(AdFormat.N),
                "BAN_50_320" to listOf(AdFormat.B(), AdFormat.U(), AdFormat.LeB, AdFormat.LeU),
                "BAN_100_320" to listOf(AdFormat.LB(), AdFormat.LU()),
                "BAN_250_300" to listOf(AdFormat.RB, AdFormat.RU),
                "ADP_" to listOf(AdFormat.AB(0, ""), AdFormat.AU(0, "")),
                "CUS_" to listOf(AdFormat.CB(0, 0), AdFormat.CU(0, 0))
        )
        /**
         * Membership is checked with equals, so these instances must compare equal to the ones
         * listed in adUnitTypesByPrefix. BidRequester sends an SSP's own ad units for these formats.
         */
        val rewardedTypes = listOf(AdFormat.U(), AdFormat.LU(), AdFormat.RU, AdFormat.LeU, AdFormat.AU(0, ""), AdFormat.CU(0, 0))
    }
}
