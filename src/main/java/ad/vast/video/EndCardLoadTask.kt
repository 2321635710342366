/*
 * Shows the end card after a full-screen video ad. It reveals the close button, reads an HTML
 * template from assets, replaces a placeholder element with an image, an iframe or inline HTML,
 * rewrites the mraid.js path and privacy icon, and loads the result into the video's WebView. Any
 * failure finishes the video instead. Closing appends a timestamped "closeLinear" event, hands the
 * full list to adCallback, then finishes the video.
 */
package ad.vast.video

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

class EndCardLoadTask(
    private val closeButton: ImageView,
    private val video: ShowFullScreenVideo,
) {
    companion object {
        fun onCloseClicked(video: ShowFullScreenVideo, view: View) {
            // Builds a new list and assigns it, rather than appending to video.events. The lock on
            // video orders this against other code that synchronizes on it.
            val newEvents = arrayListOf<Pair<Long, String>>()
            synchronized(video) {
                newEvents.addAll(video.events)
                newEvents.add(Pair(System.currentTimeMillis(), "closeLinear"))
                video.events = newEvents
            }
            ShowFullScreenVideo.adCallback?.onAdClosed(newEvents)
            video.finish()
        }
    }
    suspend fun run() {
        // If wiring the button or reading the template throws, the video is finished and no end
        // card loads.
        val template = try {
            // Setup views and listeners
            closeButton.visibility = View.VISIBLE
            closeButton.setOnClickListener { view -> EndCardLoadTask.onCloseClicked(video, view) }

            // Read the template from assets
            val ec = video.assets.open("video_ad_ec.html").bufferedReader(Charsets.UTF_8).use { it.readText() }
            ec
        } catch (e: Throwable) {
            video.finish()
            return
        }
        try {
            var html = template
            // The image wins when the MIME type is a known image type and the static URL is
            // non-empty. Otherwise an iframe URL wins over inline HTML. With none of these, the
            // placeholder stays in the page.
            html = if (video.endCardMimeType != "" && VastConstants.imageMimeTypes.contains(video.endCardMimeType) && video.endCardStaticUrl != "") {
                // Determine the image source.
                val imageSrc = if(video.localEndCardUrl != "") {
                    video.localEndCardUrl
                } else if(!video.cached.get()) {
                    video.finish()
                    return
                } else {
                    video.endCardStaticUrl
                }
                // URLs are HTML-escaped before going into the src attribute, but inline end-card
                // HTML is inserted as is.
                html.replace(
                    "<CompType id=\"endCardImg\" src=\"END_CARD_IMG\" alt=\"\" />",
                    "<img id=\"endCardImg\" src=\"${TextUtils.htmlEncode(imageSrc)}\" alt=\"\" > </img>".trimIndent()
                )
            } else if (video.endCardIframeUrl != "") {
                html.replace("<CompType id=\"endCardImg\" src=\"END_CARD_IMG\" alt=\"\" />",
                    "<iframe id=\"endCardImg\" src=\"${TextUtils.htmlEncode(video.endCardIframeUrl)}\" alt=\"\" > </iframe> ".trimIndent())
            } else if (video.endCardHtml != "") {
                html.replace("<CompType id=\"endCardImg\" src=\"END_CARD_IMG\" alt=\"\" />", video.endCardHtml)
            } else {
                html
            }
            // Perform the final replacements
            html = html.replace("mraid.js", "file:///android_asset/mraid.js")
            // When cached is true the remote iconResourceUrl is used, otherwise localIconUrl.
            html = if(video.cached.get()) {
                html.replace("PRIVACY_IMG", TextUtils.htmlEncode(video.iconResourceUrl))
            } else {
                html.replace("PRIVACY_IMG", TextUtils.htmlEncode(video.localIconUrl))
            }
            // Using the asset folder as the base URL lets the rewritten mraid.js path resolve. If
            // webView is null nothing loads, but the close button still works.
            video.webView?.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null)
        }
        catch(e: Throwable) {
            video.finish()
            return
        }
    }
}
