/*
 * Bridges ad-network adapters and the shared AdCache state: adapters store per-network
 * configuration, add loaded ads to a list kept in eCpm order, drop ads by request id, and hand
 * native ads to a shared cache. Flags and configuration are read from AdCache.config on each call
 * rather than copied. Parsing ad requests and removing ads run on TaskExecutor background tasks,
 * so their effects land after the call returns. Most entry points catch every Throwable and send
 * it to ErrorReporter under a fixed tag instead of throwing to the adapter.
 */
package tech.jalvalor.core_sdk.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import androidx.annotation.Keep
import ad.cache.AdStats
import ad.cache.CacheAd
import ad.cache.SdkStringUtils
import ad.cache.ErrorReporter
import ad.cache.GamParameters
import ad.cache.NetworkMonitor
import ad.cache.SdkPreferences
import ad.cache.SspClassNames
import ad.cache.AdCache
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.CrackleFullScreenActivity
import tech.jalvalor.core_sdk.ads.nativeads.CrackleGamNativeAdView
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

@Keep
object MediationManager {
    /**
     * Thread-safe map that setMediationData writes under the caller's full key, while
     * getMediationData only reads keys made of a name plus "_ra".
     */
    internal val mediationDataMap: ConcurrentHashMap<String, AdConfig> = ConcurrentHashMap()
    @Keep
    var pendingSspName = ""

    @get:Keep
    val isBannerActive: Boolean
        get() {
            // Negates AdCache.config.m, and if reading the config throws, the error is reported
            // and false is returned, so a failure counts as inactive.
            return try {
                !AdCache.config.m
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "DESTROY_BANNER_IN_GMA_MEDIATION_EXCEPTION"
                )
                return false
            }
        }

    @Keep
    fun getMediationData(sspName: String): AdConfig? {
        // Returns an entry only when sspName appears in AdCache.config.d, and for "7" it looks up
        // "7_ra". Any exception yields null, the same result as a missing entry.
        return try {
            if (sspName in AdCache.config.d) mediationDataMap["${sspName}_ra"]
            else null
        } catch (_: Throwable) {
            null
        }
    }

    @Keep
    fun setMediationData(key: String, mediationData: AdConfig) {
        try {
            mediationDataMap[key] = mediationData
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "AGENT_SET_EXCEPTION"
            )
        }
    }

    @get:Keep
    val isSdkEnabled: Boolean
        get() {
            // There is no try here, so a failure reading the config reaches the caller, unlike
            // isBannerActive.
            return AdCache.config.f
        }

    @Keep
    fun processGamInteraction(context: Context, adRequest: String) {
        // Runs off the caller's thread, so the parsing below happens later and reports failures,
        // bad JSON included, under INTERACTION_GAM_EXCEPTION rather than throwing.
        TaskExecutor.runBackgroundTask {
            try {
                SdkStringUtils.extractGamParameter(adRequest)?.let { queryValue ->
                    val (ivEncodeAdapter, logger) = SdkStringUtils.splitKeyAndIv(queryValue)
                    // Both parts of the split value must be non-empty, or the request is ignored.
                    if (ivEncodeAdapter.isNotEmpty() && logger.isNotEmpty()) {
                        val ref = AdCache.buildAdRequest(logger, ivEncodeAdapter)
                        // An empty JSON object from buildAdRequest means nothing usable came back,
                        // so the stored parameters stay unchanged.
                        if (ref != "{}") {
                            val parameters = SdkPreferences.json.decodeFromString(GamParameters.serializer(), ref)
                            // Replaces the shared parameters, which the checks below then read
                            // back.
                            AdCache.gamParameters = parameters

                            if (AdCache.gamParameters.initializeSdk == true) {
                                ErrorReporter.initialize(context)
                            }
                            val interaction = AdCache.gamParameters.forceRefresh == true

                            // The status check is needed only on a forced refresh or when some
                            // in-house ad has a click or an impression to send.
                            if (interaction || AdStats.inHouseData.items.backing.any { it.clicks != 0 || it.impressions != 0 }) {
                                NetworkMonitor(context) {
                                    AdCache.checkSspStatus(context, interaction, false)
                                }
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "INTERACTION_GAM_EXCEPTION"
                )
            }
        }
    }

    @Keep
    fun getRetryDelay(retryCount: Int): Long {
        // max at 64
        val retryDelay = 2.0.pow(retryCount.coerceAtMost(6).toDouble()).toLong()
        return retryDelay * 1000 // Convert to millis
    }

    @Keep
    fun addLoadedAd(
        context: Context,
        sspName: String,
        adUnitType: AdFormat,
        adUnit: Any,
        expirationInMinutes: Int,
        sanitizedAdUnit: String,
        crackleAd: CrackleAd,
        interactionId: String
    ) {
        try {
            // For expirationInMinutes 30, the ad expires 1,800,000 ms after now.
            val expirationTimestamp =
                System.currentTimeMillis() + (expirationInMinutes * 60000)

            // Only ads for sspName "13" get a request id, and only when adUnit is a list of at
            // least two elements. The id is the first signedPayload entry whose a equals the
            // list's second element, or null if none matches.
            val requestId = if (sspName == "13") {
                if (adUnit is List<*> && adUnit.size >= 2) {
                    AdCache.serverInfo.signedPayload.backing.firstOrNull { it.a == adUnit[1] }
                } else {
                    null
                }
            } else {
                null
            }

            val cacheKey = AdCache.getAdUnitInfo(adUnitType, sanitizedAdUnit)

            val contextData = CacheAd(
                sspName,
                cacheKey,
                adUnit,
                expirationTimestamp,
                crackleAd,
                requestId,
                interactionId,
                adUnitType
            )

            if (sspName != "13") {
                // Keeps cachedAds sorted by descending eCpm: the new ad goes before the first
                // entry with a strictly lower eCpm, so ties stay in arrival order. With eCpms [5,
                // 3, 1], a new 3 lands at index 2, giving [5, 3, 3, 1]. If no entry is lower, the
                // ad is appended.
                val insertIndex =
                    AdCache.cachedAds.indexOfFirst { it.crackleAd.eCpm < contextData.crackleAd.eCpm }

                if (insertIndex == -1) {
                    AdCache.cachedAds.add(contextData)
                } else {
                    AdCache.cachedAds.add(insertIndex, contextData)
                }
            } else {
                // "13" ads are appended without regard to eCpm.
                AdCache.cachedAds.add(contextData)
            }

            // Saves the whole cache after every insertion.
            AdCache.persist(context)
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "GETTING_AD_EXCEPTION"
            )
        }
    }

    @Keep
    fun removeAdsForNetwork(requestId: String) {
        // An empty id returns at once, before any background work is queued.
        if (requestId.isEmpty()) return

        TaskExecutor.runBackgroundTask {
            try {
                // Removes every cached ad carrying this request id, and the removal happens later
                // on a background task.
                val toRemove = AdCache.cachedAds.filter { it.adRequestId == requestId }
                if (toRemove.isNotEmpty()) {
                    AdCache.cachedAds.removeAll(toRemove)
                }
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "IMPRESSION_AD_EXCEPTION"
                )
            }
        }
    }

    @Keep
    fun setCountryCode(context: Context, code: String) {
        if (code.isNotEmpty()) {
            val currentCountryCode = AdCache.countryCodeRef
            // The comparison ignores case, so a stored "US" and a given "us" change nothing. A new
            // code is kept only if its lower-case form is in SspClassNames.countryCodes, and it is
            // stored in the case given.
            if (currentCountryCode.get().lowercase() != code.lowercase() &&
                code.lowercase() in SspClassNames.countryCodes
            ) {
                currentCountryCode.set(code)
                // ErrorReporter is reinitialized only when the stored code actually changes.
                ErrorReporter.initialize(context)
            }
        }
    }

    @Keep
    fun addGamNativeAd(
        crackleAdLoader: CrackleAdLoader,
        crackleNativeAd: CrackleNativeAd
    ) {
        try {
            // Appends the loader and the ad as one pair to the shared native cache.
            CrackleGamNativeAdView.cacheNativeAd.add(crackleAdLoader to crackleNativeAd)
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "GAM_NATIVE_AD_FROM_SSP_EXCEPTION"
            )
        }
    }

    @Keep
    fun reportSspException(sspName: String, message: String) {
        // Sends the network name in the slot other callers fill with a stack trace, with the
        // message as an extra argument.
        ErrorReporter.reportError(
            sspName,
            "SSP_EXCEPTION",
            message
        )
    }

    @Keep
    fun showFullScreenAd(
        activity: Activity,
        adSspName: String,
        viewGroup: ViewGroup? = null,
        crackleAdShowCallback: ((Any?) -> Unit)? = null,
        crackleAdListener: CrackleAdListener? = null,
        crackleAdDurationInSec: Int? = null,
        crackleAdCleanup: Any? = null,
        crackleUserRewardListener: CrackleUserRewardListener? = null
    ) {
        // Pass data to the activity
        CrackleFullScreenActivity.adViewGroupRef = viewGroup?.let { WeakReference(it) }
        // The view group, show callback and cleanup object are held weakly, so they may already be
        // collected later on. Both listeners are held strongly.
        CrackleFullScreenActivity.adShowCallbackRef =
            crackleAdShowCallback?.let { WeakReference(it) }
        CrackleFullScreenActivity.crackleAdListener = crackleAdListener
        CrackleFullScreenActivity.crackleUserRewardListener = crackleUserRewardListener
        CrackleFullScreenActivity.adCleanupRef = crackleAdCleanup?.let { WeakReference(it) }
        // A null duration becomes 0.
        CrackleFullScreenActivity.adDurationInSec = crackleAdDurationInSec ?: 0

        CrackleFullScreenActivity.sspName = adSspName

        // The Intent carries no extras, so the shared fields set above are the only data this call
        // hands over. A second call replaces them.
        activity.startActivity(
            Intent(activity, CrackleFullScreenActivity::class.java),
        )
    }

    @Keep
    fun waitUntilAdReady(
        tag: String,
        initialDelay: Int,
        condition: () -> Boolean,
        func: (Int) -> Unit,
        failureFunc: () -> Unit,
        loadedFunc: () -> Unit,
        destroyFunc: () -> Unit
    ) {
        // If scheduling throws, the error is reported and failureFunc runs, but destroyFunc does
        // not.
        try {
            TaskExecutor.runRepeatingTaskUntil(
                0L,
                2L,
                TimeUnit.SECONDS,
                2,
                { condition() },
                { _: Int -> }
            ) { _: Int ->
                // Ready when the condition holds once the attempts are over.
                if (condition()) {
                    // The ad is registered with the lifetime the caller waits with.
                    func(initialDelay)
                    // loadedFunc runs after func has received initialDelay.
                    loadedFunc()
                } else {
                    failureFunc()
                }
                // destroyFunc runs after both the success and the failure branch.
                destroyFunc()
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "AD_READY_TO_RENDER_EXCEPTION"
            )
            failureFunc()
        }
    }
}
