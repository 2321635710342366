package tech.jalvalor.s13

import android.content.Context
import tech.jalvalor.core_sdk.core.AdFormat

/**
 * The video MREC adapter that ZZS13.init looks up by class name for mode "3" banners. No class of
 * this project implements it; without one, mode "3" loads fail with the internal error.
 */
interface VideoMrecSSPInterface {
    fun init(context: Context, listener: () -> Unit)

    /** Loads the video of adUnitId for a 300 x 250 format and answers through callback. */
    fun loadVideo(context: Context, adUnitId: String, adFormat: AdFormat, callback: VideoLoadCallback)

    /** Releases a video this adapter loaded; any other object is ignored. */
    fun destroyVideo(ad: Any)
}
