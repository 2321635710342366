/*
 * Loads and shows a rewarded video ad, either through a bid request with a floor price or from
 * markup the caller passes in, and keeps the loaded state in shared atomic flags and plain fields.
 * Bid and VAST loads work in the background and end in processLoadedAd, which ranks media files,
 * end cards and icons and starts asset caching. Raw non-VAST markup ends in prepareAdMarkup, which
 * builds a FullScreenLauncher instead. show() uses useBidPath to choose between that launcher and
 * an Intent to ShowFullScreenVideo built by launchFullScreenVideo. A load is reused only while
 * loadTimeSeconds plus expirySeconds is still in the future.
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
import common.AdErrors
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import reporting.AdErrorReporter
import ad.vast.video.VastConstants
import ads.loader.AssetDownloadJob
import ads.loader.FullScreenLauncher
import ads.loader.RewardedAdCallbacks
import ads.loader.RewardedAdEventAdapter
import ads.loader.RewardedBidLoader
import ads.loader.VastParseTimeoutHandler
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener
import tech.jalvalor.cracklertbsdk.vast.AdEventTracker
import tech.jalvalor.cracklertbsdk.vast.AdExtension
import tech.jalvalor.cracklertbsdk.vast.AdVerification
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo
import tech.jalvalor.cracklertbsdk.vast.VastAd

class CrackleRtbRewardedAd {
    /**
     * Leaves adUnitId empty, so the bid-path load fails with invalidAdUnitId until the field is
     * assigned.
     */
    @Keep
    constructor()
    @Keep
    constructor(adUnitId: String) {
        this.adUnitId = adUnitId
    }
    /**
     * Built once per instance from the Build constants, as labelled fields joined by spaces.
     */
    @JvmField
    val deviceInfo = (
            " Manufacturer: " + Build.MANUFACTURER
                    + " Brand: " + Build.BRAND
                    + " Model: " + Build.MODEL
                    + " Device: " + Build.DEVICE
                    + " Product: " + Build.PRODUCT
                    + " OS Version: " + Build.VERSION.RELEASE
                    + " "
            ).trimIndent()

    @JvmField
    var adUnitId = ""
    /**
     * Its price, cur and expiryTime are read when a load succeeds; when it is null the price is
     * reported as 0.0 and the expiry stays unchanged.
     */
    @JvmField
    var bidResponse: BidResponse? = null
    /**
     * processLoadedAd reads this to pick media, end cards and icons, and launchFullScreenVideo
     * reads it to fill the Intent extras.
     */
    @JvmField
    var adResponse: VastAd? = null
    @JvmField
    var iconList: List<AdEventTracker>? = null
    @JvmField
    var endCardList: List<AdVerification>? = null
    @JvmField
    var listener: CrackleRtbRewardedAdListener? = null
    @JvmField
    var selectedVastAd: AdExtension? = null
    /**
     * loaded, loadTimeSeconds and expirySeconds together form the freshness check repeated in both
     * load overloads, show and displayLoadedAd.
     */
    @JvmField
    val loaded = AtomicBoolean(false)
    @JvmField
    val isLoading = AtomicBoolean(false)
    @JvmField
    val isShown = AtomicBoolean(false)
    @JvmField
    var expirySeconds: Int = 3600
    @JvmField
    var loadTimeSeconds: Long = 0
    @JvmField
    var context: Context? = null
    /**
     * Weak, so holding the ad does not keep the showing Activity alive.
     */
    @JvmField
    var activityRef: WeakReference<Activity>? = null
    /**
     * Used only when useBidPath is false, that is after a raw non-VAST markup load.
     */
    @JvmField
    internal var vastPlayer: FullScreenLauncher? = null
    /**
     * Bound to the main looper so displayLoadedAd can start the player Activity on the UI thread
     * from any caller thread.
     */
    @JvmField
    val handler = Handler(Looper.getMainLooper())
    @JvmField
    var logTag: String = ""
    @JvmField
    var adMarkup: String = ""
    @JvmField
    var logTarget: String = ""
    /**
     * true routes show() to displayLoadedAd; false routes it to vastPlayer.
     */
    @JvmField
    val useBidPath = AtomicBoolean(true)

    //  Internal asset cache
    @JvmField
    var localVideoUrl: String = ""
    @JvmField
    var localIconUrl: String = ""
    @JvmField
    var localEndCardUrl: String = ""
    /**
     * When false, cacheAsset returns without starting a download.
     */
    @JvmField
    val canCacheAssets = AtomicBoolean(true)

    //  Public getters for external access
    @Keep
    fun isReady(): Boolean {
        return loaded.get()
    }

    @JvmField
    val isReleased = AtomicBoolean(false)

    //  Remote URLs of the assets selected for caching
    @JvmField
    var iconUrl: String = ""
    @JvmField
    var endCardUrl: String = ""

    /**
     * Bid-path load: it checks that a load can be reused, that the SDK is ready and that an ad
     * unit is set, then hands the work to RewardedBidLoader on a background coroutine and returns
     * at once.
     */
    @Keep
    fun load(
        context: Context,
        floorPrice: Double,
        publisherDeadlineMs: Long
    ) {
        try {
            // Seconds since load must be below expirySeconds; with loadTimeSeconds 1000 and expiry
            // 3600 the load is reused up to second 4599 and refetched from 4600.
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
            // Stored before the coroutine starts because prepareAdMarkup later dereferences this
            // field with !!.
            this.context = context
            useBidPath.set(true)
            // Runs on the process-wide lifecycle scope rather than one tied to an Activity, so
            // leaving a screen does not cancel the load.
            ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
                RewardedBidLoader(context, this@CrackleRtbRewardedAd, floorPrice).load()
            }
        } catch (e: Throwable) {
            // Only the synchronous part is covered here; an exception thrown inside the launched
            // coroutine does not reach this catch.
            listener?.onAdLoadFailed(AdError(900, "Undefined Error"))
        }
    }

    /**
     * Markup load: the caller already holds the ad markup, so no bid request or ad unit check is
     * made.
     */
    @Keep
    fun load(
        context: Context,
        adm: String
    ) {
        try {
            // On reuse this path reports the stored bid price again.
            if (loaded.get() && (System.currentTimeMillis() / 1000 - loadTimeSeconds) < expirySeconds) {
                listener?.onAdLoadSucceeded(
                    AdDataFullScreen(
                        bidResponse?.price ?: 0.0,
                        bidResponse?.cur ?: "USD"
                    )
                )
                return
            }
            // Both fields are read later: context by FullScreenLauncher, adMarkup by the launcher
            // and by error reports.
            this.context = context
            this.adMarkup = adm
            // Markup containing "<VAST" is parsed by VastParseTimeoutHandler; anything else goes straight to
            // FullScreenLauncher and is shown by show() through vastPlayer.
            if (adm.contains("<VAST")) {
                useBidPath.set(true)
                // Uses a new standalone scope, so this parse is not cancelled with any lifecycle.
                CoroutineScope(Dispatchers.IO).launch { VastParseTimeoutHandler(this@CrackleRtbRewardedAd).invoke(this) }
                return
            }
            // Bid and VAST loads set this back to true, so show() uses vastPlayer only for raw
            // markup.
            useBidPath.set(false)
            prepareAdMarkup()
        } catch (e: Throwable) {
            listener?.onAdLoadFailed(AdError(900, "Undefined Error"))
        }
    }

    /**
     * Completes a raw markup load: it builds the launcher, stamps the load time and notifies
     * success with currency "" when no bid exists, where the reuse path reports "USD".
     */
    fun prepareAdMarkup() {
        try {
            vastPlayer = FullScreenLauncher(context!!, adMarkup)
            loaded.set(true)
            loadTimeSeconds = System.currentTimeMillis() / 1000
            // Keeps the previous expiry, 3600 by default, when there is no bid response or it
            // carries no expiryTime.
            expirySeconds = bidResponse?.expiryTime ?: expirySeconds
            listener?.onAdLoadSucceeded(
                AdDataFullScreen(
                    bidResponse?.price ?: 0.0,
                    bidResponse?.cur ?: ""
                )
            )
        } catch (e: Throwable) {
            // Failures report code 1001 with the exception message and send the full markup to
            // AdErrorReporter.
            listener?.onAdLoadFailed(AdError(1001, e.message.toString()))
            AdErrorReporter.report(
                logTag,
                "Sdk Ver: 2.2.18  Time is : " + System.currentTimeMillis() + "\n" +
                        "Adm is \n " + adMarkup + "\nError Is: " + e.message, logTarget
            )
        }
    }

    /**
     * useBidPath decides the route, so it must reflect the most recent load type before show is
     * called.
     */
    @Keep
    fun show(activity: Activity) {
        if (useBidPath.get()) {
            displayLoadedAd(activity)
            return
        }
        try {
            if (loaded.get() && (System.currentTimeMillis() / 1000 - loadTimeSeconds) < expirySeconds) {
                activityRef = WeakReference(activity)
                // The callbacks are attached on each show, just before the launcher is shown.
                vastPlayer?.listener = RewardedAdCallbacks(this)
                vastPlayer?.show(activity)
            } else {
                // An expired ad is marked unloaded, so the next load call fetches again instead of
                // reusing it.
                loaded.set(false)
                loadTimeSeconds = 0
                listener?.onAdFailedToDisplay("Ad Expired Error")
                AdErrorReporter.report(
                    logTag,
                    "Sdk Ver: 2.2.18 Ad Expired Error Time is : " + System.currentTimeMillis(),
                    logTarget
                )
            }
        } catch (ignored: Throwable) {
            listener?.onAdFailedToDisplay(ignored.message ?: "")
        }
    }

    /**
     * Same effect as assigning the public listener field directly.
     */
    @Keep
    fun setListener(listener: CrackleRtbRewardedAdListener) {
        try {
            this.listener = listener
        } catch (ignored: Throwable) {
        }
    }

    /**
     * Shows a bid or VAST load by posting launchFullScreenVideo to the main looper once the
     * freshness check passes.
     */
    fun displayLoadedAd(activity: Activity) {
        try {
            if (loaded.get() &&
                (System.currentTimeMillis() / 1000 - loadTimeSeconds) < expirySeconds
            ) {
                this.activityRef = WeakReference(activity)
                // The launch runs after this method returns, so an exception thrown while building
                // the Intent is not caught by this try.
                handler.post {
                    launchFullScreenVideo(activity, this)
                }
            } else {
                loaded.set(false)
                loadTimeSeconds = 0
                listener?.onAdFailedToDisplay("Ad Expired Error")
                AdErrorReporter.report(
                    logTag,
                    "Sdk Ver: 2.2.18 Ad Expired Error Time is : " + System.currentTimeMillis(),
                    logTarget
                )
            }
        } catch (e: Throwable) {
            listener?.onAdFailedToDisplay(e.message.toString())
            AdErrorReporter.report(
                logTag,
                "Sdk Ver: 2.2.18  Time is : " + System.currentTimeMillis() + "\n" +
                        "Adm is \n " + adMarkup + "\nError Is: " + e.message, logTarget
            )
        }
    }

    /**
     * Finishes a bid or VAST load: it notifies success first, then ranks assets and starts
     * caching, so a later failure in this method is swallowed after the listener has already heard
     * success.
     */
    fun processLoadedAd() {
        try {
            loaded.set(true)
            loadTimeSeconds = System.currentTimeMillis() / 1000
            expirySeconds = bidResponse?.expiryTime ?: expirySeconds
            listener?.onAdLoadSucceeded(
                AdDataFullScreen(
                    bidResponse?.price ?: 0.0,
                    bidResponse?.cur ?: ""
                )
            )
            val extensions = adResponse?.linear?.mediaFiles
            // Rank media files by the position of their type in the supported list
            var ranking = VastConstants.videoMimeTypes.withIndex()
                .associate { it.value to it.index }

            // Lower rank wins and ties go to higher bitrate; two files of the first listed type at
            // 800 and 1200 pick the 1200 one, and a type missing from the list sorts last.
            selectedVastAd = extensions?.sortedWith(
                compareBy<AdExtension> {
                    val videoType = it.type
                    ranking[videoType] ?: Int.MAX_VALUE
                }.then(compareByDescending<AdExtension> { it.bitrate })
            )?.firstOrNull()
            if (selectedVastAd?.url != "") {
                cacheAsset(selectedVastAd?.url ?: "", "video")
            }

            // End cards and icons are ranked by their mime type
            ranking = VastConstants.imageMimeTypes.withIndex()
                .associate { it.value to it.index }
            // The same image ranking orders both end cards and icons; unknown mime types get
            // Int.MAX_VALUE and go to the end.
            endCardList = adResponse?.verifications
                ?.sortedWith(kotlin.Comparator { first, second ->
                    val firstIndex = ranking[first.mimeType] ?: Int.MAX_VALUE
                    val secondIndex = ranking[second.mimeType] ?: Int.MAX_VALUE
                    firstIndex - secondIndex
                })
                ?.toList()
            iconList = adResponse?.icons
                ?.sortedBy {
                    val mimeType = it.mimeType
                    ranking[mimeType] ?: Int.MAX_VALUE
                }
                ?.toList()

            val dt = endCardList?.firstOrNull()?.mimeType
            // An end card is cached only when the first one has a listed image mime type and a
            // non-empty static URL; an icon needs only a non-empty static URL.
            if (dt?.let { VastConstants.imageMimeTypes.contains(it) } == true) {
                if (endCardList?.firstOrNull()?.staticResourceUrl != null && endCardList?.firstOrNull()?.staticResourceUrl != "") {
                    endCardUrl = endCardList?.firstOrNull()?.staticResourceUrl!!
                    cacheAsset(endCardUrl, "endCard")
                }
            }

            if (iconList?.firstOrNull()?.staticResourceUrl != null) {
                iconUrl = iconList?.firstOrNull()?.staticResourceUrl!!
                if (iconUrl != "") {
                    cacheAsset(iconUrl, "icon")
                }
            }
        } catch (ignored: Throwable) {
        }
    }

    fun deleteCachedAsset(assetType: String) {
        try {
            val cachedPath = when (assetType) {
                "video" -> localVideoUrl
                "icon" -> localIconUrl
                "endCard" -> localEndCardUrl
                else -> return
            }

            if (cachedPath.startsWith("file://")) {
                val file = File(cachedPath.removePrefix("file://"))
                if (file.exists()) {
                    file.delete()
                }
            }
            when (assetType) {
                "video" -> localVideoUrl = ""
                "icon" -> localIconUrl = ""
                "endCard" -> localEndCardUrl = ""
            }
        } catch (ignored: Throwable) {
        }
    }

    /**
     * Caching is skipped on API level 29 (Q) and below, so on those devices the local URL fields
     * keep their current values.
     */
    fun cacheAsset(url: String, assetType: String) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || !canCacheAssets.get()) return
        CoroutineScope(Dispatchers.IO).launch { AssetDownloadJob(url, assetType, this@CrackleRtbRewardedAd).run() }
    }

    companion object {
        /**
         * Copies the selected media, first icon, first end card, verification and tracking data
         * into Intent extras for ShowFullScreenVideo.
         */
        private fun launchFullScreenVideo(
            activity: Activity,
            ad: CrackleRtbRewardedAd
        ) {
            val intent = Intent(activity, ShowFullScreenVideo::class.java)
            // Passes the launching Activity's current orientation so the player can match it.
            intent.putExtra("ORIENTATION", activity.baseContext.resources.configuration.orientation)

            val mediaUrl = ad.selectedVastAd?.url.toString()
            val mimeType = ad.selectedVastAd?.type ?: ""
            // Skip offset defaults to 30 seconds and is truncated to Int, so 5.9 becomes 5.
            val skipOffset = ad.adResponse?.linear?.offset ?: 30.0
            val clickUrl = ad.adResponse?.clickThroughUrl ?: ""

            // Icon info
            val iconStaticUrl = ad.iconList?.firstOrNull()?.staticResourceUrl ?: ""
            val iconMimeType = ad.iconList?.firstOrNull()?.mimeType ?: ""
            val iconClickUrl = ad.iconList?.firstOrNull()?.clickUrl ?: ""

            // EndCard info
            val endCardMimeType = ad.endCardList?.firstOrNull()?.mimeType ?: ""
            val endCardStaticUrl = ad.endCardList?.firstOrNull()?.staticResourceUrl ?: ""
            val endCardIframe = ad.endCardList?.firstOrNull()?.iframeResource ?: ""
            val endCardHtml = ad.endCardList?.firstOrNull()?.htmlResource ?: ""
            val endCardClickUrl = ad.endCardList?.firstOrNull()?.clickUrl ?: ""

            // Verifications info
            val vendors = ad.adResponse?.mediaFiles?.map { it.vendor } ?: emptyList()
            val jsResources =
                ad.adResponse?.mediaFiles?.map { it.jsResource } ?: emptyList()
            val params =
                ad.adResponse?.mediaFiles?.map { it.parameters } ?: emptyList()

            // Tracking URLs
            val resumeUrls = ad.adResponse?.linear?.trackingEvents?.get("resume") ?: emptyList()
            val pauseUrls = ad.adResponse?.linear?.trackingEvents?.get("pause") ?: emptyList()

            // Put all extras into the intent
            intent.apply {
                putExtra("videoUrl", mediaUrl)
                putExtra("videoType", mimeType)
                putExtra("offsetTime", skipOffset.toInt())
                putExtra("clickUrl", clickUrl)

                putExtra("iconStaticResourceUrl", iconStaticUrl)
                putExtra("iconMimeType", iconMimeType)
                putExtra("iconClickUrl", iconClickUrl)

                putExtra("endCardMimeType", endCardMimeType)
                putExtra("endCardStaticResourceUrl", endCardStaticUrl)
                putExtra("endCardIframeResource", endCardIframe)
                putExtra("endCardHtmlResource", endCardHtml)
                putExtra("endCardClickUrl", endCardClickUrl)

                putStringArrayListExtra("vendorList", ArrayList(vendors))
                putStringArrayListExtra("jsResourceList", ArrayList(jsResources))
                putStringArrayListExtra("paramsList", ArrayList(params))
                putStringArrayListExtra("resumeUrls", ArrayList(resumeUrls))
                putStringArrayListExtra("pauseUrls", ArrayList(pauseUrls))

                // Pass local cached asset paths if available
                putExtra("localVideoUrl", ad.localVideoUrl)
                putExtra("localIconUrl", ad.localIconUrl)
                putExtra("localEndCardUrl", ad.localEndCardUrl)
            }

            // Route the player's events back to this ad
            ShowFullScreenVideo.adCallback = RewardedAdEventAdapter(ad)

            // Launch the activity
            activity.startActivity(intent)
        }

        /**
         * The first substring match wins in the listed order, so a URL containing both ".mp4" and
         * ".png" yields "mp4"; with no match, video falls back to mp4, images to png and anything
         * else to dat.
         */
        fun resolveFileExtension(
            ad: CrackleRtbRewardedAd,
            url: String,
            assetType: String
        ): String {
            return when {
                url.contains(".webm") -> "webm"
                url.contains(".mp4") -> "mp4"
                url.contains(".3gp") || url.contains(".3gpp") -> "3gp"
                url.contains(".jpg") || url.contains(".jpeg") -> "jpg"
                url.contains(".png") -> "png"
                url.contains(".gif") -> "gif"
                url.contains(".svg") -> "svg"
                else -> {
                    // Fallback based on asset type
                    when (assetType) {
                        "video" -> "mp4"
                        "icon", "endCard" -> "png"
                        else -> "dat"
                    }
                }
            }
        }

    }
}
