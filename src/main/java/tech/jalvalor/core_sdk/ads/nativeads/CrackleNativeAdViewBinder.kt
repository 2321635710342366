package tech.jalvalor.core_sdk.ads.nativeads

import androidx.annotation.Keep

/** The publisher's native layout and the ids of its asset views; 0 means the layout has none. */
@Keep
class CrackleNativeAdViewBinder private constructor(builder: Builder) {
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
        internal var headlineTextViewId = 0
        internal var bodyTextViewId = 0
        internal var advertiserTextViewId = 0
        internal var iconImageViewId = 0
        internal var callToActionButtonId = 0
        internal var starRatingContentViewGroupId = 0
        internal var mediaContentViewGroupId = 0
        internal var optionsContentViewGroupId = 0

        fun setHeadlineTextViewId(id: Int) = apply { headlineTextViewId = id }
        fun setBodyTextViewId(id: Int) = apply { bodyTextViewId = id }
        fun setAdvertiserTextViewId(id: Int) = apply { advertiserTextViewId = id }
        fun setIconImageViewId(id: Int) = apply { iconImageViewId = id }
        fun setCallToActionButtonId(id: Int) = apply { callToActionButtonId = id }
        fun setStarRatingContentViewGroupId(id: Int) = apply { starRatingContentViewGroupId = id }
        fun setMediaContentViewGroupId(id: Int) = apply { mediaContentViewGroupId = id }
        fun setOptionsContentViewGroupId(id: Int) = apply { optionsContentViewGroupId = id }
        fun build() = CrackleNativeAdViewBinder(this)
    }
}
