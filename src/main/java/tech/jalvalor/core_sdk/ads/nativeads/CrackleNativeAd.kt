package tech.jalvalor.core_sdk.ads.nativeads

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import androidx.annotation.Keep

/** A loaded native ad's assets; [name] is the SSP that loaded it, [ad] and [adLoader] its network objects. */
@Keep
class CrackleNativeAd(
    val name: String = "",
    val headline: String? = null,
    val body: String? = null,
    val callToAction: String? = null,
    val advertiser: String? = null,
    val store: String? = null,
    val starRating: Double? = null,
    val iconUri: Uri? = null,
    val iconDrawable: Drawable? = null,
    val mainImageUri: Uri? = null,
    val mainImageDrawable: Drawable? = null,
    val media: View? = null,
    val optionsView: View? = null,
    val ad: Any? = null,
    val adLoader: Any? = null,
    val hasVideoContent: Boolean? = null
)
