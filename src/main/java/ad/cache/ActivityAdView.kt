/*
 * Bundles a concurrent map from any key to a boolean with an atomic flag that starts true.
 */
package ad.cache

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

data class ActivityAdView(
    val adViewMap: ConcurrentHashMap<Any, Boolean> = ConcurrentHashMap(),
    val isFirstTime: AtomicBoolean = AtomicBoolean(true)
)
