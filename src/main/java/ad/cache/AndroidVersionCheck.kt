/*
 * Reports whether the device's major Android release (for example "13" from "13.1") is contained
 * in AdCache.config.an; any failure is reported and counted as blocked.
 */
package ad.cache

import android.os.Build

object AndroidVersionCheck {
    fun isAndroidVersionBlocked(): Boolean {
        return try {
            val android = try {
                Build.VERSION.RELEASE.substringBefore(".")
            } catch (e: Throwable) {
                "6"
            }
            AdCache.config.an.contains(android)
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "ANDROID_VERSION_BLOCKED_EXCEPTION")
            true
        }
    }
}
