/*
 * Shows HTML ad markup from the "ad_markup" extra full-screen in a JavaScript-enabled WebView with
 * a close button, and reports display, clicks, viewability and close through the companion's
 * static listener. That listener must be set before the activity starts. onCreate reports the
 * display and schedules viewability two seconds later; onDestroy cancels that and reports the
 * close.
 */
package tech.jalvalor.cracklertbsdk

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import events.AdEventListener

/** Shows a non-VAST (HTML) full-screen RTB ad: the markup in a WebView and a close button. */
class ShowFullScreenStatic : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Fires 2000 ms after display; onDestroy removes it, so an ad closed sooner reports no
     * viewability.
     */
    private val viewability = Runnable { listener?.onAdViewabilityGenerated() }
    /**
     * Set only once the markup is rendered, so an empty-markup exit reports no close in onDestroy.
     */
    private var shown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "ORIENTATION" extra reads as 0 and gives portrait.
        requestedOrientation =
            if (intent.getIntExtra("ORIENTATION", 0) == Configuration.ORIENTATION_LANDSCAPE)
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val markup = intent.getStringExtra("ad_markup")
        if (markup.isNullOrEmpty()) {
            listener?.onAdFailedToDisplay(900, "Empty Ad Markup")
            finish()
            return
        }
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Every navigation the page starts counts as a click and opens in another app.
            // Returning true keeps the WebView on the ad, and runCatching swallows a URL no app
            // can handle.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                listener?.onAdClicked()
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                return true
            }
        }
        webView.loadDataWithBaseURL(null, markup, "text/html", "UTF-8", null)
        val close = Button(this).apply {
            text = "Close"
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.DKGRAY)
            setOnClickListener { finish() }
        }
        setContentView(FrameLayout(this).apply {
            addView(webView)
            addView(close, FrameLayout.LayoutParams(-2, -2, android.view.Gravity.END))
        })
        shown = true
        listener?.onAdDisplayed()
        handler.postDelayed(viewability, 2000L)
    }

    override fun onDestroy() {
        handler.removeCallbacks(viewability)
        // An activity destroyed while not finishing reports no close.
        if (isFinishing && shown) listener?.onAdClosed()
        super.onDestroy()
    }

    companion object {
        /**
         * Static and shared by every instance, so each new ad must set it before launching the
         * activity.
         */
        var listener: AdEventListener? = null
    }
}
