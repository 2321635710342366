package adview

import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.BaseAdView
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.core.MediationManager

/**
 * Destroys a Google banner view (AdView or AdManagerAdView) with the ad SDK's banners that
 * tech.jalvalor.customadapter.CrackleMediationAdapter served into it, and takes it off its parent.
 */
fun BaseAdView.destroyAdView() {
    if (MediationManager.isBannerActive) crackleAdViews(this).forEach { it.destroy() }
    destroy()
    (parent as? ViewGroup)?.removeView(this)
}

private fun crackleAdViews(view: View): List<CrackleAdView> = when (view) {
    is CrackleAdView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { crackleAdViews(view.getChildAt(it)) }
    else -> emptyList()
}
