package tech.jalvalor.cracklertbsdk.vast

import ad.vast.video.AdDataCreator
import ad.vast.video.AdGroupCreator
import ad.vast.video.StringPairCreator
import ad.vast.video.VastDataCreator
import android.os.Parcel
import android.os.Parcelable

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
) {
    companion object {
        @JvmField val CREATOR = AdDataCreator()
    }
}

/** The Linear creative: its media files, skip offset in seconds and tracking URLs by event. */
data class AdGroup(
    val id: String? = null,
    val mediaFiles: List<AdExtension>? = null,
    val offset: Double? = null,
    val trackingEvents: Map<String, List<String>>? = null,
) {
    companion object {
        @JvmField val CREATOR = AdGroupCreator()
    }
}

/** A Linear MediaFile. */
data class AdExtension(val url: String?, val type: String?, val bitrate: Int = 0) {
    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<AdExtension> {
            override fun createFromParcel(source: Parcel) = AdExtension(source.readString(), source.readString(), source.readInt())
            override fun newArray(size: Int): Array<AdExtension?> = arrayOfNulls(size)
        }
    }
}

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
) {
    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<AdEventTracker> {
            override fun createFromParcel(source: Parcel) = AdEventTracker(
                source.readString(), source.readString(), source.readString(),
                source.createStringArrayList().orEmpty(), source.createStringArrayList().orEmpty(),
                source.readString(), source.readString(), source.readString(), source.readString(),
            )
            override fun newArray(size: Int): Array<AdEventTracker?> = arrayOfNulls(size)
        }
    }
}

/** A Companion (the end card), field order as ad/vast/video/VastDataCreator reads it. */
data class AdVerification(
    val id: String? = null,
    val width: String? = null,
    val height: String? = null,
    val mimeType: String? = null,
    val staticResourceUrl: String? = null,
    val iframeResource: String? = null,
    val clickTrackingUrls: List<String> = emptyList(),
    val htmlResource: String? = null,
    val clickUrl: String? = null,
    val trackingEvents: Map<String, List<String>>? = null,
) {
    companion object {
        @JvmField val CREATOR = VastDataCreator()
    }
}

/** An AdVerifications/Verification for OMID. */
data class MediaFile(val vendor: String?, val jsResource: String?, val parameters: String?) {
    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<MediaFile> {
            override fun createFromParcel(source: Parcel) = MediaFile(source.readString(), source.readString(), source.readString())
            override fun newArray(size: Int): Array<MediaFile?> = arrayOfNulls(size)
        }
    }
}

/** An Impression URL with its id attribute. */
data class NamedValue(val id: String?, val url: String) {
    companion object {
        @JvmField val CREATOR = StringPairCreator()
    }
}
