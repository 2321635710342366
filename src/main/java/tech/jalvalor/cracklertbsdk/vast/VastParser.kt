/*
 * Reads VAST XML in one pull-parser pass into a VastAd, collecting impressions, errors, media
 * files, tracking, click trackers, icons, companions and verifications in local lists. Every Ad
 * start tag clears that state, and the loop stops at the end of the first Ad that held an InLine,
 * so only that ad's data is kept. An Icon or Companion is rebuilt with copy between its start and
 * end tags and added to its list when its end tag closes it. With no InLine seen the result is
 * null.
 */
package tech.jalvalor.cracklertbsdk.vast

import android.util.Xml
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser

/** Reads the first InLine ad of a VAST document; null when the markup holds none. */
object VastParser {
    fun parse(xml: String): VastAd? {
        val p = Xml.newPullParser()
        p.setInput(StringReader(xml))
        val impressions = ArrayList<NamedValue>()
        val errors = ArrayList<String>()
        val media = ArrayList<AdExtension>()
        // Linear tracking URLs by event, in first-seen order; a Tracking without an event
        // attribute is filed under the empty key.
        val tracking = LinkedHashMap<String, MutableList<String>>()
        val clickTrackers = ArrayList<String>()
        val icons = ArrayList<AdEventTracker>()
        val companions = ArrayList<AdVerification>()
        val verifications = ArrayList<MediaFile>()
        var inLine = false
        var id: String? = null
        var title: String? = null
        // Skip offset in seconds, e.g. skipoffset "00:00:05.500" gives 5.5, while "25%" gives
        // null.
        var offset: Double? = null
        var clickThrough: String? = null
        // the element being filled: icon, companion, verification
        var icon: AdEventTracker? = null
        var companion: AdVerification? = null
        // Non-null only between a Companion's start and end tags; while it is set, Tracking URLs
        // go here instead of to the Linear map.
        var companionEvents: LinkedHashMap<String, MutableList<String>>? = null
        var vendor: String? = null
        var js: String? = null
        var params: String? = null
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            // End tags only close the element being built or end the parse.
            if (p.eventType == XmlPullParser.END_TAG) {
                when (p.name) {
                    "Icon" -> icon?.let { icons.add(it) }.also { icon = null }
                    "Companion" -> companion?.let { companions.add(it.copy(trackingEvents = companionEvents)) }
                        .also { companion = null; companionEvents = null }
                    "Verification" -> verifications.add(MediaFile(vendor, js, params))
                    "Ad" -> if (inLine) break
                }
                continue
            }
            if (p.eventType != XmlPullParser.START_TAG) continue
            when (p.name) {
                "Ad" -> {
                    id = p.getAttributeValue(null, "id")
                    // an Ad before the first InLine one (a Wrapper, an empty Ad) adds nothing to it
                    listOf(impressions, errors, media, clickTrackers, icons, companions, verifications).forEach { it.clear() }
                    tracking.clear()
                    title = null; offset = null; clickThrough = null
                }
                "InLine" -> inLine = true
                "AdTitle" -> title = text(p)
                "Impression" -> impressions.add(NamedValue(p.getAttributeValue(null, "id"), text(p)))
                "Error" -> errors.add(text(p))
                "Linear" -> offset = seconds(p.getAttributeValue(null, "skipoffset"))
                "MediaFile" -> {
                    val type = p.getAttributeValue(null, "type")
                    // A missing or non-numeric bitrate becomes 0.
                    val bitrate = p.getAttributeValue(null, "bitrate")?.toIntOrNull() ?: 0
                    media.add(AdExtension(text(p), type, bitrate))
                }
                "Tracking" -> {
                    val event = p.getAttributeValue(null, "event") ?: ""
                    // For example, a Tracking event="creativeView" inside a Companion lands in
                    // that companion's map, attached when the Companion closes; outside one it
                    // goes to the Linear map.
                    val target = companionEvents ?: tracking
                    target.getOrPut(event) { ArrayList() }.add(text(p))
                }
                "ClickThrough" -> clickThrough = text(p)
                "ClickTracking" -> clickTrackers.add(text(p))
                "Icon" -> icon = AdEventTracker(
                    positionX = p.getAttributeValue(null, "xPosition"), positionY = p.getAttributeValue(null, "yPosition"),
                    width = p.getAttributeValue(null, "width"), height = p.getAttributeValue(null, "height"),
                )
                "Companion" -> {
                    companion = AdVerification(
                        p.getAttributeValue(null, "id"), p.getAttributeValue(null, "width"), p.getAttributeValue(null, "height"),
                    )
                    companionEvents = LinkedHashMap()
                }
                "StaticResource" -> {
                    val type = p.getAttributeValue(null, "creativeType")
                    val url = text(p)
                    // A StaticResource belongs to the open Icon; only when no icon is open does it
                    // fill the open companion.
                    icon = icon?.copy(staticResourceUrl = url, mimeType = type)
                    if (icon == null) companion = companion?.copy(staticResourceUrl = url, mimeType = type)
                }
                "IFrameResource" -> companion = companion?.copy(iframeResource = text(p))
                "HTMLResource" -> companion = companion?.copy(htmlResource = text(p))
                "IconClickThrough" -> icon = icon?.copy(clickUrl = text(p))
                "IconViewTracking" -> icon = icon?.let { it.copy(trackingUrls = it.trackingUrls + text(p)) }
                "IconClickTracking" -> icon = icon?.let { it.copy(clickTrackingUrls = it.clickTrackingUrls + text(p)) }
                "CompanionClickThrough" -> companion = companion?.copy(clickUrl = text(p))
                "CompanionClickTracking" ->
                    companion = companion?.let { it.copy(clickTrackingUrls = it.clickTrackingUrls + text(p)) }
                "Verification" -> { vendor = p.getAttributeValue(null, "vendor"); js = null; params = null }
                "JavaScriptResource" -> js = text(p)
                "VerificationParameters" -> params = text(p)
            }
        }
        // A document made only of Wrappers or empty Ads yields null.
        if (!inLine) return null
        // Version and description are never read and stay null; the AdGroup takes the Ad's id.
        return VastAd(
            id, title, null, null, impressions, errors,
            AdGroup(id, media, offset, tracking), icons, companions, clickThrough, clickTrackers, verifications,
        )
    }

    /**
     * nextText leaves the parser on the element's end tag, which the loop's next call steps past,
     * so these elements never reach the END_TAG branch.
     */
    private fun text(p: XmlPullParser): String = p.nextText().trim()

    /** "HH:MM:SS(.mmm)" as seconds; a percentage or nothing gives null. */
    private fun seconds(value: String?): Double? =
        value?.split(":")?.takeIf { it.size == 3 }
            ?.let { (h, m, s) -> h.toDouble() * 3600 + m.toDouble() * 60 + s.toDouble() }
}
