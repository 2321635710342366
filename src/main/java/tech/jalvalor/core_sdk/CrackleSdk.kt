/*
 * Bootstraps the ad SDK: initialize records app details, finds SSP adapter classes by reflection,
 * queues the caller's callback and then starts further setup in a background coroutine. Adapters
 * sit in AdCache.sspClassExist once found and in AdCache.initializedSsps once ready.
 * addSspAfterApiCall calls init on each named adapter, and onSspInitialized marks one as ready.
 * triggerInit then releases the queued callbacks on the main thread once any SSP is ready and
 * starts ad preloading at most once. The pendingInitTasks list, locked on its own monitor, carries
 * callbacks from initialize to triggerInit.
 */
package tech.jalvalor.core_sdk

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.annotation.Keep
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ProcessLifecycleOwner
import ad.cache.ActivityLifecycleTracker
import ad.cache.AdStats
import ad.cache.loadAdByType
import ad.cache.initialize
import ad.cache.ErrorReporter
import ad.cache.SspClassNames
import ad.cache.AdCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ad.cache.ApplySspVolumeAction
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

object CrackleSdk {
    /**
     * Set by the first initialize call, so only that call does the setup and every later call only
     * queues or runs its callback.
     */
    private val initStarted = AtomicBoolean(false)
    /**
     * Flipped with compareAndSet in triggerInit, so cacheAds runs at most once even if several
     * SSPs finish init at the same time.
     */
    private val cachingStarted = AtomicBoolean(false)

    /**
     * Holds callbacks until some SSP is ready. triggerInit empties it, so an empty list after init
     * has started means callbacks can run at once.
     */
    private val pendingInitTasks = CopyOnWriteArrayList<Runnable>()

    /**
     * Initializes the WebView to support ad rendering.
     * Enables JavaScript, DOM storage, and allows third-party cookies.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Keep
    fun initWebViewForAds(view: WebView) {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptThirdPartyCookies(view, true)

        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true

            mediaPlaybackRequiresUserGesture = false
        }

        // Only SSPs already in AdCache.sspClassExist get the view, and in this file that map is
        // filled by initialize, so a WebView set up before initialize is not registered with any
        // SSP.
        for (ssp in AdCache.sspClassExist.values)
            ssp.registerWebView(view)
    }

    /**
     * Initializes the Crackle SDK with the provided context.
     * [function] runs on the main thread once an SSP has been initialized.
     */
    @Keep
    fun initialize(
        context: Context,
        function: Runnable
    ) {
        try {
            // The same lock guards the drain in triggerInit, so a callback cannot be added after
            // the drain copied the list but before it cleared it and then be lost.
            synchronized(pendingInitTasks) {
                if (initStarted.getAndSet(true)) {
                    // On a repeat call an empty queue means triggerInit has already flushed it, so
                    // the callback runs now; otherwise it waits with the others.
                    if (pendingInitTasks.isEmpty())
                        TaskExecutor.runOnMainThread {
                            runFunction(function)

                        }
                    else pendingInitTasks.add(function)

                    return
                } else
                    pendingInitTasks.add(function)
            }

            AdCache.packageName.set(context.packageName)
            AdStats.launchTime.set(System.currentTimeMillis())

            (context.applicationContext as? Application)?.registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
        } catch (e: Throwable) {
            // A failure here is reported but does not stop SSP discovery below.
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "EARLY_INIT_EXCEPTION"
            )
        }

        for (sspClassName in SspClassNames.list) {
            try {
                val clazz = Class.forName(sspClassName)

                // Uses a static getInstance when the class has one, and otherwise calls a no-arg
                // constructor. A null from getInstance fails the !! and is reported by the outer
                // catch.
                val ssp = try {
                    clazz.getMethod("getInstance").invoke(null)
                } catch (e: Throwable) {
                    clazz.getDeclaredConstructor().newInstance()
                }!!

                if (ssp !is SSP)
                    ErrorReporter.reportError(
                        ssp.toString(),
                        "TYPE_NOT_MATCH_TO_SSP"
                    )
                else if (ssp.getAdapterVersion().contains("1.2.4")) {
                    if (ssp.isCompatibleWithPublisher()) {
                        AdCache.sspClassExist[ssp.getName()] = ssp

                        // SSPs that need no init count as ready at once, so triggerInit can
                        // release callbacks without waiting for init.
                        if (!ssp.isInitRequired())
                            AdCache.initializedSsps[ssp.getName()] = ssp
                    }
                } else
                    ErrorReporter.reportError(
                        "av=${ssp.getAdapterVersion()}&sv=${ssp.getSdkVersion()}",
                        "SSP_NOT_ADDED_DUE_TO_VERSION_MISMATCH"
                    )
            } catch (e: Throwable) {
                // A class that is not on the classpath is skipped without a report; any other
                // failure skips only that class.
                if (e !is ClassNotFoundException)
                    ErrorReporter.reportError(
                        e.stackTraceToString(),
                        "SSP_CLASS_READING_EXCEPTION"
                    )
            }
        }

        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            initialize(context)
        }
    }

    fun removeUnusedSsps() {
        try {
            val iterator = AdCache.initializedSsps.keys.iterator()
            while (iterator.hasNext()) {
                val sspName = iterator.next()

                // Keeps only SSPs whose names appear in AdCache.config.d; everything else is
                // removed through the iterator so the map is not changed while it is being walked.
                if (!AdCache.config.d.contains(sspName))
                    iterator.remove()
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "removeSSPIfInitialized_EXCEPTION"
            )
        }
    }

    private fun cacheAds(context: Context) {
        try {
            val adUnits = AdCache.config.b

            for (adUnit in adUnits) {
                // AdUnit.r is a load count: with r = 3, three separate loads are scheduled, each
                // delayed by adUnit.aq. Units with zero or negative r are skipped.
                if (adUnit.r <= 0) continue

                val count = adUnit.r

                repeat(count) {
                    // The try only covers scheduling, because the loads themselves run later on
                    // the executor.
                    TaskExecutor.runBackgroundTaskWithDelay({
                        loadAdUnit(adUnit, context)
                    }, adUnit.aq)
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "CACHE_ADS_EXCEPTION"
            )
        }
    }

    fun addSspAfterApiCall(
        context: Context,
        sspList: List<String>
    ) {
        try {
            for (sspName in sspList) {
                var publisherKey = AdCache.config.j

                // If config.j is empty, the key is read from the manifest meta-data "crackle_key",
                // and an empty string is used when that is missing too.
                if (publisherKey.isEmpty()) {
                    val appInfo =
                        context.packageManager?.getApplicationInfo(
                            context.packageName,
                            PackageManager.GET_META_DATA
                        )

                    publisherKey = appInfo?.metaData?.getString("crackle_key") ?: ""
                }

                val ssp = AdCache.sspClassExist[sspName]

                // Names with no discovered adapter are ignored. An exception from any one SSP
                // stops the rest of the list, because the try wraps the whole loop.
                if (ssp != null) {
                    // Some SSP names use a different parameter slot than their own name
                    val paramPrefix = when (ssp.getName()) {
                        "9" -> "s2="
                        "12" -> "s5="
                        "15" -> "s6="
                        else -> "s${ssp.getName()}="
                    }

                    // SSP "10" gets config.s as it is; every other SSP gets its own slice of
                    // config.r, for example the part after "s4=" for SSP "4", or after "s5=" for
                    // SSP "12".
                    val serverParams =
                        if (ssp.getName() == "10") AdCache.config.s
                        else AdCache.extractParam(AdCache.config.r, paramPrefix)
                    val sspKey = AdCache.extractParam(publisherKey, paramPrefix)

                    ssp.init(
                        context,
                        sspKey,
                        serverParams,
                        AdCache.config.i,
                        AdStats.userData.channel,
                        ApplySspVolumeAction(context, Pair(ssp.getName(), ssp))
                    )
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "addSSPAfterAPICall_EXCEPTION"
            )
        }
    }

    fun onSspInitialized(
        context: Context,
        ssp: SSP
    ) {
        try {
            AdCache.initializedSsps[ssp.getName()] = ssp

            // Pruning before triggerInit means an SSP that just finished init but is not in
            // config.d will not release callbacks or start caching.
            removeUnusedSsps()

            triggerInit(context)
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "onSspInitialized_EXCEPTION"
            )
        }
    }

    private fun runFunction(function: Runnable) {
        function.run()
    }

    private fun loadAdUnit(
        adUnit: AdUnitInfo,
        context: Context,
    ) {
        adUnit.loadAdByType(context, 0.0)
    }

    fun triggerInit(context: Context) {
        try {
            // Callbacks wait until at least one SSP is ready.
            if (AdCache.initializedSsps.isEmpty()) return

            // The copy and clear happen under one lock, so each queued callback runs exactly once.
            val copiedList = synchronized(pendingInitTasks) {
                pendingInitTasks.toList().also { pendingInitTasks.clear() }
            }

            for (runnable in copiedList)
                TaskExecutor.runOnMainThread {
                    runTask(runnable)
                }

            if (cachingStarted.get())
                return

            if (!AdCache.initializedSsps.isEmpty()) {
                // If no ready SSP supports caching, this returns without setting cachingStarted,
                // so a later triggerInit can still start caching.
                AdCache.initializedSsps.entries
                    .firstOrNull { it.value.isCachingSupported() }
                    ?: return

                // Caching also needs config.e to be non-zero, and compareAndSet lets only one
                // caller go on to cacheAds.
                if (AdCache.config.e != 0L && cachingStarted.compareAndSet(false, true)) {
                    cacheAds(context)
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "TRIGGER_INIT_EXCEPTION"
            )
        }
    }

    private fun runTask(runnable: Runnable) = runnable.run()
}
