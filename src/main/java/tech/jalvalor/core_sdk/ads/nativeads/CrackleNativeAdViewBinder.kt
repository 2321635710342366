/*
 * Collects a native ad layout and the ids of its asset views through a chained Builder, then
 * copies them into read-only properties when build runs. Each setter returns the same Builder, so
 * calls chain in any order, and a second call for one asset replaces the first id.
 */
package tech.jalvalor.core_sdk.ads.nativeads

import android.view.View
import androidx.annotation.Keep

/** The publisher's native layout and the ids of its asset views; View.NO_ID (-1), the SSPs' mark, means the layout has none. */
@Keep
class CrackleNativeAdViewBinder private constructor(builder: Builder) {
    /**
     * Read once from the Builder in the constructor, so setter calls made after build leave this
     * binder unchanged.
     */
    val layoutResourceId = builder.layoutId
    val headlineTextViewId = builder.headlineTextViewId
    val bodyTextViewId = builder.bodyTextViewId
    val advertiserTextViewId = builder.advertiserTextViewId
    val iconImageViewId = builder.iconImageViewId
    val callToActionButtonId = builder.callToActionButtonId
    val starRatingContentViewGroupId = builder.starRatingContentViewGroupId
    val mediaContentViewGroupId = builder.mediaContentViewGroupId
    val optionsContentViewGroupId = builder.optionsContentViewGroupId

    @Keep
    class Builder(internal val layoutId: Int) {
        /**
         * Any setter left uncalled keeps View.NO_ID.
         */
        internal var headlineTextViewId = View.NO_ID
        internal var bodyTextViewId = View.NO_ID
        internal var advertiserTextViewId = View.NO_ID
        internal var iconImageViewId = View.NO_ID
        internal var callToActionButtonId = View.NO_ID
        internal var starRatingContentViewGroupId = View.NO_ID
        internal var mediaContentViewGroupId = View.NO_ID
        internal var optionsContentViewGroupId = View.NO_ID

        fun setHeadlineTextViewId(id: Int) = apply { headlineTextViewId = id }
        fun setBodyTextViewId(id: Int) = apply { bodyTextViewId = id }
        fun setAdvertiserTextViewId(id: Int) = apply { advertiserTextViewId = id }
        fun setIconImageViewId(id: Int) = apply { iconImageViewId = id }
        fun setCallToActionButtonId(id: Int) = apply { callToActionButtonId = id }
        fun setStarRatingContentViewGroupId(id: Int) = apply { starRatingContentViewGroupId = id }
        fun setMediaContentViewGroupId(id: Int) = apply { mediaContentViewGroupId = id }
        fun setOptionsContentViewGroupId(id: Int) = apply { optionsContentViewGroupId = id }
        /**
         * The only way to create a binder, since its constructor is private.
         */
        fun build() = CrackleNativeAdViewBinder(this)
    }
}
