/*
 * Reads device state for ad requests: the advertising ID off the main thread, and a memory and
 * thread rating that narrows which SSP class names are used. Each rating is a one-character code,
 * and both codes are returned alongside the chosen list.
 */
package ad.cache

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.jalvalor.core_sdk.core.AdFormat

/**
 * Fetches the advertising ID of the device on the IO dispatcher.
 */
suspend fun Context.getAdId(): String = withContext(Dispatchers.IO) { getAdvertisingId() }

/**
 * Rates the free heap share and the thread load against the configured thresholds and picks
 * the SSP list for [crackleAdFormat]: none when either level is "4", none for the I, R, AO
 * and RI formats when either level is "2", and the configured reduced lists otherwise.
 */
fun Context.getSspList(crackleAdFormat: AdFormat): Pair<List<String>, List<String>> {
    val memoryStatus = try {
        // If all three thresholds are zero, the check is off and the code is "5"; a throw gives
        // "3". Example: a 512 MB max, 300 MB total and 100 MB free give (512 − 200) × 100 / 512 ≈
        // 60.9%.
        if (AdCache.config.ad == 0 && AdCache.config.ae == 0 && AdCache.config.af == 0) {
            "5"
        } else {
            val maxMemory = Runtime.getRuntime().maxMemory()
            val freePercent = (maxMemory - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())) * 100.0 / maxMemory
            // The tests run in order, so af is checked before ae, and a share exactly equal to ad
            // matches none of the four.
            when {
                freePercent > AdCache.config.ad -> "0"
                freePercent < AdCache.config.af -> "4"
                freePercent < AdCache.config.ae -> "2"
                freePercent < AdCache.config.ad -> "1"
                else -> ""
            }
        }
    } catch (e: Throwable) {
        ErrorReporter.reportError(e.stackTraceToString(), "GET_MEMORY_EXCEPTION")
        "3"
    }
    var threadStatus = "3"
    try {
        threadStatus = if (AdCache.config.ag == 0 && AdCache.config.ah == 0 && AdCache.config.ai == 0) {
            "5"
        } else {
            val maxMemoryMb = Runtime.getRuntime().maxMemory().toDouble() / 1048576
            // This is the active thread count per megabyte of max heap, times 100. Example: 64
            // threads with a 256 MB max give 25.
            val threadLoad = Thread.activeCount() * 100.0 / maxMemoryMb
            when {
                threadLoad < AdCache.config.ag -> "0"
                threadLoad > AdCache.config.ai -> "4"
                threadLoad > AdCache.config.ah -> "2"
                threadLoad > AdCache.config.ag -> "1"
                else -> ""
            }
        }
    } catch (e: Throwable) {
        ErrorReporter.reportError(e.stackTraceToString(), "GET_THREAD_COUNT_EXCEPTION")
    }
    // The codes "5", "3" and "0" reach the last branch and get the full SspClassNames.names list,
    // as does a throw here.
    return try {
        if(memoryStatus == "4" || threadStatus == "4") {
            Pair(listOf(memoryStatus, threadStatus), emptyList<String>())
        }
        else if(memoryStatus == "2" || threadStatus == "2") {
            if (crackleAdFormat is AdFormat.I || crackleAdFormat == AdFormat.R || crackleAdFormat == AdFormat.AO || crackleAdFormat == AdFormat.RI) {
                Pair(listOf(memoryStatus, threadStatus), emptyList<String>())
            }
            else {
                Pair(listOf(memoryStatus, threadStatus), AdCache.config.ak)
            }
        }
        else if(memoryStatus == "1" || threadStatus == "1") {
            Pair(listOf(memoryStatus, threadStatus), AdCache.config.aj)
        }
        else {
            Pair(listOf(memoryStatus, threadStatus), SspClassNames.names)
        }
    } catch (e: Throwable) {
        ErrorReporter.reportError(e.stackTraceToString(), "GET_SSP_LIST_WITH_MEMORY_EXCEPTION")
        Pair(listOf(memoryStatus, threadStatus), SspClassNames.names)
    }
}
