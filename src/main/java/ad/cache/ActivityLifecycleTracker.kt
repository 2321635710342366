/*
 * Pauses and restarts ad auto-refresh as activities move through their lifecycle, using
 * AdViewRegistry entries keyed by each activity's hashCode string. Pause stops refresh for the
 * activity's own views and for those under the shared "crackle" entry. Resume records the activity
 * key in registryKey, creates the activity's ActivityAdView on first sight and restarts refresh on
 * later resumes. Destroy drops the activity's entry, and stop launches warmUp on the IO
 * dispatcher.
 */
package ad.cache

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView

class ActivityLifecycleTracker() : Application.ActivityLifecycleCallbacks {

    override fun onActivityPaused(activity: Activity) {
        // Each view's map value is set to true before its refresh is paused, and onActivityResumed
        // writes false back for the activity's views. A throw is reported instead of escaping the
        // callback.
        try {
            (AdViewRegistry.adViewsByKey["crackle"] as ActivityAdView?)?.adViewMap?.forEach { (adView) ->
                (AdViewRegistry.adViewsByKey["crackle"] as ActivityAdView?)?.adViewMap?.put(adView, true)
                when(adView){
                    is CrackleAdView -> {
                        adView.pauseAutoRefresh()
                    }
                    is CrackleMediationAdView -> {
                        adView.pauseAutoRefresh()
                    }
                }
            }
            (AdViewRegistry.adViewsByKey[activity.hashCode().toString()] as ActivityAdView?)?.adViewMap?.forEach { (adView) ->
                (AdViewRegistry.adViewsByKey[activity.hashCode().toString()] as ActivityAdView?)?.adViewMap?.put(adView, true)
                when(adView){
                    is CrackleAdView -> {
                        adView.pauseAutoRefresh()
                    }
                    is CrackleMediationAdView -> {
                        adView.pauseAutoRefresh()
                    }
                }
            }
        } catch(e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "ACTIVITY_PAUSED_EXCEPTION")
        }
    }

    override fun onActivityResumed(activity: Activity) {
        try {
            // Set on every resume, so registryKey holds the key of the most recently resumed
            // activity; onActivityCreated sets the same key earlier.
            AdViewRegistry.registryKey.set(activity.hashCode().toString())
            val adViewWrapper = AdViewRegistry.adViewsByKey.getOrPut(activity.hashCode().toString()) { ActivityAdView() } as ActivityAdView
            // compareAndSet succeeds only once per wrapper, so the resume right after getOrPut
            // creates it restarts nothing. Each later resume restarts refresh for views whose
            // adFormats is non-empty.
            if (!adViewWrapper.isFirstTime.compareAndSet(true, false)) {
                adViewWrapper.adViewMap.forEach { (adView) ->
                    (AdViewRegistry.adViewsByKey[activity.hashCode().toString()] as ActivityAdView?)?.adViewMap?.put(adView, false)
                    when(adView) {
                        is CrackleAdView -> {
                            if (adView.adFormats.isNotEmpty()) {
                                adView.startAutoRefresh()
                            }
                        }
                        is CrackleMediationAdView -> {
                            if (adView.adFormats.isNotEmpty()) {
                                adView.startAutoRefresh()
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "ACTIVITY_RESUMED_EXCEPTION")
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        AdViewRegistry.registryKey.set(activity.hashCode().toString())
    }

    override fun onActivityDestroyed(activity: Activity) {
        // A later resume under the same key builds a new ActivityAdView through getOrPut.
        AdViewRegistry.adViewsByKey.remove(activity.hashCode().toString())
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {
        // Uses the process-wide scope rather than the activity's, so the warm-up is not cancelled
        // with this activity.
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) { activity.warmUp() }
    }
}
