package tech.jalvalor.cracklertbsdk.ads

import ads.loader.BidResponseHandler
import ads.loader.MrecAdEventAdapter
import ads.loader.fetchBannerBid
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.annotation.Keep
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import common.AdErrors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import metrics.AdMetricsCounters
import org.json.JSONArray
import org.json.JSONObject
import reporting.AdErrorReporter
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.network.DataState
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.data.AdData
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbBannerAdListener

/**
 * An RTB banner: asks the RTB server for a bid for its ad unit, sizes and floor price, and renders
 * the answer, HTML markup in a WebView or a VAST answer as an MREC video. The ad is shown, and its
 * impression counted, once the view is attached to a window.
 */
class CrackleRtbBannerView @Keep constructor(context: Context) : FrameLayout(context) {
    internal var adUnitId = ""

    /** The ad unit the bid is asked for (adUnitId). */
    var adUnit: String
        get() = adUnitId
        set(value) {
            adUnitId = value
        }

    /** The sizes the bid is asked for, in order of preference. */
    var adSizes: List<AdSize> = emptyList()
    internal var floorPrice = 0.0
    var listener: CrackleRtbBannerAdListener? = null
    internal var response = DataState<String>()
    internal var adm = ""
    internal val isHtmlAd = AtomicBoolean(true)
    internal var impressionTrackers: List<String> = emptyList()
    internal var demandPartner: String? = null
    internal val isAdLoaded = AtomicBoolean(false)
    internal val impressed = AtomicBoolean(false)
    internal val clicked = AtomicBoolean(false)
    private val handler = Handler(Looper.getMainLooper())
    private var content: View? = null
    private var loadJob: Job? = null

    /** The bid request's extra: the asked sizes in dp. */
    internal val requestParams: JSONObject
        get() = JSONObject().put("sizes", JSONArray(adSizes.map { size ->
            val (w, h) = size.dp()
            JSONObject().put("w", w).put("h", h)
        }))

    @Keep
    fun setFloorPrice(floorPrice: Double) {
        this.floorPrice = floorPrice
    }

    /**
     * Fetches a bid and renders it; a loaded view renders the new bid in place of its ad. A
     * timeout above 0 bounds the fetch, and a fetch that runs out fails as no bid.
     */
    @Keep
    fun loadAndShowAd(timeout: Long) {
        if (!CrackleRtbSdk.initialized.get()) {
            listener?.onAdLoadFailed(AdError(-1, "SDK is not initialized"))
            return
        }
        if (adUnitId.isEmpty()) {
            listener?.onAdLoadFailed(AdErrors.invalidAdUnitId)
            return
        }
        loadJob = ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            withTimeoutOrNull(if (timeout > 0) timeout else Long.MAX_VALUE) {
                fetchBannerBid(BidResponseHandler(this@CrackleRtbBannerView))
            } ?: handler.post { listener?.onAdLoadFailed(AdErrors.noBid) }
            // Posted after the render, once the bid's trackers are set: a view already on screen
            // shows the new ad at once.
            handler.post { if (isAttachedToWindow && isAdLoaded.get()) showAd() }
        }
    }

    /** Renders a bid on the main thread and tells the listener that the ad is loaded. */
    internal fun renderAd(bid: BidResponse) {
        isAdLoaded.set(true)
        handler.post {
            val (w, h) = (adSizes.firstOrNull() ?: AdSize.BANNER).dp()
            val view = if (isHtmlAd.get()) htmlView(bid) else CrackleRtbMrecVideo(context).apply {
                setListener(MrecAdEventAdapter(this@CrackleRtbBannerView, bid))
                load(adm, true)
            }
            content = view
            if (isHtmlAd.get()) {
                addView(view, LayoutParams(px(bid.creativeWidth ?: w), px(bid.creativeHeight ?: h), Gravity.CENTER))
                listener?.onAdLoadSucceeded(
                    AdData(bid.price, bid.creativeWidth ?: w, bid.creativeHeight ?: h, bid.expiryTime, bid.demandPartner)
                )
            } else {
                addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            }
        }
    }

    /** Drops the shown ad and renders the new bid in its place. */
    internal fun refreshAd(bid: BidResponse) {
        handler.post {
            clearContent()
            impressed.set(false)
            clicked.set(false)
        }
        renderAd(bid)
    }

    private fun htmlView(bid: BidResponse) = WebView(context).apply {
        settings.javaScriptEnabled = true
        webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                listener?.onAdClicked()
                // The click tracker and counter fire on the first click only.
                if (!clicked.getAndSet(true)) {
                    AdErrorReporter.fireTracker(bid.clickTracker)
                    AdMetricsCounters.bannerClicks.incrementAndGet()
                }
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                return true
            }
        }
        loadDataWithBaseURL(null, adm, "text/html", "UTF-8", null)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isAdLoaded.get()) showAd()
    }

    /** A VAST ad plays and tracks itself; an HTML ad counts its impression once. */
    private fun showAd() {
        val view = content ?: return
        if (view is CrackleRtbMrecVideo) {
            view.show()
            return
        }
        if (impressed.getAndSet(true)) return
        listener?.onAdDisplayed()
        listener?.onAdImpression()
        impressionTrackers.forEach { AdErrorReporter.fireTracker(it) }
        AdMetricsCounters.bannerImpressions.incrementAndGet()
    }

    private fun clearContent() {
        when (val view = content) {
            is CrackleRtbMrecVideo -> view.destroy()
            is WebView -> view.destroy()
        }
        removeView(content)
        content = null
    }

    @Keep
    fun destroy() {
        loadJob?.cancel()
        listener = null
        isAdLoaded.set(false)
        clearContent()
    }

    private fun px(dp: Int) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()

    private fun AdSize.dp(): Pair<Int, Int> = when (this) {
        AdSize.LARGE -> 320 to 100
        AdSize.RECTANGLE -> 300 to 250
        AdSize.LEADERBOARD -> 728 to 90
        is AdSize.CUSTOM -> width to height
        else -> 320 to 50
    }
}
