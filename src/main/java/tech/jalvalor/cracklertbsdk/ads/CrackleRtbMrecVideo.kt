/*
 * Shows a VAST video ad in a WebView placed inside this FrameLayout, and reports the ad's progress
 * to tracking URLs, to OMID media events and to the listener. The load method parses the ad markup
 * on a background thread, and show posts renderAdView to the main thread. renderAdView builds the
 * WebView, picks a media file and hands the chosen MIME type to OmidSessionSetup. loadAdHtml fills
 * an asset HTML template and loads it the first time the view becomes visible. The page then calls
 * back through the JavaScript interface named "android" for progress, clicks, mute and completion.
 * Before skip or completion, visibility changes pause and resume playback; after that, they go to
 * an MRAID bridge instead.
 */
package tech.jalvalor.cracklertbsdk.ads

import ads.loader.EndCardLoader
import ads.loader.MrecVideoWebViewClient
import ads.loader.OmidSessionSetup
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.annotation.Keep
import tracking.AdWebTracker
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import com.iab.omid.library.crackletech.adsession.AdSessionConfiguration
import com.iab.omid.library.crackletech.adsession.AdSessionContext
import com.iab.omid.library.crackletech.adsession.Partner
import com.iab.omid.library.crackletech.adsession.media.InteractionType
import com.iab.omid.library.crackletech.adsession.media.MediaEvents
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import network.CacheChecker
import adstate.LoadState
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbMrecListener
import tech.jalvalor.cracklertbsdk.vast.AdEventTracker
import tech.jalvalor.cracklertbsdk.vast.AdExtension
import tech.jalvalor.cracklertbsdk.vast.AdVerification
import tech.jalvalor.cracklertbsdk.vast.VastAd
import tech.jalvalor.cracklertbsdk.vast.VastParser
import timer.PeriodicTask
import ad.vast.video.SilentChromeClient
import ad.vast.video.VastConstants
import tracking.fireErrorUrls
import tracking.fireImpressions
import tracking.fireUrlList
import tracking.fireUrls

class CrackleRtbMrecVideo @Keep constructor(context: Context): FrameLayout(context) {
    internal var listener: CrackleRtbMrecListener? = null
    internal var bannerAdState: LoadState = LoadState.LOADING
    private val appContext = context.applicationContext
    internal var videoUrl = ""
    /**
     * Gates pause and resume tracking and the video and privacy-icon click handlers; those do
     * nothing while it is false.
     */
    internal val isStarted = AtomicBoolean(false)
    /**
     * Set at the end of trackCompleteVideo; from then on skip, mute and unmute fire no tracking.
     */
    private val isFinished = AtomicBoolean(false)
    internal var adData: VastAd? = null
    /**
     * Filled in loadAdHtml, sorted by image MIME priority; only the first entry is used, for the
     * template and for clicks.
     */
    internal var privacyIcons: List<AdEventTracker>? = null
    internal var endCards: List<AdVerification>? = null
    internal var adSessionConfig: AdSessionConfiguration? = null
    internal var adSessionContext: AdSessionContext? = null
    internal var partner: Partner? = null
    internal var adSession : AdSession? = null
    internal var adEvents: AdEvents? = null
    internal var mediaEvents: MediaEvents? = null
    internal var webView: WebView? = null
    private val isWebViewAdded = AtomicBoolean(false)
    private val isEndCardReady = AtomicBoolean(false)
    /**
     * Assigned only inside loadAdHtml, which is why destroy checks isInitialized before removing
     * it.
     */
    private lateinit var preDrawListener: ViewTreeObserver.OnPreDrawListener
    /**
     * Latest result from the visibility callbacks. It starts true, so the pre-draw geometry check
     * alone decides until one of those callbacks runs.
     */
    private val isVisibleOnScreen = AtomicBoolean(true)
    /**
     * Last viewable state acted on, so pause and resume fire only on transitions and not on every
     * frame.
     */
    private val isViewable = AtomicBoolean(false)
    /**
     * Ensures the HTML is loaded into the WebView once, on the first visible pre-draw pass.
     */
    private val isPageLoaded = AtomicBoolean(false)
    /**
     * When non-empty, loadAdHtml embeds the video as a data URL and skips the network check.
     */
    private val videoBase64 = ""
    internal val privacyIconBase64 = ""
    internal val extraData = ""
    private val mrecWidth = 300
    private val mrecHeight = 250
    /**
     * Chooses a fixed 300x250 dp layout over match-parent, and whether onAdLoadSucceeded fires in
     * load or in loadAdHtml.
     */
    internal val isMrecSize = AtomicBoolean(true)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Replaced only by a non-empty list from setClickListeners; fired by openAdUrl.
     */
    private var clickTrackers: List<String> = ArrayList()
    /**
     * Set by skip or completion. After that, visibility changes go to MRAID notification instead
     * of playback pause and resume.
     */
    internal val isSkipped = AtomicBoolean(false)
    private var redirectLink: String = ""
    internal var eventTrackers: Map<Int, Map<Int, List<String>>>? = null
    /**
     * Set only after EndCardLoader has run; notifyViewabilityChanged does nothing until then.
     */
    internal val isMraidEnabled = AtomicBoolean(false)
    internal var mraidBridge: AdWebTracker? = null
    /**
     * Last viewability value sent over the MRAID bridge, so only changes are sent.
     */
    private val lastViewableState = AtomicBoolean(false)
    internal val isNetworkAvailable = AtomicBoolean(false)
    internal var cleanupTask: PeriodicTask? = null
    /**
     * Log of (epoch millis, event name) pairs. It is replaced with an empty list in destroy, and
     * after a completion with no end card when the network was available.
     */
    internal var trackingEvents = ArrayList<Pair<Long, String>>()

    /**
     * Destroys the WebView 2000 ms later on the main looper. destroy calls it right after
     * adSession.finish, so the WebView outlives that call.
     */
    internal fun scheduleWebViewCleanup() {
        Handler(Looper.getMainLooper()).postDelayed({ destroyWebView(this) }, 2000L)
    }

    /**
     * Percent-encodes control characters, space, both quotes, angle brackets, backslash, backtick
     * and DEL, so a substituted URL cannot break the surrounding HTML. For example, a space
     * becomes %20, a double quote becomes %22, and a tab (0x09) is padded to %09. Non-ASCII
     * characters pass through unchanged.
     */
    private fun encodeTemplateUrl(url: String): String {
        val sb = StringBuilder(url.length)
        for (c in url) {
            if (c.code < 0x20 || c == ' ' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '\\' || c == '`' || c.code == 0x7F) {
                sb.append('%').append(c.code.toString(16).uppercase().padStart(2, '0'))
            } else {
                sb.append(c)
            }
        }
        return sb.toString()
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an Activity. Any
     * failure, such as no app handling the URL, is swallowed.
     */
    internal fun openExternalUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (_: Throwable) { }
    }

    /**
     * Expects webView to exist already, since every setting is applied through a null-safe call.
     * It configures the WebView, selects a template by MIME type, fills in its placeholders and
     * registers the pre-draw listener that loads the page.
     */
    internal fun loadAdHtml(url: String, mimeType: String) {
        val settings = webView?.settings
        webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // Exposes this object's @JavascriptInterface methods to the page script as window.android.
        webView?.addJavascriptInterface(this, "android")
        settings?.cacheMode = WebSettings.LOAD_DEFAULT
        settings?.javaScriptEnabled = true
        settings?.mediaPlaybackRequiresUserGesture = false
        settings?.setSupportZoom(false)
        settings?.builtInZoomControls = false
        settings?.displayZoomControls = false
        settings?.domStorageEnabled = true
        settings?.loadsImagesAutomatically = true
        settings?.setSupportMultipleWindows(false)
        settings?.loadWithOverviewMode = true
        settings?.useWideViewPort = true
        settings?.javaScriptCanOpenWindowsAutomatically = true
        settings?.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        settings?.allowFileAccess = true
        settings?.allowContentAccess = true
        webView?.webChromeClient = SilentChromeClient()
        webView?.webViewClient = MrecVideoWebViewClient(this)

        try {
            val stream = when (mimeType) {
                "application/dash+xml" -> resources.assets.open("video_ad_dash.html")
                "application/x-mpegURL", "application/x-mpegurl" -> resources.assets.open("video_ad_hls.html")
                "video/3gpp", "video/webm", "video/x-quicktime", "video/mp4" -> resources.assets.open("video_ad.html")
                else -> {
                    // An unsupported MIME type reports failure and fires error URLs with code 200.
                    // It returns before any pre-draw listener is registered, so nothing is ever
                    // loaded.
                    listener?.onAdFailedToDisplay("Invalid Ad Format Error")
                    adData?.errorUrls?.fireErrorUrls(200)
                    return
                }
            }
            // Earlier resource types in the list are preferred
            val resourcePriority = VastConstants.imageMimeTypes.withIndex().associate { it.value to it.index }
            // Types missing from the priority list map to Int.MAX_VALUE and sort last. sortedWith
            // is stable, so entries of equal rank keep their VAST order.
            endCards = adData?.verifications
                ?.sortedWith(compareBy<AdVerification> { resourcePriority[it.mimeType] ?: Int.MAX_VALUE })
                ?.toList()
            privacyIcons = adData?.icons
                ?.sortedWith(compareBy<AdEventTracker> { resourcePriority[it.mimeType] ?: Int.MAX_VALUE })
                ?.toList()

            // Read again below when there is no embedded video, and later in trackCompleteVideo.
            isNetworkAvailable.set(CacheChecker.isNetworkAvailable(appContext))

            // Reads the whole template; use closes the asset stream even if reading throws.
            val webContent = stream.bufferedReader().use { it.readText() }

            // Fill in the template's placeholders
            val preparedContent = webContent.replace("CSS_FILE", "style_mrec.css")
            // Substitution order: CSS file, video URL, VIDEO_TYPE, then PRIVACY_IMG. A value
            // containing a later placeholder name would also be replaced.
            val videoContent = if (videoBase64 != "") {
                preparedContent.replace("URL_PLACEHOLDER", "data:" + mimeType + ";base64," + videoBase64)
            } else {
                if (!isNetworkAvailable.get()) {
                    // With no embedded video and no network, it fires error code 900, reports
                    // failure and returns without scheduling the page load.
                    adData?.errorUrls?.fireErrorUrls(900)
                    listener?.onAdFailedToDisplay("Network Error")
                    return
                }
                preparedContent.replace("URL_PLACEHOLDER", encodeTemplateUrl(url))
            }
            val videoTypeUpdated = videoContent.replace("VIDEO_TYPE", mimeType)
            // The data URL uses the first icon's MIME type, or image/png when there is no icon.
            val privacyReadyUpdated = if (privacyIconBase64 != "") {
                videoTypeUpdated.replace(
                    "PRIVACY_IMG",
                    encodeTemplateUrl("data:${privacyIcons?.firstOrNull()?.mimeType ?: "image/png"};base64,$privacyIconBase64")
                )
            } else {
                // With no icon, the placeholder is replaced by an empty string.
                videoTypeUpdated.replace("PRIVACY_IMG", encodeTemplateUrl(privacyIcons?.firstOrNull()?.staticResourceUrl ?: ""))
            }

            // The end card counts as ready only when the first sorted verification has a non-blank
            // static resource URL.
            if (endCards?.firstOrNull()?.staticResourceUrl != null && endCards?.firstOrNull()?.staticResourceUrl?.trim() != "") {
                isEndCardReady.set(true)
            }

            // Non-MREC sizes report load success here, once the template is prepared, rather than
            // when parsing finishes.
            if(!isMrecSize.get()) {
                listener?.onAdLoadSucceeded()
            }

            // The page is loaded the first time the view becomes visible
            preDrawListener = ViewTreeObserver.OnPreDrawListener {
                // Visible means VISIBLE, non-zero alpha, and some on-screen part with positive
                // width and height.
                val visible = run {
                    val rect = Rect()
                    visibility == VISIBLE &&
                            alpha > 0f &&
                            getGlobalVisibleRect(rect) &&
                            rect.height() > 0 &&
                            rect.width() > 0
                }
                // If skip or completion happens before the first visible pass, the page is never
                // loaded.
                if (!isSkipped.get()) {
                    if (visible && !isPageLoaded.get()) {
                        isPageLoaded.set(true)
                        // The asset base URL lets the template's relative references, such as the
                        // CSS file, resolve from the app's assets.
                        webView?.loadDataWithBaseURL(
                            "file:///android_asset/",
                            privacyReadyUpdated,
                            "text/html",
                            "UTF-8",
                            null
                        )
                    }
                    onViewableChanged(visible)
                } else {
                    notifyViewabilityChanged(visible)
                }
                // Returning true lets the pending draw go ahead.
                true
            }
            viewTreeObserver.addOnPreDrawListener(preDrawListener)
        } catch (e: Throwable) {
            // Any exception during preparation reports the message and stack trace, then fires
            // error code 900.
            listener?.onAdFailedToDisplay(e.message + "\n" + e.stackTrace.joinToString("\n"))
            adData?.errorUrls?.fireErrorUrls(900)
        }
    }

    /**
     * Clears the listener first so no later callback reaches it. It then fires closeLinear,
     * cancels the cleanup task's pending runnable and detaches the pre-draw listener. On the main
     * thread it finishes the OMID session and schedules WebView destruction.
     */
    @Keep
    fun destroy() {
        try {
            listener = null
            trackingEvents.add(Pair(System.currentTimeMillis(), "closeLinear"))
            // Matches the key exactly and fires every URL across all matching lists.
            adData?.linear?.trackingEvents?.filterKeys { it == "closeLinear" }?.values?.flatten()?.fireUrls()
            cleanupTask?.let { task ->
                task.handler.removeCallbacks(task.runnable)
            }
            trackingEvents = ArrayList()
            isWebViewAdded.set(false)
            if (::preDrawListener.isInitialized) {
                viewTreeObserver.removeOnPreDrawListener(preDrawListener)
            }

            CoroutineScope(Dispatchers.Main).launch {
                adSession?.finish()
                scheduleWebViewCleanup()
            }
        } catch (_: Throwable) { }
    }

    /**
     * Unlike openExternalUrl, this does not catch a startActivity failure, so the click trackers
     * only fire if the launch succeeds.
     */
    fun openAdUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        clickTrackers.fireUrlList()
        CoroutineScope(Dispatchers.Main).launch {
            mediaEvents?.adUserInteraction(InteractionType.CLICK)
        }
    }

    fun setClickListeners(clickTrackers: List<String>?) {
        // A null or empty list keeps the previous trackers.
        if (clickTrackers != null && clickTrackers.size != 0) {
            this.clickTrackers = clickTrackers
        }
    }

    fun setEventTrackers(eventTrackers: Map<Int, Map<Int, List<String>>>?) {
        this.eventTrackers = eventTrackers
    }

    fun setJsTracker(link: String) { }

    @Keep
    fun setListener(listener: CrackleRtbMrecListener?) {
        try {
            this.listener = listener
        } catch (_: Throwable) { }
    }

    fun setRedirectLink(link: String) {
        redirectLink = link
    }

    /**
     * Acts only once MRAID is enabled. When off-screen, it sends false once. Otherwise it sends
     * only real changes: with last state false, a visible=true call sends isVisibleState=true, and
     * a repeated true call sends nothing.
     */
    private fun notifyViewabilityChanged(visible: Boolean) {
        if(isMraidEnabled.get()) {
            if (!isVisibleOnScreen.get()) {
                if (lastViewableState.get()) {
                    lastViewableState.set(false)
                    mraidBridge?.sendCommand("fireMraidViewabilityChangeEvent?isVisibleState=false")
                }
            } else {
                if (lastViewableState.get() != visible) {
                    lastViewableState.set(visible)
                    mraidBridge?.sendCommand("fireMraidViewabilityChangeEvent?isVisibleState=$visible")
                }
            }
        }
    }

    /**
     * Parsing runs on Dispatchers.IO, so listener callbacks arrive on a background thread. A parse
     * exception becomes null and triggers onAdLoadFailed. The outer catch only covers launching
     * the coroutine.
     */
    @Keep
    fun load(adm: String, isMrecSize: Boolean) {
        try {
            CoroutineScope(Dispatchers.IO).launch {
                this@CrackleRtbMrecVideo.isMrecSize.set(isMrecSize)
                adData = runCatching { VastParser.parse(adm) }.getOrNull()
                if (adData == null) {
                    listener?.onAdLoadFailed()
                } else if (isMrecSize) {
                    listener?.onAdLoadSucceeded()
                }
            }
        } catch (_: Throwable) {
            listener?.onAdLoadFailed()
        }
    }

    /**
     * renderAdView needs adData, so show must follow a finished load; otherwise it reports "Media
     * File Absent Error".
     */
    @Keep
    fun show() {
        try {
            mainHandler.post { renderAdView(this) }
        } catch (e: Throwable) {
            listener?.onAdFailedToDisplay(e.message + "\n" + e.stackTrace.joinToString("\n"))
            adData?.errorUrls?.fireErrorUrls(900)
        }
    }

    /**
     * Ignored until the page is loaded. When off-screen, it pauses once if it was viewable. When
     * on-screen, it pauses or resumes only when the state flips: with isViewable false and visible
     * true, it stores true and resumes.
     */
    private fun onViewableChanged(visible: Boolean) {
        if (isPageLoaded.get()) {
            if (!isVisibleOnScreen.get()) {
                if (isViewable.get()) {
                    isViewable.set(false)
                    pausePlayback()
                }
            } else {
                if (isViewable.get() != visible) {
                    isViewable.set(visible)
                    if (!visible) {
                        pausePlayback()
                    } else {
                        try {
                            if (isStarted.get()) {
                                webView?.onResume()
                                adData?.linear?.trackingEvents?.filterKeys { it == "resume" }?.values?.flatten()?.fireUrls()
                                trackingEvents.add(Pair(System.currentTimeMillis(), "resume"))

                                CoroutineScope(Dispatchers.Main).launch { mediaEvents?.resume() }
                            }
                        } catch (_: Throwable) { }
                    }
                }
            }
        }
    }

    /**
     * changedView may be an ancestor, so this view's own visibility is checked as well.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        val visible = visibility == VISIBLE && getVisibility() == VISIBLE
        isVisibleOnScreen.set(visible)
        if (!isSkipped.get()) {
            onViewableChanged(visible)
        } else {
            notifyViewabilityChanged(visible)
        }

        super.onVisibilityChanged(changedView, visibility)
    }

    /**
     * Same routing as onVisibilityChanged, driven by the window's visibility.
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        val visible = visibility == VISIBLE && getVisibility() == VISIBLE
        isVisibleOnScreen.set(visible)
        if (!isSkipped.get()) {
            onViewableChanged(visible)
        } else {
            notifyViewabilityChanged(visible)
        }

        super.onWindowVisibilityChanged(visibility)
    }

    /**
     * Has no effect until isStarted is set. It pauses the WebView, fires pause URLs, logs the
     * event and sends the OMID pause on the main thread.
     */
    private fun pausePlayback() {
        try {
            if (isStarted.get()) {
                webView?.onPause()
                adData?.linear?.trackingEvents?.filterKeys { it == "pause" }?.values?.flatten()?.fireUrls()
                trackingEvents.add(Pair(System.currentTimeMillis(), "pause"))

                CoroutineScope(Dispatchers.Main).launch { mediaEvents?.pause() }
            }
        } catch (_: Throwable) { }
    }

    @JavascriptInterface
    fun handleClickVideo() {
        try {
            if (isStarted.get()) {
                val url = adData?.clickThroughUrl ?: redirectLink
                if (url != "") {
                    listener?.onAdClicked()
                    adData?.clickTrackingUrls?.fireUrlList()
                    openExternalUrl(url)
                    trackingEvents.add(Pair(System.currentTimeMillis(), "click"))

                    CoroutineScope(Dispatchers.Main).launch {
                        mediaEvents?.adUserInteraction(InteractionType.CLICK)
                    }
                }
            }
        } catch (_: Throwable) { }
    }

    @JavascriptInterface
    fun handleClickEndCard() {
        try {
            val url = endCards?.firstOrNull()?.clickUrl ?: redirectLink
            if (url != "") {
                endCards?.firstOrNull()?.clickTrackingUrls?.fireUrlList()
                trackingEvents.add(Pair(System.currentTimeMillis(), "clickEndCard"))
                openExternalUrl(url)

                CoroutineScope(Dispatchers.Main).launch {
                    mediaEvents?.adUserInteraction(InteractionType.CLICK)
                }
            }
        } catch (_: Throwable) { }
    }

    @JavascriptInterface
    fun handleClickSkip() {
        isSkipped.set(true)
        if (!isFinished.get()) {
            try {
                adData?.linear?.trackingEvents?.filterKeys { it == "skip" }?.values?.flatten()?.fireUrls()
                trackingEvents.add(Pair(System.currentTimeMillis(), "skip"))

                CoroutineScope(Dispatchers.Main).launch { mediaEvents?.skipped() }
            } catch (_: Throwable) { }
        }
    }

    @JavascriptInterface
    fun handleClickPrivacyIcon() {
        try {
            if (isStarted.get()) {
                val url = privacyIcons?.firstOrNull()?.clickUrl ?: redirectLink
                if (url != "") {
                    privacyIcons?.firstOrNull()?.clickTrackingUrls?.fireUrlList()
                    trackingEvents.add(Pair(System.currentTimeMillis(), "clickIcon"))
                    openExternalUrl(url)
                }
            }
        } catch (_: Throwable) { }
    }

    @JavascriptInterface
    fun trackMidPoint() {
        adData?.linear?.trackingEvents?.filterKeys { it == "midpoint" }?.values?.flatten()?.fireUrls()
        trackingEvents.add(Pair(System.currentTimeMillis(), "midpoint"))
        CoroutineScope(Dispatchers.Main).launch { mediaEvents?.midpoint() }
    }

    @JavascriptInterface
    fun trackThirdQuartile() {
        adData?.linear?.trackingEvents?.filterKeys { it == "thirdQuartile" }?.values?.flatten()?.fireUrls()
        trackingEvents.add(Pair(System.currentTimeMillis(), "thirdQuartile"))
        CoroutineScope(Dispatchers.Main).launch { mediaEvents?.thirdQuartile() }
    }

    @JavascriptInterface
    fun trackImpression() {
        listener?.onAdImpression()
        adData?.impressionUrls?.fireImpressions()
        trackingEvents.add(Pair(System.currentTimeMillis(), "impressions"))
        CoroutineScope(Dispatchers.Main).launch { adEvents?.impressionOccurred() }
    }

    @JavascriptInterface
    fun trackStart(dur: Double) {
        listener?.onAdDisplayed()
        adData?.linear?.trackingEvents?.filterKeys { it == "start" }?.values?.flatten()?.fireUrls()
        trackingEvents.add(Pair(System.currentTimeMillis(), "start"))
        CoroutineScope(Dispatchers.Main).launch { mediaEvents?.start(dur.toFloat(), 1f) }
    }

    @JavascriptInterface
    fun trackFirstQuartile() {
        adData?.linear?.trackingEvents?.filterKeys { it == "firstQuartile" }?.values?.flatten()?.fireUrls()
        trackingEvents.add(Pair(System.currentTimeMillis(), "firstQuartile"))
        CoroutineScope(Dispatchers.Main).launch { mediaEvents?.firstQuartile() }
    }

    @JavascriptInterface
    fun trackCompleteVideo() {
        isSkipped.set(true)
        try {
            if (endCards != null && endCards?.size != 0) {
                mraidBridge = webView?.let { AdWebTracker(it) }
                CoroutineScope(Dispatchers.Main).launch {
                    EndCardLoader(this@CrackleRtbMrecVideo).run()
                    isMraidEnabled.set(true)
                }
            }
            else {
                adData?.linear?.trackingEvents?.filterKeys { it == "closeLinear" }?.values?.flatten()?.fireUrls()
                trackingEvents.add(Pair(System.currentTimeMillis(), "closeLinear"))

                if(isNetworkAvailable.get()) {
                    // Clears the event log only when the network check in loadAdHtml succeeded.
                    trackingEvents = ArrayList()
                }
            }
        } catch (_: Throwable) { }

        adData?.linear?.trackingEvents?.filterKeys { it == "complete" }?.values?.flatten()?.fireUrls()
        trackingEvents.add(Pair(System.currentTimeMillis(), "complete"))
        CoroutineScope(Dispatchers.Main).launch { mediaEvents?.complete() }

        isFinished.set(true)
    }

    @JavascriptInterface
    fun muteAudio() {
        if (!isFinished.get()) {
            adData?.linear?.trackingEvents?.filterKeys { it == "mute" }?.values?.flatten()?.fireUrls()
            trackingEvents.add(Pair(System.currentTimeMillis(), "mute"))
            CoroutineScope(Dispatchers.Main).launch { mediaEvents?.volumeChange(0f) }
        }
    }

    @JavascriptInterface
    fun unMuteAudio() {
        if (!isFinished.get()) {
            // Matched case-insensitively, unlike the other event keys, so both "unMute" and
            // "unmute" keys fire.
            adData?.linear?.trackingEvents?.filterKeys { it.equals("unMute", ignoreCase = true) }?.values?.flatten()?.fireUrls()
            trackingEvents.add(Pair(System.currentTimeMillis(), "unMute"))
            CoroutineScope(Dispatchers.Main).launch { mediaEvents?.volumeChange(1f) }
        }
    }

    companion object {
        /**
         * Detaches the WebView from its parent before stopping, pausing, clearing and destroying
         * it. Any exception is swallowed.
         */
        private fun destroyWebView(target: CrackleRtbMrecVideo) {
            try {
                (target.webView?.parent as? ViewGroup)?.removeView(target.webView)
                target.webView?.stopLoading()
                target.webView?.onPause()
                target.webView?.clearHistory()
                target.webView?.clearCache(true)
                target.webView?.removeAllViews()
                target.webView?.destroy()
            } catch (_: Throwable) { }
        }

        private fun renderAdView(target: CrackleRtbMrecVideo) {
            // Runs at most once, since isWebViewAdded is set. It needs a linear creative whose
            // media list is not known to be empty.
            if (!target.isWebViewAdded.get() &&
                target.adData?.linear != null &&
                target.adData?.linear?.mediaFiles?.isEmpty() != true
            ) {
                target.isWebViewAdded.set(true)
                target.webView = WebView(target.context)
                target.webView?.setBackgroundColor(Color.TRANSPARENT)
                if (target.isMrecSize.get()) {
                    // Converts dp to pixels. At density 2.0, 300 by 250 dp becomes 600 by 500 px.
                    // A conversion failure falls back to 0.
                    val width = try {
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            target.mrecWidth.toFloat(),
                            target.context.resources.displayMetrics
                        ).toInt()
                    } catch (_: Throwable) {
                        0
                    }
                    val height = try {
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            target.mrecHeight.toFloat(),
                            target.context.resources.displayMetrics
                        ).toInt()
                    } catch (_: Throwable) {
                        0
                    }
                    target.addView(
                        target.webView,
                        FrameLayout.LayoutParams(width, height, Gravity.CENTER)
                    )
                } else {
                    target.addView(
                        target.webView,
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                    )
                }

                try {
                    target.isScrollContainer = false
                    target.isVerticalScrollBarEnabled = false
                    target.isHorizontalScrollBarEnabled = false
                    target.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
                    target.overScrollMode = View.OVER_SCROLL_NEVER

                    val mediaFiles = target.adData?.linear?.mediaFiles
                    // Earlier media types in the list are preferred
                    val mediaPriority = VastConstants.videoMimeTypes.withIndex().associate { it.value to it.index }

                    // Sorts by MIME priority, then by ascending bitrate. Two files of the same
                    // type at 800 and 400 yield the 400 one.
                    val selected = mediaFiles
                        ?.sortedWith(compareBy<AdExtension>({ mediaPriority[it.type] ?: Int.MAX_VALUE }, { it.bitrate }))
                        ?.firstOrNull()

                    // toString on a nullable value turns a missing URL into the text "null".
                    target.videoUrl = (selected?.url).toString()
                    val mimeType = selected?.type ?: ""

                    CoroutineScope(Dispatchers.Main).launch {
                        // Invokes the OmidSessionSetup instance as a function, with this view and
                        // the chosen MIME type.
                        OmidSessionSetup(target, mimeType)()
                    }
                    // The early return keeps a successful render from reaching the failure report
                    // below.
                    return
                } catch (e: Throwable) {
                    target.listener?.onAdFailedToDisplay(e.message + "\n" + e.stackTrace.joinToString("\n"))
                    target.adData?.errorUrls?.fireErrorUrls(900)
                    return
                }
            }
            // Also reached on a second show call, because isWebViewAdded is already true; error
            // code 401 is fired.
            target.listener?.onAdFailedToDisplay("Media File Absent Error")
            target.adData?.errorUrls?.fireErrorUrls(401)
        }
    }
}
