package tech.jalvalor.core_sdk

import androidx.annotation.Keep

/** Privacy settings the host app or its mediation adapter hands to the SDK; null means not set. */
@Keep
object CrackleSettings {
    @JvmStatic
    var isChildUser: Boolean? = null
    @JvmStatic
    var gdprConsent: Boolean? = null
    @JvmStatic
    var gdprConsentString: String? = null
    @JvmStatic
    var doNotTrackStatus: Boolean? = null
    @JvmStatic
    var isVideoMuted: Boolean? = null

    @JvmStatic
    fun setMuteVideo(muted: Boolean) {
        isVideoMuted = muted
    }
}
