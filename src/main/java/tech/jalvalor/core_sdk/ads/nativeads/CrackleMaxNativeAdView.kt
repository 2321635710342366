package tech.jalvalor.core_sdk.ads.nativeads

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import ad.cache.AdCache

/**
 * A native ad that MAX renders, wired for clicks by the SSP that loaded it ([CrackleNativeAd.name]):
 * holds what that SSP's showMaxNativeAd returns (for example its own ad view around [mainView]).
 */
class CrackleMaxNativeAdView(
    context: Context,
    ad: CrackleNativeAd,
    mainView: View?,
    container: ViewGroup,
    mediaView: View?,
    clickableViews: List<View>
) : FrameLayout(context) {
    init {
        AdCache.initializedSsps[ad.name]
            ?.showMaxNativeAd(context, ad, mainView, container, mediaView, clickableViews)
            ?.let { if (it !== container) addView(it) }
    }
}
