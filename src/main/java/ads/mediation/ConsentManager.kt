/*
 * Decides whether the user is subject to GDPR consent: initialize launches a main-thread coroutine
 * that records start times, initializes AppInitializer, creates two consent managers, then runs
 * two consent requests concurrently and waits for both. The two results are combined into
 * isSubjectToGdpr and isSubjectUmpGdpr, reported as an analytics event, and passed to the
 * callback. If collecting the results throws, both flags reset to false and the callback receives
 * false. showConsentForm reads isSubjectUmpGdpr, so which form it shows depends on initialization
 * having finished.
 */
package ads.mediation

import android.app.Activity
import android.content.Context
import android.os.Bundle
import app.ads.events.AdEventReporter
import app.sdk.SdkCore
import ads.config.AdConfig
import consent.AppInitializer
import consent.ConsentStatusCallback
import consent.DismissCallback
import consent.GdprTool
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

object ConsentManager {
    private var maxConsentManager: GoogleConsentManager? = null
    private var googleConsentManager: ConsentManager3? = null
    /**
     * Set only from the sdkKey argument during initialization, and read-only outside this object.
     */
    var sdkKey: String? = null
        private set

    var isSubjectToGdpr = false
        private set
    private var isSubjectUmpGdpr = false
    /**
     * These hold milliseconds since the epoch at the start of initialization. initUmpDuration
     * stays 0 until the requestMaxConsent branch finishes, and it is measured from
     * googleStartTime.
     */
    private var initStartTime = 0L
    private var googleStartTime = 0L
    private var initUmpDuration = 0L

    @JvmStatic
    fun initialize(activity: Activity, defaultGDPRTool: GdprTool, sdkKey: String?, callback: ConsentStatusCallback?) {
        // This is a fresh scope on the main dispatcher and is not tied to the activity lifecycle,
        // so initialize returns before any consent result exists.
        CoroutineScope(Dispatchers.Main).launch {
            startInitialization(activity,defaultGDPRTool,sdkKey,callback)
        }
    }

    private suspend fun startInitialization(activity: Activity, mode: GdprTool, sdkKey: String?, callback: ConsentStatusCallback?) {
        initStartTime = System.currentTimeMillis()
        googleStartTime = initStartTime
        AppInitializer.initialize(activity)
        this.sdkKey = sdkKey
        // This must come before fetchAndApplyConsent, because each request helper resumes with
        // false when its manager is null.
        createConsentManagers()
        fetchAndApplyConsent(activity, callback)
        maxConsentManager?.setFormShowing(false)
    }

    /**
     * Both requests start in parallel, and the pair is (requestGoogleConsent result,
     * requestMaxConsent result). Inside coroutineScope, a failure in either cancels the other and
     * is rethrown to fetchAndApplyConsent.
     */
    private suspend fun collectConsents(activity: Activity): Pair<Boolean, Boolean> = coroutineScope {
        val maxDeferred = async {
            val maxResult = requestGoogleConsent(activity).also {
                AdLog.d2("MaxConsentManager result: $it")
            }

            return@async maxResult
        }
        val googleDeferred = async {
            val googleResult = requestMaxConsent(activity).also {
                initUmpDuration = System.currentTimeMillis() - googleStartTime
                AdLog.d2("GoogleConsentManager result: $it")
            }

            return@async googleResult
        }

        val maxResult = maxDeferred.await()
        val googleResult = googleDeferred.await()
        AdLog.d2("Both consent results received - Max: $maxResult, Google: $googleResult")

        return@coroutineScope maxResult to googleResult
    }

    private suspend fun fetchAndApplyConsent(activity: Activity, callback: ConsentStatusCallback?) {
        coroutineScope {
            try {
                val consentResults = collectConsents(activity)
                applyConsentResults(consentResults.first, consentResults.second, callback)
            } catch (e: Exception) {
                AdLog.e2("Failed to get consent results: ${e.message}")
                resetConsent(callback)
            }
        }

    }

    /**
     * This has no effect until createConsentManagers has run, since maxConsentManager starts as
     * null.
     */
    fun initMaxSdk(context: Context) {
        maxConsentManager?.setup(context)
    }

    private fun applyConsentResults(maxResult: Boolean, googleResult: Boolean, callback: ConsentStatusCallback?) {
        // For example, maxResult false with googleResult true gives both flags true, while
        // maxResult true with googleResult false gives isSubjectToGdpr true and isSubjectUmpGdpr
        // false. The flags are set first so the event and the callback both see them.
        isSubjectToGdpr = maxResult || googleResult
        isSubjectUmpGdpr = isSubjectToGdpr && googleResult

        AdLog.d2("Consent results - Max: $maxResult, Google: $googleResult, SubjectToGDPR: $isSubjectToGdpr, SubjectUMPGDPR: $isSubjectUmpGdpr")

        reportInitEvent(maxResult, googleResult)

        callback?.onResult(isSubjectToGdpr)
    }

    private fun reportInitEvent(isMaxGDPR: Boolean, isGoogleGDPR: Boolean) {
        val geoConsent = AdConfig.getGeoConsent()
        val bundle = Bundle().apply {
            putString("maxResult", isMaxGDPR.toString())
            putString("googleResult", isGoogleGDPR.toString())
            putString("isSubjectToGDPR", isSubjectToGdpr.toString())
            putString("isSubjectUMPGDPR", isSubjectUmpGdpr.toString())
            putString("geoConsent", geoConsent.toString())
            putLong("initDuration", System.currentTimeMillis() - initStartTime)
            putLong("initUMPDuration", initUmpDuration)
        }

        AdEventReporter.dispatchEvent("show_sdk_consent_init", bundle)
    }

    private fun resetConsent(callback: ConsentStatusCallback?) {
        isSubjectToGdpr = false
        isSubjectUmpGdpr = false
        callback?.onResult(false)
    }

    fun showConsentForm(activity: Activity, action: Boolean, callback: DismissCallback?): Boolean {
        // When isSubjectUmpGdpr is true, maxConsentManager shows privacy options with action
        // passed as forceToShow; otherwise googleConsentManager shows its dialog. The result is
        // false if the chosen manager is null.
        if (isSubjectUmpGdpr) {
            return maxConsentManager?.showPrivacyOptions(activity = activity, forceToShow = action, dismissCallback = callback) ?: false
        }
        return googleConsentManager?.showConsentDialog(activity, action,callback) ?: false
    }


    private suspend fun requestMaxConsent(activity: Activity): Boolean {
        return suspendCancellableCoroutine { continuation ->
            val maxManager = maxConsentManager

            if (maxManager != null) {
                maxManager.requestConsent(activity, object : ConsentStatusCallback {
                    override fun onResult(result: Boolean) {
                        continuation.resume(result)
                    }
                })
            } else {
                continuation.resume(false)
            }
        }
    }

    private suspend fun requestGoogleConsent(activity: Activity): Boolean {
        return suspendCancellableCoroutine { continuation ->
            if (SdkCore.getInstance().getNetworkType(activity) == 0) {
                val ironManager = googleConsentManager

                if (ironManager != null) {
                    ironManager.initialize(activity, object : ConsentStatusCallback {
                        override fun onResult(result: Boolean) {
                            continuation.resume(result)
                        }
                    })
                } else {
                    continuation.resume(false)
                }
            } else if (AdConfig.getGeoConsent() == 1) {
                continuation.resume(true)
            } else {
                continuation.resume(false)
            }
        }
    }

    /**
     * Each call replaces both managers, discarding the earlier instances and whatever state they
     * held.
     */
    fun createConsentManagers() {
        maxConsentManager = GoogleConsentManager()
        googleConsentManager = ConsentManager3()
    }
}
