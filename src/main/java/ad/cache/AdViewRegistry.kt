/*
 * Keeps ad views in groups chosen by a key held in an atomic reference, with a Boolean flag per
 * view that isAdViewTracked reads back. addAdView files a view under the current key with its flag
 * set to false. isAdViewTracked searches every group for the view, and removeAdView drops it from
 * every group. Each method catches any Throwable and reports it through ErrorReporter instead of
 * rethrowing.
 */
package ad.cache

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

abstract class AdViewRegistry {
    companion object {
        @JvmField
        val registryKey = AtomicReference("crackle")
        @JvmField
        val adViewsByKey = ConcurrentHashMap<String, ActivityAdView>()


        @JvmStatic
        fun addAdView(view: Any) {
            try {
                // The first view added under a key creates that key's empty ActivityAdView.
                val activityAdView = adViewsByKey.getOrPut(
                    registryKey.get()
                ) {
                    ActivityAdView()
                }
                // Adding a view that is already present resets its flag to false.
                activityAdView.adViewMap[view] = false
            } catch (th: Throwable) {
                ErrorReporter.reportError(th.stackTraceToString(), "ADD_ACTIVITY_AD_VIEW_EXCEPTION")
            }
        }

        @JvmStatic
        fun isAdViewTracked(view: Any): Boolean {
            try {
                // Returns the flag from the first group that holds the view; if several groups
                // hold it, the map's iteration order decides which one.
                for (activityAdView in adViewsByKey.entries) {
                    val isImpressionTracked = activityAdView.value.adViewMap[view]
                    if (isImpressionTracked != null) {
                        return isImpressionTracked
                    }
                }
            } catch (th: Throwable) {
                ErrorReporter.reportError(th.stackTraceToString(), "GET_ACTIVITY_AD_VIEW_EXCEPTION")
            }
            // A view found in no group, or an error during the search, both give true.
            return true
        }

        @JvmStatic
        fun removeAdView(view: Any) {
            try {
                for (activityAdView in adViewsByKey.entries) {
                    activityAdView.value.adViewMap.remove(view)
                }
            } catch (th: Throwable) {
                ErrorReporter.reportError(th.stackTraceToString(), "REMOVE_ACTIVITY_AD_VIEW_EXCEPTION")
            }
        }
    }
}
