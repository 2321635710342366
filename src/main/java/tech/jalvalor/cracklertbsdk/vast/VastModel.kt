package tech.jalvalor.cracklertbsdk.vast

/**
 * One parsed VAST InLine ad. Field order as ad/vast/video/AdDataCreator reads it: impressions,
 * error URLs, the linear creative, its icons, the companion end cards (verifications), the
 * click-through, the click trackers, and the OMID verifications (mediaFiles).
 */
data class VastAd(
    val id: String? = null,
    val title: String? = null,
    val version: String? = null,
    val description: String? = null,
    val impressionUrls: List<NamedValue> = emptyList(),
    val errorUrls: List<String>? = null,
    val linear: AdGroup? = null,
    val icons: List<AdEventTracker> = emptyList(),
    val verifications: List<AdVerification> = emptyList(),
    val clickThroughUrl: String? = null,
    val clickTrackingUrls: List<String> = emptyList(),
    val mediaFiles: List<MediaFile>? = null,
)

/** The Linear creative: its media files, skip offset in seconds and tracking URLs by event. */
data class AdGroup(
    val id: String? = null,
    val mediaFiles: List<AdExtension>? = null,
    val offset: Double? = null,
    val trackingEvents: Map<String, List<String>>? = null,
)

/** A Linear MediaFile. */
data class AdExtension(val url: String?, val type: String?, val bitrate: Int = 0)

/** A Linear Icon (the privacy icon): its image, click-through, view and click trackers, place and size. */
data class AdEventTracker(
    val staticResourceUrl: String? = null,
    val mimeType: String? = null,
    val clickUrl: String? = null,
    val trackingUrls: List<String> = emptyList(),
    val clickTrackingUrls: List<String> = emptyList(),
    val positionX: String? = null,
    val positionY: String? = null,
    val width: String? = null,
    val height: String? = null,
)

/** A Companion (the end card). */
data class AdVerification(
    val mimeType: String? = null,
    val staticResourceUrl: String? = null,
    val iframeResource: String? = null,
    val htmlResource: String? = null,
    val clickUrl: String? = null,
    val clickTrackingUrls: List<String> = emptyList(),
    val trackingEvents: Map<String, List<String>>? = null,
)

/** An AdVerifications/Verification for OMID. */
data class MediaFile(val vendor: String?, val jsResource: String?, val parameters: String?)

/** An Impression URL with its id attribute. */
data class NamedValue(val id: String?, val url: String)
