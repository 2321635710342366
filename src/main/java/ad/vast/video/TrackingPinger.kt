/*
 * Fires tracking and impression URLs, each from its own coroutine on the IO dispatcher, so callers
 * do not wait on the network. URL lists go through SendUrlPing and impressions through
 * SendImpressionPing. Error URLs get their error code filled in and then take the list path.
 * Exceptions are swallowed.
 */
package ad.vast.video

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import tech.jalvalor.cracklertbsdk.vast.NamedValue

object TrackingPinger {
    // "$TS" in a tracking URL is replaced with the current time in milliseconds
    fun fireUrls(urls: List<*>): Unit = try {
        for (url in urls) {
            // The time is read once per URL, so URLs in one list may get different values.
            val next = url.toString().replace("\$TS", System.currentTimeMillis().toString())
            CoroutineScope(Dispatchers.IO).launch { SendUrlPing(next).run() }
        }
        Unit
    } catch (ignored: Throwable) {
    }

    fun fireUrlList(urls: List<String>): Unit = try {
        for (url in urls) {
            val next = url.replace("\$TS", System.currentTimeMillis().toString())
            CoroutineScope(Dispatchers.IO).launch { SendUrlPing(next).run() }
        }
        Unit
    } catch (ignored: Throwable) {
    }
    fun fireErrorUrls(urls: List<String>, errorCode: Int): Unit = try {
        val list = ArrayList<String>()
        // For errorCode 402, e=[ERRORCODE] becomes e=402, and fireUrlList then replaces $TS.
        for (url in urls) list.add(url.replace("[ERRORCODE]", errorCode.toString()))
        fireUrlList(list)
    } catch (ignored: Throwable) {
    }

    fun fireImpressions(imps: List<NamedValue>): Unit = try {
        for (imp in imps) {
            val next = imp.url.replace("\$TS", System.currentTimeMillis().toString())
            CoroutineScope(Dispatchers.IO).launch { SendImpressionPing(next).run() }
        }
        Unit
    } catch (ignored: Throwable) {
    }
}
