package tracking

import ad.vast.video.TrackingPinger
import tech.jalvalor.cracklertbsdk.vast.NamedValue

/** TrackingPinger's calls in the receiver style the MREC video uses. */
fun List<*>.fireUrls() = TrackingPinger.fireUrls(this)

fun List<String>.fireUrlList() = TrackingPinger.fireUrlList(this)

fun List<String>.fireErrorUrls(errorCode: Int) = TrackingPinger.fireErrorUrls(this, errorCode)

fun List<NamedValue>.fireImpressions() = TrackingPinger.fireImpressions(this)
