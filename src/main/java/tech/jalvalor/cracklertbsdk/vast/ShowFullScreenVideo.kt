/*
 * Plays a VAST video ad full screen inside a WebView, using a bundled HTML template chosen by MIME
 * type, and reports playback milestones to a static callback and to Open Measurement tasks.
 * onCreate reads the ad data from intent extras, fixes the orientation, hides the system bars and
 * launches a session setup task that is given the video URL and type; loadAdContent configures the
 * WebView, exposes the activity to page scripts as "android" and loads the filled template. Page
 * scripts call the @JavascriptInterface methods for start, quartiles, clicks, mute and skip. Each
 * of these records a timestamped entry in events and launches a task on the main dispatcher. Skip
 * leads to handleEndCardState, which either closes the ad and hands over the event history or
 * starts the end card.
 */
package tech.jalvalor.cracklertbsdk.vast

import adstate.LoadState
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import com.iab.omid.library.crackletech.adsession.AdSessionConfiguration
import com.iab.omid.library.crackletech.adsession.AdSessionContext
import com.iab.omid.library.crackletech.adsession.Partner
import com.iab.omid.library.crackletech.adsession.media.MediaEvents
import com.safedk.android.utils.Logger
import network.CacheChecker
import tech.jalvalor.cracklertbsdk.R
import tracking.AdWebTracker
import ad.vast.video.ClickInteractionEvent
import ad.vast.video.CompleteEvent
import ad.vast.video.EndCardLoadTask
import ad.vast.video.FinishAdSessionTask
import ad.vast.video.FirstQuartileEvent
import ad.vast.video.ImpressionEvent
import ad.vast.video.MidpointEvent
import ad.vast.video.OmidSessionSetupTask
import ad.vast.video.PauseMediaTask
import ad.vast.video.ResumeMediaTask
import ad.vast.video.SilentChromeClient
import ad.vast.video.StartMediaEventsTask
import ad.vast.video.ThirdQuartileTask
import ad.vast.video.TrackingPinger
import ad.vast.video.AdVideoCallback
import ad.vast.video.VideoWebViewClient
import ad.vast.video.VolumeChangeEvent
import ad.vast.video.VolumeChangeTask
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ShowFullScreenVideo : AppCompatActivity() {

    /**
     * An empty string means "absent" for every URL and end-card field: clicks act only on a
     * non-empty URL, and handleEndCardState treats four empty end-card fields as "no end card".
     */
    var clickUrl = ""
    var iconResourceUrl = ""
    var iconClickUrl = ""
    var endCardMimeType = ""
    var endCardStaticUrl = ""
    var endCardIframeUrl = ""
    var endCardHtml = ""
    var endCardClickUrl = ""
    /**
     * Nullable, but onCreate always assigns a list, which is empty when the extra is missing;
     * pausePlayback and resumePlayback fire these lists.
     */
    var pauseUrls: ArrayList<String>? = null
    var resumeUrls: ArrayList<String>? = null
    /**
     * When set, the local copies take priority in loadAdContent: localVideoUrl over the remote
     * video and localIconUrl over iconResourceUrl.
     */
    var localVideoUrl = ""
    var localIconUrl = ""
    var localEndCardUrl = ""
    var webView: WebView? = null
    /**
     * The session objects are read by the launched measurement tasks. In this class, only
     * adTracker is assigned (in handleEndCardState), and only mediaEvents is called directly (in
     * handleClickSkip).
     */
    var adSessionConfiguration: AdSessionConfiguration? = null
    var adSessionContext: AdSessionContext? = null
    var partner: Partner? = null
    var adSession: AdSession? = null
    var adEvents: AdEvents? = null
    var mediaEvents: MediaEvents? = null
    var adTracker: AdWebTracker? = null
    /**
     * True while playback is considered paused; openLink and pausePlayback set it, resumePlayback
     * clears it, and onWindowFocusChanged reads it.
     */
    val paused = AtomicBoolean(false)
    /**
     * Makes pause and resume trackers alternate: getAndSet lets only the first pausePlayback
     * report until a resume clears it, so focus loss followed by onPause fires pauseUrls once.
     */
    private val pauseReported = AtomicBoolean(false)
    /**
     * Set by trackStart. It gates the video and privacy-icon clicks, and checkRenderTimeout fails
     * the ad if it is still false after 5 s.
     */
    val started = AtomicBoolean(false)
    /**
     * Set by trackCompleteVideo; afterwards pause/resume trackers, mute/unmute reports and skip
     * reporting are suppressed.
     */
    val completed = AtomicBoolean(false)
    val skipped = AtomicBoolean(false)
    var loadState = LoadState.LOADING
    val ready = AtomicBoolean(false)
    /**
     * Assigned in loadAdContent from network availability; it only decides whether the remote
     * video URL may be used when no local copy exists.
     */
    val cached = AtomicBoolean(false)
    /**
     * Timestamp/name pairs in call order. JavascriptInterface methods run on a WebView background
     * thread and lifecycle callbacks run on the main thread, so every access locks on the
     * activity.
     */
    var events = arrayListOf<Pair<Long, String>>()
    var offsetTime : Int = 5;

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            // Render watchdog, posted before the rest of setup so it still fires if setup throws
            // or stalls: after 5000 ms, an ad whose start was never tracked reports 901 and
            // closes.
            Handler(Looper.getMainLooper()).postDelayed({
                checkRenderTimeout(this)
            }, 5000)
            // ORIENTATION_LANDSCAPE maps to sensor landscape, so either landscape direction works.
            // Portrait, undefined or any other value maps to portrait, and loadAdContent later
            // picks its CSS from this.
            val orientationEx = intent.getIntExtra("ORIENTATION", Configuration.ORIENTATION_UNDEFINED)
            requestedOrientation = if (orientationEx == Configuration.ORIENTATION_PORTRAIT) {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else if (orientationEx == Configuration.ORIENTATION_LANDSCAPE){
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

            // Missing extras become empty strings or empty lists, so later checks compare with ""
            // instead of null.
            val videoUrl = intent.getStringExtra("videoUrl") ?: ""
            val videoType = intent.getStringExtra("videoType") ?: ""
            offsetTime = intent.getIntExtra("offsetTime", 5)
            clickUrl = intent.getStringExtra("clickUrl") ?: ""
            iconResourceUrl = intent.getStringExtra("iconStaticResourceUrl") ?: ""
            intent.getStringExtra("iconMimeType")
            iconClickUrl = intent.getStringExtra("iconClickUrl") ?: ""
            endCardMimeType = intent.getStringExtra("endCardMimeType") ?: ""
            endCardStaticUrl = intent.getStringExtra("endCardStaticResourceUrl") ?: ""
            endCardIframeUrl = intent.getStringExtra("endCardIframeResource") ?: ""
            endCardHtml = intent.getStringExtra("endCardHtmlResource") ?: ""
            endCardClickUrl = intent.getStringExtra("endCardClickUrl") ?: ""
            val vendor = intent.getStringArrayListExtra("vendorList") ?: arrayListOf<String>()
            val jsResources = intent.getStringArrayListExtra("jsResourceList") ?: arrayListOf<String>()
            val verificationParams = intent.getStringArrayListExtra("paramsList") ?: arrayListOf<String>()
            resumeUrls = intent.getStringArrayListExtra("resumeUrls") ?: arrayListOf<String>()
            pauseUrls = intent.getStringArrayListExtra("pauseUrls") ?: arrayListOf<String>()
            localVideoUrl = intent.getStringExtra("localVideoUrl") ?: ""
            localIconUrl = intent.getStringExtra("localIconUrl") ?: ""
            localEndCardUrl = intent.getStringExtra("localEndCardUrl") ?: ""

            // webView has to be found before the setup task runs, since loadAdContent reads
            // activity.webView and does nothing when it is null.
            setContentView(R.layout.video_ad)
            hideSystemBars()
            webView = findViewById(R.id.webView)

            // Launching on Dispatchers.Main from the main thread queues the task, so it runs after
            // onCreate returns.
            CoroutineScope(Dispatchers.Main).launch { OmidSessionSetupTask(this@ShowFullScreenVideo, jsResources, vendor, verificationParams, videoUrl, videoType).run() }

        } catch (e: Throwable) {
            // Any setup failure reports code 900 with the message and stack trace, then closes the
            // ad.
            adCallback?.onAdFailedToDisplay(
                900,
                "${e.message}\n${e.stackTrace.joinToString("\n")}"
            )
            finish()
        }
    }


    /**
     * Because paused is already true, losing focus to the opened link does not call pausePlayback;
     * onPause still calls it, and regaining focus resumes playback. A missing handler for the URL
     * is swallowed.
     */
    fun openLink(url: String) {
        paused.set(true)
        try {
            val openURL = Intent(Intent.ACTION_VIEW)
            openURL.data = Uri.parse(url)
            safedkStartActivity(this, openURL)
        } catch (_: Throwable) {
        }
    }

    /**
     * Pauses on focus loss only if not already paused, and resumes on focus gain only if paused.
     * The bars are hidden again each time, since swipes or dialogs can bring them back.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!hasFocus) {
            if(!this.paused.get()) {
                pausePlayback()
            }
        } else {
            if(this.paused.get()) {
                resumePlayback()
            }
        }
        hideSystemBars()
    }

    /**
     * API 30 and later use the insets controller, where a swipe shows the bars only briefly; older
     * versions use the immersive-sticky flags. Errors are ignored, leaving the bars visible.
     */
    fun hideSystemBars() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false)
                window.insetsController?.apply {
                    hide(WindowInsets.Type.systemBars())
                    systemBarsBehavior =
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = (
                        android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                                or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        } catch (_: Throwable) {}
    }

    companion object{
        /**
         * Static and shared by every instance; when it is null, all notifications are silently
         * dropped.
         */
        var adCallback: AdVideoCallback? = null

        /**
         * Prepares the activity's WebView and loads the filled template. Every failure path ends
         * in onAdFailedToDisplay plus finish, except a failed WebView configuration.
         */
        fun loadAdContent(activity: ShowFullScreenVideo, videoUrl: String, videoType: String) {
            try {
                activity.webView?.apply {
                    settings.apply {
                        // Inside settings.apply, setLayerType and addJavascriptInterface resolve
                        // to the WebView receiver, because WebSettings has neither method.
                        setLayerType(View.LAYER_TYPE_HARDWARE, null)
                        // Page scripts reach the @JavascriptInterface methods below through the
                        // name "android"; it must be registered before the page loads.
                        activity.apply { addJavascriptInterface(activity, "android") }
                        cacheMode = WebSettings.LOAD_DEFAULT
                        javaScriptEnabled = true
                        // Lets the template autoplay the video without a tap.
                        mediaPlaybackRequiresUserGesture = false
                        setSupportZoom(false)
                        builtInZoomControls = false
                        displayZoomControls = false
                        domStorageEnabled = true // Enable local storage
                        loadsImagesAutomatically = true
                        setSupportMultipleWindows(false)
                        loadWithOverviewMode = true
                        useWideViewPort = true
                        javaScriptCanOpenWindowsAutomatically = true
                        mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                        allowFileAccess = true
                        allowContentAccess = true
                    }
                    webChromeClient = SilentChromeClient()
                    webViewClient = VideoWebViewClient(activity, videoUrl)
                }

            } catch (_: Throwable) {
                // Returns without a callback; the watchdog from onCreate then reports 901 once 5 s
                // pass without a start.
                return
            }
            try {
                // The MIME type picks the template: mp4, 3gpp, webm and quicktime use
                // video_ad.html, both HLS spellings use the HLS page, and DASH uses the DASH page.
                // The match is exact, so "video/MP4" falls to the 200 error.
                val content = when (videoType) {
                    "video/mp4", "video/3gpp", "video/webm", "video/x-quicktime" -> activity.assets.open(
                        "video_ad.html",
                    )

                    "application/x-mpegURL", "application/x-mpegurl" -> activity.assets.open(
                        "video_ad_hls.html",
                    )

                    "application/dash+xml" -> activity.assets.open(
                        "video_ad_dash.html",
                    )

                    else -> {
                        adCallback?.onAdFailedToDisplay(200, "Invalid Ad Format Error")
                        activity.finish()
                        return
                    }
                }

                activity.cached.set(CacheChecker.isNetworkAvailable(activity))
                val template =
                    content.bufferedReader().use { it.readText() }


                // Compares with the orientation set in onCreate: portrait uses style.css, and
                // sensor landscape uses style_rewd.css.
                val cssUrl = if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    template.replace("CSS_FILE", "style.css")
                } else {
                    template.replace("CSS_FILE", "style_rewd.css")
                }

                // Fill the template placeholders; a locally cached video wins over the remote one
                val html = cssUrl
                    .replace("VIDEO_TYPE", videoType)
                    .replace("PRIVACY_IMG", TextUtils.htmlEncode(activity.localIconUrl.takeIf { it.isNotEmpty() } ?: activity.iconResourceUrl))
                    .let {
                        // Order matters: a local video is used even when offline, the remote URL
                        // only with network, and with neither the ad fails with 900 before
                        // anything loads.
                        when {
                            activity.localVideoUrl != "" -> it.replace("URL_PLACEHOLDER", TextUtils.htmlEncode(activity.localVideoUrl))
                            activity.cached.get() -> it.replace("URL_PLACEHOLDER", TextUtils.htmlEncode(videoUrl))
                            else -> {
                                adCallback?.onAdFailedToDisplay(900, "NETWORK ISSUE FAILED TO CACHE Video Ad ")
                                activity.finish()
                                return
                            }
                        }
                    }

                // The asset base URL lets relative stylesheet and script references in the
                // template resolve to bundled assets.
                activity.webView?.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null)

            } catch (e: Throwable) {
                // Nested so that an exception from the callback or finish cannot escape
                // loadAdContent.
                try {
                    adCallback?.onAdFailedToDisplay(900, "${e.message}\n${e.stackTrace.joinToString("\n")}")
                    activity.finish()
                } catch (_: Throwable) {}
            }
        }


        /**
         * Does nothing if the video started or the activity is already closing, so a late watchdog
         * after a normal close reports nothing.
         */
        fun checkRenderTimeout(activity: ShowFullScreenVideo) {
            if (!activity.started.get() && !activity.isFinishing) {
                adCallback?.onAdFailedToDisplay(901,"SLOW_ACTIVITY_RENDER_ERR")
                activity.finish()
            }
        }

        /**
         * Logs a fixed line, then starts the intent; a null intent is ignored. A failed start
         * propagates to the caller, and openLink swallows it.
         */
        fun safedkStartActivity(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent != null) {
                context.startActivity(intent)
            }
        }
    }

    override fun onDestroy() {
        // The session-finishing task is queued, so it runs after onDestroy returns and after the
        // WebView below is destroyed.
        CoroutineScope(Dispatchers.Main).launch { FinishAdSessionTask(this@ShowFullScreenVideo).run() }
        try {
            // Detaching the WebView from its parent comes before destroy, which needs a WebView no
            // longer attached to a view tree.
            val parentView = webView?.parent as? ViewGroup
            parentView?.removeView(webView)
            webView?.apply {
                stopLoading()
                onPause()
                clearHistory()
                clearCache(true)
                removeAllViews()
                destroy()
            }
            // Clear reference
            localVideoUrl = ""
            localIconUrl = ""
            localEndCardUrl = ""
            super.onDestroy()
        } catch (_: Throwable) {}
    }

    /**
     * Backgrounding always goes through pausePlayback; pauseReported prevents a second report if
     * focus loss already paused.
     */
    override fun onPause() {
        try {
            super.onPause()

            pausePlayback()
        } catch (_: Throwable) {}
    }

    /**
     * Pauses the WebView and marks paused every time, but fires pause trackers, records "pause"
     * and tells the page script only on the first call since the last resume, and only before
     * completion.
     */
    private fun pausePlayback() {
        try {
            webView?.onPause()
            paused.set(true)
            if (!pauseReported.getAndSet(true) && !completed.get()) {
                pauseUrls?.let { TrackingPinger.fireUrlList(it) }
                val pColl = (System.currentTimeMillis()) to "pause"
                addEvent(pColl)
                CoroutineScope(Dispatchers.Main).launch { PauseMediaTask(this@ShowFullScreenVideo).run() }
                // The page script reads this global to stop its own countdown.
                webView?.evaluateJavascript("countdownPaused = true;", null)
            }
        } catch (_: Throwable) {}
    }

    override fun onResume() {
        try {
            super.onResume()
            resumePlayback()
        } catch (_: Throwable) {}
    }

    /**
     * Mirror of pausePlayback: resume trackers fire only if a pause was reported, so a resume
     * without an earlier pause reports nothing.
     */
    private fun resumePlayback() {
        try {
            webView?.onResume()
            paused.set(false)
            if (pauseReported.getAndSet(false) && !completed.get()) {
                resumeUrls?.let { TrackingPinger.fireUrlList(it) }
                val pColl = (System.currentTimeMillis()) to "resume"
                addEvent(pColl)
                CoroutineScope(Dispatchers.Main).launch { ResumeMediaTask(this@ShowFullScreenVideo).run() }
                webView?.evaluateJavascript("countdownPaused = false;", null)
            }
        } catch (_: Throwable) {}
    }

    /**
     * Locked on the activity, the same lock handleEndCardState uses when it takes the list.
     */
    private fun addEvent(event: Pair<Long, String>) {
        synchronized(this) { events.add(event) }
    }

    /**
     * Back is ignored; the ad closes through skip or the end-card path.
     */
    override fun onBackPressed() {}

    /**
     * Reports onAdClicked(false) to tell an end-card click from a video click (true). adTracker
     * exists only once handleEndCardState has built it.
     */
    @JavascriptInterface
    fun handleClickEndCard() {
        try {
            if (endCardClickUrl != "") {
                val pColl = (System.currentTimeMillis()) to "clickEndCard"
                addEvent(pColl)
                adCallback?.onAdClicked(false)
                openLink(endCardClickUrl)
                adTracker?.sendCommand("open")
                CoroutineScope(Dispatchers.Main).launch { ClickInteractionEvent(this@ShowFullScreenVideo).run() }
            }
        } catch (_: Throwable) {

        }
    }

    /**
     * onSkipClick fires on every call. Skip reporting only happens before completion, so a close
     * after the video ends is not counted as a skip. Either way, the flow continues to the end
     * card or closes.
     */
    @JavascriptInterface
    fun handleClickSkip() {
        try {
            skipped.set(true)
            adCallback?.onSkipClick()
            if (!completed.get()) {
                try {
                    adCallback?.onAdSkipped()
                    val pColl = (System.currentTimeMillis()) to "skip"
                    addEvent(pColl)
                    CoroutineScope(Dispatchers.Main).launch { mediaEvents?.skipped() }
                } catch (_: Throwable) {}
            }
            handleEndCardState()
        } catch (_: Throwable) {}
    }

    /**
     * Ignored until trackStart has run, so the privacy icon cannot be clicked before playback.
     */
    @JavascriptInterface
    fun handleClickPrivacyIcon() {
        try {
            if (started.get() && iconClickUrl != "") {
                val pColl = (System.currentTimeMillis()) to "clickIcon"
                addEvent(pColl)
                adCallback?.onPrivacyIconClick()
                openLink(iconClickUrl)
            }
        } catch (_: Throwable) {

        }
    }

    /**
     * Like the icon click, it requires a started video and a non-empty clickUrl, then launches the
     * click measurement task.
     */
    @JavascriptInterface
    fun handleClickVideo() {
        try {
            if (started.get() && clickUrl != "") {
                val pColl = (System.currentTimeMillis()) to "click"
                addEvent(pColl)
                adCallback?.onAdClicked(true)
                openLink(clickUrl)
                CoroutineScope(Dispatchers.Main).launch { ClickInteractionEvent(this@ShowFullScreenVideo).run() }
            }
        } catch (_: Throwable) {

        }
    }

    /**
     * Ignored after completion.
     */
    @JavascriptInterface
    fun muteAudio() {
        if (!completed.get()) {
            try {
                adCallback?.onAdMuted()
                val pColl = (System.currentTimeMillis()) to "mute"
                addEvent(pColl)
                CoroutineScope(Dispatchers.Main).launch { VolumeChangeEvent(this@ShowFullScreenVideo).run() }
            } catch (_: Throwable) {

            }
        }
    }

    /**
     * dur is passed unchanged to the media-start task. Setting started here is what stops the
     * render watchdog from failing the ad.
     */
    @JavascriptInterface
    fun trackStart(dur: Double) {
        try {
            adCallback?.onAdDisplayed()
            started.set(true)
            val pColl = (System.currentTimeMillis()) to "start"
            addEvent(pColl)
            CoroutineScope(Dispatchers.Main).launch { StartMediaEventsTask(this@ShowFullScreenVideo, dur).run() }
        } catch (_: Throwable) {

        }
    }

    /**
     * Recorded under the name "impressions"; handlers of the closed-event list must match that
     * spelling.
     */
    @JavascriptInterface
    fun trackImpression() {
        try {
            adCallback?.onAdImpression()
            val pColl = (System.currentTimeMillis()) to "impressions"
            addEvent(pColl)
            CoroutineScope(Dispatchers.Main).launch { ImpressionEvent(this@ShowFullScreenVideo).run() }

        } catch (_: Throwable) {

        }
    }

    @JavascriptInterface
    fun trackFirstQuartile() {
        try {
            adCallback?.onAdFirstQuartile()
            val pColl = (System.currentTimeMillis()) to "firstQuartile"
            addEvent(pColl)
            CoroutineScope(Dispatchers.Main).launch { FirstQuartileEvent(this@ShowFullScreenVideo).run() }

        } catch (_: Throwable) {

        }
    }

    @JavascriptInterface
    fun trackMidPoint() {
        try {
            adCallback?.onAdMidpoint()
            val pColl = (System.currentTimeMillis()) to "midpoint"
            addEvent(pColl)
            CoroutineScope(Dispatchers.Main).launch { MidpointEvent(this@ShowFullScreenVideo).run() }
        } catch (_: Throwable) {

        }
    }

    @JavascriptInterface
    fun trackThirdQuartile() {
        try {
            adCallback?.onAdThirdQuartile()
            val pColl = (System.currentTimeMillis()) to "thirdQuartile"
            addEvent(pColl)
            CoroutineScope(Dispatchers.Main).launch { ThirdQuartileTask(this@ShowFullScreenVideo).run() }
        } catch (_: Throwable) {

        }
    }

    /**
     * completed is set first, so mute, unmute, pause and skip calls arriving during the end card
     * are no longer reported.
     */
    @JavascriptInterface
    fun trackCompleteVideo() {
        try {
            completed.set(true)
            val pColl = (System.currentTimeMillis()) to "complete"
            addEvent(pColl)
            adCallback?.onAdComplete()
            CoroutineScope(Dispatchers.Main).launch { CompleteEvent(this@ShowFullScreenVideo).run() }

        } catch (_: Throwable) {

        }
    }

    @JavascriptInterface
    fun unMuteAudio() {
        if (!completed.get()) {
            try {
                adCallback?.onAdUnmuted()
                val pColl = (System.currentTimeMillis()) to "unMute"
                addEvent(pColl)
                CoroutineScope(Dispatchers.Main).launch { VolumeChangeTask(this@ShowFullScreenVideo).run() }

            } catch (_: Throwable) {

            }
        }
    }

    /**
     * Only the four content fields decide whether an end card exists; endCardClickUrl alone does
     * not. Without an end card, the ad closes with the full event history. With one, the WebView
     * gets a tracker and the end-card task receives the close button.
     */
    fun handleEndCardState() {
        try {
            if (endCardMimeType == "" && endCardStaticUrl == "" && endCardIframeUrl == "" && endCardHtml == "") {
                val pColl = (System.currentTimeMillis()) to "closeLinear"
                val closedEvents = synchronized(this) {
                    events.add(pColl)
                    // also returns the old list while the field is replaced, so the callback
                    // receives every event including "closeLinear", and later events go to a fresh
                    // list.
                    events.also { events = arrayListOf() }
                }
                adCallback?.onAdClosed(closedEvents)
                finish()
            } else {
                val closeButton = findViewById<ImageView>(R.id.closeButton)
                adTracker = webView?.let { AdWebTracker(it) }
                CoroutineScope(Dispatchers.Main).launch { EndCardLoadTask(closeButton, this@ShowFullScreenVideo).run() }
            }
        } catch (_: Throwable) {}
    }
}
