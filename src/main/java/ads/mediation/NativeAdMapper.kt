/*
 * Copies the assets of a loaded Google Mobile Ads NativeAd into a UnifiedNativeAdMapper for
 * mediation, all within the constructor. Text assets, the star rating and the extras are copied
 * when non-null, and the icon is copied only when it has both a drawable and a URI. The first
 * image becomes the media view, and the AdChoices content is built as an ImageView or a TextView.
 * Click handling and impression recording are left to the SDK.
 */
package ads.mediation

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.formats.NativeAd.Image
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.google.android.gms.ads.nativead.NativeAd

class NativeAdMapper(
    unifiedNativeAd: NativeAd,
    context: Context
) : UnifiedNativeAdMapper() {

    /**
     * Fixed Image holding the icon's drawable, URI and scale as taken from the source ad.
     */
    class MappedImage(
        private val drawable: Drawable,
        private val imageUri: Uri,
        private val scale: Double
    ) : Image() {

        override fun getDrawable(): Drawable? = drawable

        override fun getUri(): Uri? = imageUri

        override fun getScale(): Double = scale
    }

    /**
     * Declared above init so it is assigned before mapImages and mapAdChoices use it to build
     * views.
     */
    private val context = context

    init {

        // Map the extras.
        extras = unifiedNativeAd.extras

        // Map the headline.
        unifiedNativeAd.headline?.let {
            headline = it
        }

        // Map the body.
        unifiedNativeAd.body?.let {
            body = it
        }

        // Map the call to action.
        unifiedNativeAd.callToAction?.let {
            callToAction = it
        }

        // Map the icon.
        unifiedNativeAd.icon?.let {
            val drawable = it.drawable
            val uri = it.uri
            // An icon missing either its drawable or its URI is left unset.
            if (drawable != null && uri != null) {
                icon = MappedImage(drawable, uri, it.scale)
            }
        }

        // Map the star rating.
        unifiedNativeAd.starRating?.let {
            starRating = it.toDouble()
        }

        // Map the advertiser.
        unifiedNativeAd.advertiser?.let {
            advertiser = it
        }

        // Map the price.
        unifiedNativeAd.price?.let {
            price = it
        }

        // Map the store.
        unifiedNativeAd.store?.let {
            store = it
        }

        // Map the image assets.
        mapImages(unifiedNativeAd)

        mapAdChoices(unifiedNativeAd)

        // False leaves click and impression tracking to the Google Mobile Ads SDK rather than to
        // this mapper.
        setOverrideClickHandling(false)
        setOverrideImpressionRecording(false)
    }

    private fun mapAdChoices(unifiedNativeAd: NativeAd) {
        val adChoicesText: CharSequence? = unifiedNativeAd.adChoicesInfo?.text
        val adChoicesImage: List<NativeAd.Image>? = unifiedNativeAd.adChoicesInfo?.images

        // The image wins over text; if the first image has no drawable, nothing is set and the
        // text is not tried.
        if (adChoicesImage != null && !adChoicesImage.isEmpty()) {
            // Only the first AdChoices image is used.
            val image = adChoicesImage[0]

            val adChoicesContent = ImageView(context)
            val drawable = image.drawable
            if (drawable != null) {
                adChoicesContent.setImageDrawable(drawable)
                setAdChoicesContent(adChoicesContent)
            }
        } else if (adChoicesText != null && !adChoicesText.isEmpty()) {
            val adChoicesContent = TextView(context)
            adChoicesContent.text = adChoicesText
            setAdChoicesContent(adChoicesContent)
        }
    }

    /**
     * Sets the first image asset to the media view.
     */
    private fun mapImages(unifiedNativeAd: NativeAd) {
        // We will only map the first image.
        val images = unifiedNativeAd.images
        if (images.isNotEmpty()) {
            val image = images[0]

            val mediaContent = ImageView(context)
            val drawable = image.drawable
            if (drawable != null) {
                mediaContent.setImageDrawable(drawable)
                setMediaView(mediaContent)
                // The height is converted to float so the division is not integer division: a 1200
                // by 628 drawable gives about 1.91 instead of 1.
                mediaContentAspectRatio = drawable.intrinsicWidth / drawable.intrinsicHeight.toFloat()
            }
        }
    }


}
