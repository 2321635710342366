/*
 * Builds the end-card page from a bundled HTML template and loads it into the video's web view.
 * The first end card fills one placeholder tag, and the first privacy icon fills further tokens. A
 * failure while reading the template or building the page ends the method without loading
 * anything.
 */
package ads.loader

import ad.vast.video.VastConstants
import android.text.TextUtils
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

internal class EndCardLoader(private val video: CrackleRtbMrecVideo) {
    suspend fun run() {
        val endCardHtmlPage = runCatching {
            video.resources.assets.open("video_ad_ec.html").bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
        }.getOrNull() ?: return

        val endCardImgHtmlPage = runCatching {
            val endCard = video.endCards?.getOrNull(0)
            var html = endCardHtmlPage
            var embedded = false

            // An image is used only when the card's MIME type is in the known image list and its
            // URL is non-empty. When offline, extraData becomes the source instead of the URL.
            if (VastConstants.imageMimeTypes.contains(endCard?.mimeType)) {
                val endCardUrl = endCard?.staticResourceUrl
                if (!endCardUrl.isNullOrEmpty()) {
                    val imageUrl = if (video.isNetworkAvailable.get()) {
                        video.endCards?.getOrNull(0)?.staticResourceUrl
                    } else {
                        video.extraData
                    }
                    html = html.replace(
                        "<CompType id=\"endCardImg\" src=\"END_CARD_IMG\" alt=\"\" />",
                        "<img id=\"endCardImg\" src=\"${TextUtils.htmlEncode("$imageUrl")}\" alt=\"\" > </img>".trimIndent(),
                    )
                    embedded = true
                }
            }

            // The flag keeps only one source in the slot: an iframe is tried only if no image was
            // placed.
            if (!embedded) {
                val iframeUrl = endCard?.iframeResource
                if (!iframeUrl.isNullOrEmpty()) {
                    html = html.replace(
                        "<CompType id=\"endCardImg\" src=\"END_CARD_IMG\" alt=\"\" />",
                        "<iframe id=\"endCardImg\" src=\"${TextUtils.htmlEncode("${video.endCards?.getOrNull(0)?.iframeResource}")}\" alt=\"\" > </iframe> ".trimIndent(),
                    )
                    embedded = true
                }
            }

            // Raw HTML is inserted without encoding, unlike the HTML-encoded image and iframe
            // sources above.
            if (!embedded && endCard?.htmlResource != null && endCard.htmlResource != "") {
                html = html.replace(
                    "<CompType id=\"endCardImg\" src=\"END_CARD_IMG\" alt=\"\" />",
                    video.endCards?.getOrNull(0)?.htmlResource.orEmpty(),
                )
            }

            // With no icon, the position falls back to bottom and left and both size tokens become
            // empty. A width of "50" becomes "50px".
            val icon = video.privacyIcons?.getOrNull(0)
            // This chain is the block's result. A token missing from the template leaves the page
            // unchanged.
            html.replace(
                "mraid.js",
                "file:///android_asset/mraid.js",
            ).replace(
                "PRIVACY_IMG",
                TextUtils.htmlEncode(if (video.isNetworkAvailable.get()) {
                    icon?.staticResourceUrl?.trim().orEmpty()
                } else {
                    video.privacyIconBase64
                }),
            ).replace("POS_Y", icon?.positionY ?: "bottom")
                .replace("POS_X", icon?.positionX ?: "left")
                .replace("ICON_HEIGHT", icon?.height?.plus("px").orEmpty())
                .replace("ICON_WIDTH", icon?.width?.plus("px").orEmpty())
        }.getOrElse { return }

        runCatching {
            // The asset base URL lets the rewritten mraid.js path and other relative references
            // resolve to bundled files.
            video.webView?.loadDataWithBaseURL(
                "file:///android_asset/",
                endCardImgHtmlPage,
                "text/html",
                "UTF-8",
                null,
            )
        }
    }
}
