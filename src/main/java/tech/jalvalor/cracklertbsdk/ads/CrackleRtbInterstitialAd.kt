/*
 * Manages one full-screen interstitial ad from load to display. Either load overload fills the ad:
 * markup containing "<VAST" is handed to InterstitialLoadJob on an IO coroutine, other markup goes
 * straight to prepareDirectAd, and the bid overload delegates fetching to BidResponseLoader.
 * onVastParsed and prepareDirectAd mark the ad loaded, and show() then branches on directDisplay,
 * either to displayAd for the video player or to the FullScreenLauncher. The fields loaded,
 * loadTimeSeconds and expirySeconds are shared by every load and show path to decide whether the
 * stored ad is still valid. The listener should be set before load so that success and failure
 * callbacks reach it.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.safedk.android.utils.Logger
import ads.loader.AssetDownloader
import ads.loader.BidResponseLoader
import ads.loader.FullScreenLauncher
import ads.loader.InterstitialAdEventHandler
import ads.loader.InterstitialLoadJob
import ads.loader.VastVideoEventHandler
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import reporting.AdErrorReporter
import common.AdErrors
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener
import tech.jalvalor.cracklertbsdk.vast.AdEventTracker
import tech.jalvalor.cracklertbsdk.vast.AdExtension
import tech.jalvalor.cracklertbsdk.vast.AdVerification
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo
import tech.jalvalor.cracklertbsdk.vast.VastAd
import ad.vast.video.VastConstants

/**
 * Interstitial ad class that handles loading and displaying full-screen ads.
 * Supports both VAST (video) and direct (static) ad markup.
 */
class CrackleRtbInterstitialAd @Keep constructor(
    internal var adUnitId: String = "",
) {
    /**
     * Gate checked by cacheAsset; when false, no asset is downloaded and the player receives empty
     * local paths.
     */
    internal val cacheEnabled = AtomicBoolean(true)
    internal val directDisplay = AtomicBoolean(true)
    internal var listener: CrackleRtbInterstitialAdListener? = null
    /**
     * Used only on the non-VAST path: built in prepareDirectAd and shown in show().
     */
    internal var launcher: FullScreenLauncher? = null
    internal var bidResponse: BidResponse? = null

    internal var localVideoPath = ""
    internal var localIconPath = ""
    internal var localEndCardPath = ""

    internal var videoMedia: AdExtension? = null
    internal var iconAssets: List<AdEventTracker?>? = null
    internal var endCardAssets: List<AdVerification?>? = null
    internal var vastAd: VastAd? = null

    internal var appContext: Context? = null
    internal var adMarkup = ""
    internal var logTag = ""
    /**
     * Weak so that holding the ad does not keep the displaying activity alive after it is
     * destroyed.
     */
    internal var activityRef: WeakReference<Activity?>? = null
    internal var logFilePath = ""
    internal val deviceInfo =
        " Manufacturer: ${Build.MANUFACTURER} Brand: ${Build.BRAND} Model: ${Build.MODEL} Device: ${Build.DEVICE} Product: ${Build.PRODUCT} OS Version: ${Build.VERSION.RELEASE} ".trimIndent()

    /**
     * Bound to the main looper, so posted work such as starting the video activity runs on the UI
     * thread.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * loadTimeSeconds and expirySeconds are in seconds; for example, a load at 1000 with 3600
     * stays valid until now reaches 4600.
     */
    internal val loaded = AtomicBoolean(false)
    internal var loadTimeSeconds: Long = 0L
    internal var expirySeconds: Int = 3600
    internal val loading = AtomicBoolean(false)
    internal val expired = AtomicBoolean(false)

    internal var iconUrl: String = ""
    internal var endCardUrl: String = ""

    /**
     * Downloads a remote asset (video, icon, or end card) to local cache.
     * Only runs above API level 29 when caching is enabled.
     */
    fun cacheAsset(
        targetUrl: String,
        assetType: String
    ) {
        // SDK_INT of Q (29) or lower returns here, so downloads happen only on API 30 and later.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) return
        if (!cacheEnabled.get()) return
        // A new scope per call, so each download runs independently and is not cancelled with this
        // object.
        CoroutineScope(Dispatchers.IO).launch {
            AssetDownloader(targetUrl, assetType, this@CrackleRtbInterstitialAd).download()
        }
    }

    /**
     * Deletes a cached local file and clears the corresponding local path reference.
     */
    fun clearLocalFile(assetType: String) {
        try {
            // An unknown type returns from the whole method, leaving every path untouched.
            val localPath = when (assetType) {
                "video" -> localVideoPath
                "icon" -> localIconPath
                "endCard" -> localEndCardPath
                else -> return
            }
            if (localPath.startsWith("file://")) {
                val localFile = File(localPath.removePrefix("file://"))
                if (localFile.exists()) {
                    localFile.delete()
                }
            }
            when (assetType) {
                "video" -> localVideoPath = ""
                "icon" -> localIconPath = ""
                "endCard" -> localEndCardPath = ""
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Launches the VAST full-screen video player activity.
     * Passes all video asset URLs and tracking URLs to the player.
     */
    private fun startFullScreenVideo(
        activity: Activity,
        ad: CrackleRtbInterstitialAd
    ) {
        val intent = Intent(activity, ShowFullScreenVideo::class.java)
        intent.putExtra("ORIENTATION", activity.baseContext.resources.configuration.orientation)
        val videoUrl = ad.videoMedia?.url.toString()
        val videoType = ad.videoMedia?.type ?: ""
        // Falls back to 30 when the VAST linear or its offset is absent.
        val offset = ad.vastAd?.linear?.offset?.toInt() ?: 30
        val clickUrl = ad.vastAd?.clickThroughUrl ?: ""
        // Only the first entry is used, which onVastParsed sorted by preferred image mime type.
        val iconResource = ad.iconAssets?.getOrNull(0)?.staticResourceUrl ?: ""
        val iconType = ad.iconAssets?.getOrNull(0)?.mimeType ?: ""
        val iconClick = ad.iconAssets?.getOrNull(0)?.clickUrl ?: ""
        val endCardType = ad.endCardAssets?.getOrNull(0)?.mimeType ?: ""
        val endCardStaticRc = ad.endCardAssets?.getOrNull(0)?.staticResourceUrl ?: ""
        val endCardIframeRc = ad.endCardAssets?.getOrNull(0)?.iframeResource ?: ""
        val endCardHtmlRc = ad.endCardAssets?.getOrNull(0)?.htmlResource ?: ""
        val endCardClick = ad.endCardAssets?.getOrNull(0)?.clickUrl ?: ""
        // These three lists read vastAd.mediaFiles, while the chosen video comes from
        // vastAd.linear.mediaFiles in onVastParsed.
        val vendorList = ad.vastAd?.mediaFiles?.map { it.vendor }.orEmpty()
        val jsApiList = ad.vastAd?.mediaFiles?.map { it.jsResource }.orEmpty()
        val paramList = ad.vastAd?.mediaFiles?.map { it.parameters }.orEmpty()
        val resumeUrls = ad.vastAd?.linear?.trackingEvents?.get("resume").orEmpty()
        val pauseUrls = ad.vastAd?.linear?.trackingEvents?.get("pause").orEmpty()

        intent.putExtra("videoUrl", videoUrl)
        intent.putExtra("videoType", videoType)
        intent.putExtra("offsetTime", offset)
        intent.putExtra("clickUrl", clickUrl)
        intent.putExtra("iconStaticResourceUrl", iconResource)
        intent.putExtra("iconMimeType", iconType)
        intent.putExtra("iconClickUrl", iconClick)
        intent.putExtra("endCardMimeType", endCardType)
        intent.putExtra("endCardStaticResourceUrl", endCardStaticRc)
        intent.putExtra("endCardIframeResource", endCardIframeRc)
        intent.putExtra("endCardHtmlResource", endCardHtmlRc)
        intent.putExtra("endCardClickUrl", endCardClick)
        intent.putStringArrayListExtra("vendorList", ArrayList(vendorList))
        intent.putStringArrayListExtra("jsResourceList", ArrayList(jsApiList))
        intent.putStringArrayListExtra("paramsList", ArrayList(paramList))
        intent.putStringArrayListExtra("resumeUrls", ArrayList(resumeUrls))
        intent.putStringArrayListExtra("pauseUrls", ArrayList(pauseUrls))
        // Empty when caching was skipped or has not finished, so the player receives only the
        // remote URLs.
        intent.putExtra("localVideoUrl", ad.localVideoPath)
        intent.putExtra("localIconUrl", ad.localIconPath)
        intent.putExtra("localEndCardUrl", ad.localEndCardPath)
        // Static field, so the activity reports events for whichever ad launched last; a later ad
        // overwrites it.
        ShowFullScreenVideo.adCallback = VastVideoEventHandler(ad)
        startActivityLogged(activity, intent)
    }

    /**
     * Shows the loaded VAST ad on the given activity.
     * Validates expiry, then starts the full-screen video activity.
     */
    fun displayAd(activity: Activity) {
        try {
            // Example: loadTimeSeconds 1000 and expirySeconds 3600 give a valid ad at 4599 and an
            // expired one at 4600; an ad that was never loaded always fails here.
            if (!loaded.get() || (System.currentTimeMillis() / 1000 - loadTimeSeconds) >= expirySeconds) {
                // Resetting the state makes isReady() false, so the caller has to load again.
                loaded.set(false)
                loadTimeSeconds = 0L
                listener?.onAdFailedToDisplay("Ad Expired Error")
                AdErrorReporter.report(
                    logTag,
                    "Sdk Ver: 2.2.18 Ad Expired Error Time is : ${System.currentTimeMillis()}",
                    logFilePath
                )
                return
            }
            activityRef = WeakReference(activity)
            // Runs later on the main thread, so exceptions from startFullScreenVideo are not
            // caught by this try block.
            handler.post {
                startFullScreenVideo(activity, this)
            }
        } catch (ex: Throwable) {
            listener?.onAdFailedToDisplay(ex.message ?: "")
            AdErrorReporter.report(
                logTag,
                "Sdk Ver: 2.2.18  Time is : ${System.currentTimeMillis()}\nAdm is \n $adMarkup\nError Is: ${ex.message}",
                logFilePath
            )
        }
    }

    /** Prepares a direct (non-VAST) ad for display and notifies the listener on success. */
    fun prepareDirectAd() {
        try {
            // appContext!! throws when no context was stored; the catch below reports it as error
            // 1001.
            launcher =
                FullScreenLauncher(appContext!!, adMarkup)
            loaded.set(true)
            loadTimeSeconds = System.currentTimeMillis() / 1000
            // The bid's expiryTime replaces the window only when present; otherwise the previous
            // value is kept, 3600 by default.
            expirySeconds = bidResponse?.expiryTime ?: expirySeconds
            listener?.onAdLoadSucceeded(
                AdDataFullScreen(
                    bidResponse?.price ?: 0.0,
                    bidResponse?.cur ?: ""
                )
            )
        } catch (ex: Throwable) {
            listener?.onAdLoadFailed(AdError(1001, ex.message.toString()))
            AdErrorReporter.report(
                logTag,
                "Sdk Ver: 2.2.18  Time is : ${System.currentTimeMillis()}\nAdm is \n $adMarkup\nError Is: ${ex.message}",
                logFilePath
            )
        }
    }

    /**
     * Notifies the listener that the VAST ad has been parsed successfully,
     * then selects and caches its video, end card and icon assets.
     */
    fun onVastParsed(ad: CrackleRtbInterstitialAd) {
        try {
            // Acts on the ad passed in rather than on this; the listener hears about success
            // before any asset is chosen or cached.
            ad.loaded.set(true)
            ad.loadTimeSeconds = System.currentTimeMillis() / 1000
            ad.expirySeconds = ad.bidResponse?.expiryTime ?: ad.expirySeconds
            ad.listener?.onAdLoadSucceeded(
                AdDataFullScreen(
                    ad.bidResponse?.price ?: 0.0,
                    ad.bidResponse?.cur ?: ""
                )
            )
            val mediaFiles = ad.vastAd?.linear?.mediaFiles
            // Mime type -> position in the preferred list; a lower position sorts first
            var typePriority = VastConstants.videoMimeTypes.withIndex().associate { it.value to it.index }
            // Example: with the preferred list [mp4, webm], a webm file sorts before a 3gp file
            // (not listed, so Int.MAX_VALUE), and among two mp4 files the one with a non-empty url
            // comes first because false sorts before true.
            val sortedMedia = mediaFiles?.sortedWith(
                compareBy<AdExtension> { typePriority[it.type] ?: Int.MAX_VALUE } then
                    compareBy<AdExtension> { it.url.isNullOrEmpty() }
            )
            ad.videoMedia = sortedMedia?.firstOrNull()
            if (ad.videoMedia?.url != "") {
                ad.cacheAsset(ad.videoMedia?.url ?: "", "video")
            }

            // The same image priority map is then reused to sort both the end cards and the icons.
            typePriority = VastConstants.imageMimeTypes.withIndex().associate { it.value to it.index }
            ad.endCardAssets = ad.vastAd?.verifications?.sortedWith(
                compareBy<AdVerification> { typePriority[it.mimeType] ?: Int.MAX_VALUE }
            )?.toMutableList()

            ad.iconAssets = ad.vastAd?.icons?.sortedWith(
                compareBy<AdEventTracker> { typePriority[it.mimeType] ?: Int.MAX_VALUE }
            )?.toMutableList()
            // An end card is cached only when the top-sorted one has a listed image mime type and
            // a non-empty static URL; iframe and HTML end cards are passed to the player without
            // caching.
            if (VastConstants.imageMimeTypes.contains(ad.endCardAssets?.getOrNull(0)?.mimeType) && ad.endCardAssets?.getOrNull(
                    0
                )?.staticResourceUrl != null && ad.endCardAssets?.getOrNull(0)?.staticResourceUrl != ""
            ) {
                ad.endCardUrl = ad.endCardAssets?.getOrNull(0)?.staticResourceUrl ?: ""
                if (ad.endCardUrl != "") {
                    ad.cacheAsset(ad.endCardUrl, "endCard")
                }
            }
            // Unlike the end card, the icon is cached whatever its mime type, as long as its
            // static URL is non-empty.
            if (ad.iconAssets?.getOrNull(0)?.staticResourceUrl != null) {
                ad.iconUrl = ad.iconAssets?.getOrNull(0)?.staticResourceUrl ?: ""
                if (ad.iconUrl != "") {
                    ad.cacheAsset(ad.iconUrl, "icon")
                }
            }
        } catch (e: Throwable) {
        }
    }

    /** Safe wrapper for showing the interstitial with error handling and listener callbacks. */
    @Keep
    fun show(activity: Activity) {
        // directDisplay is set by load(): true for markup with "<VAST", false otherwise.
        // VAST ads therefore go through displayAd.
        if (directDisplay.get()) {
            displayAd(activity)
            return
        }
        try {
            // Same validity check as in displayAd, applied here to markup-loaded ads shown through
            // the launcher.
            if (!loaded.get() || (System.currentTimeMillis() / 1000 - loadTimeSeconds) >= expirySeconds) {
                loaded.set(false)
                loadTimeSeconds = 0L
                listener?.onAdFailedToDisplay("Ad Expired Error")
                AdErrorReporter.report(
                    logTag,
                    "Sdk Ver: 2.2.18 Ad Expired Error Time is : ${System.currentTimeMillis()}",
                    logFilePath
                )
                return
            }
            activityRef = WeakReference(activity)
            // The event handler is attached right before each show, so launcher callbacks go to
            // this ad's listener.
            launcher?.listener = InterstitialAdEventHandler(this)
            launcher?.show(activity)
        } catch (e: Throwable) {
            // Only the listener is told; unlike displayAd, nothing is passed to AdErrorReporter
            // here.
            listener?.onAdFailedToDisplay(e.message ?: "")
        }
    }

    /** Returns whether an ad has been loaded. */
    @Keep
    fun isReady(): Boolean = loaded.get()

    /**
     * Loads the ad from the given markup, parsing it as VAST when it contains a VAST tag.
     */
    @Keep
    fun load(context: Context, adm: String) {
        try {
            // A still-valid ad is reported again with its stored bid price, and the
            // new markup is ignored.
            if (loaded.get() && (System.currentTimeMillis() / 1000 - loadTimeSeconds) < expirySeconds) {
                listener?.onAdLoadSucceeded(
                    AdDataFullScreen(
                        bidResponse?.price ?: 0.0,
                        bidResponse?.cur ?: "USD"
                    )
                )
                return
            }
            appContext = context
            adMarkup = adm
            // A case-sensitive substring test; markup with "<vast" in lower case takes the direct
            // path.
            if (adm.contains("<VAST")) {
                directDisplay.set(true)
                // Returns right away; the load result arrives later from the background job.
                CoroutineScope(Dispatchers.IO).launch {
                    InterstitialLoadJob(this@CrackleRtbInterstitialAd).run(this)
                }
                return
            }
            directDisplay.set(false)
            prepareDirectAd()
        } catch (e: Throwable) {
            listener?.onAdLoadFailed(AdError(900, "Undefined Error"))
        }
    }

    /** Sets the event listener for this interstitial ad. */
    @Keep
    fun setListener(listener: CrackleRtbInterstitialAdListener) {
        try {
            this.listener = listener
        } catch (e: Throwable) {
        }
    }

    /**
     * Sends a bid request and loads the interstitial.
     */
    @Keep
    fun load(context: Context, floorPrice: Double, publisherDeadlineMs: Long) {
        try {
            // Checks run in order: a still-valid ad is reported again, then SDK initialization,
            // then a non-empty adUnitId; each early exit skips the bid request.
            if (loaded.get() && (System.currentTimeMillis() / 1000 - loadTimeSeconds) < expirySeconds) {
                listener?.onAdLoadSucceeded(
                    AdDataFullScreen(
                        bidResponse?.price ?: 0.0,
                        bidResponse?.cur ?: "USD"
                    )
                )
                return
            }
            if (!CrackleRtbSdk.initialized.get()) {
                listener?.onAdLoadFailed(AdError(-1, "SDK is not initialized"))
                return
            }
            if (adUnitId.isEmpty()) {
                listener?.onAdLoadFailed(AdErrors.invalidAdUnitId)
                return
            }
            appContext = context
            // Tied to the process lifecycle scope rather than to this object, so the request is
            // not cancelled when the caller goes away.
            ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
                BidResponseLoader(context, this@CrackleRtbInterstitialAd, floorPrice).load()
            }
        } catch (e: Throwable) {
            // Only errors thrown before the coroutine starts reach this catch; failures inside
            // BidResponseLoader do not.
            listener?.onAdLoadFailed(AdError(900, "Undefined Error"))
        }
    }

    companion object {

        /**
         * Determines the file extension for a cached asset based on its URL or media type.
         */
        @JvmStatic
        fun getFileExtension(value: CrackleRtbInterstitialAd, url: String, type: String): String {
            // URL substrings are tested in this order and the first match wins, so "a.mp4?x=.png"
            // gives mp4; ".jpeg" is listed separately because it does not contain ".jpg".
            return when {
                url.contains(".webm") -> "webm"
                url.contains(".mp4") -> "mp4"
                url.contains(".3gp") || url.contains(".3gpp") -> "3gp"
                url.contains(".jpg") || url.contains(".jpeg") -> "jpg"
                url.contains(".png") -> "png"
                url.contains(".gif") -> "gif"
                url.contains(".svg") -> "svg"
                else -> when (type) {
                    "video" -> "mp4"
                    "icon" -> "png"
                    "endCard" -> "png"
                    else -> "dat"
                }
            }
        }

        /** Logs the call and starts the activity for the given intent, if any. */
        @JvmStatic
        fun startActivityLogged(activity: Activity, intent: Intent?) {
            // A fixed debug line is logged even when the intent turns out to be null.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }
    }
}
