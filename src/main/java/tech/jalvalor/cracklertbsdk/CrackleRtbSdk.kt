/*
 * Starts the RTB side once per process. It records the package name and empties the cached asset
 * folder. It fills RtbConfig with the app's bundle id, its version name and the IAB consent values
 * found in default SharedPreferences. It then checks and restores CacheChecker's cache and
 * launches InitSdk on the IO pool and SyncConsent on Main in the process lifecycle scope. A
 * repeated init skips all of this and runs its callback at once, while the first call hands the
 * callback to InitSdk. The publisher id and the COPPA value are set by separate calls and held in
 * atomics.
 */
package tech.jalvalor.cracklertbsdk

import android.content.Context
import android.preference.PreferenceManager
import androidx.annotation.Keep
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import eg.SyncConsent
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import network.CacheChecker
import og.InitSdk
import og.RtbConfig
import metrics.AdMetricsCounters
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.App

object CrackleRtbSdk {
    /**
     * Set by the first init call, and later calls then only run their callback.
     */
    val initialized = AtomicBoolean(false)
    val initComplete = AtomicBoolean(false)
    /**
     * Holds the value given to setCoppa, and stays 0 until that call.
     */
    val coppaConsent = AtomicInteger(0)

    @Keep
    fun init(context: Context, function: Runnable) {
        if (initialized.get()) {
            function.run()
            return
        }
        initialized.set(true)
        AdMetricsCounters.packageName.set(context.packageName)

        // Clearing old cache
        try {
            // Deletes the folder's contents but keeps the folder itself, and any failure is
            // ignored so init goes on.
            val folderPath = File(context.filesDir, "cached_assets_cr")
            if (folderPath.exists()) {
                folderPath.listFiles()?.forEach { file ->
                    if (file.isDirectory) file.deleteRecursively()
                    else file.delete()
                }
            }
        } catch (_: Throwable) {
        }

        val userData = RtbConfig.user
        // The version falls back to an empty string when the package lookup throws.
        val appVersion = try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName
        } catch (_: Throwable) {
            ""
        }
        val bundleId = context.packageName
        RtbConfig.app = App(bundleId, appVersion)

        try {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            // Reads IAB consent values from default SharedPreferences; absent keys give empty
            // strings and gdprApplies 0.
            // Each key is read on its own, so a value of another type leaves only that field unset.
            try {
                userData.consent = sharedPreferences.getString("IABTCF_TCString", "") ?: ""
            } catch (_: Throwable) {
            }
            try {
                RtbConfig.regulation.gdpr = sharedPreferences.getInt("IABTCF_gdprApplies", 0)
            } catch (_: Throwable) {
            }
            try {
                RtbConfig.regulation.gpp = sharedPreferences.getString("IABGPP_HDR_GppString", "") ?: ""
            } catch (_: Throwable) {
            }
            try {
                RtbConfig.regulation.usPrivacy = sharedPreferences.getString("IABUSPrivacy_String", "") ?: ""
            } catch (_: Throwable) {
            }
        } catch (_: Throwable) {
        }

        try {
            // Both calls share one try, so if checkCache throws, restoreCache is skipped.
            CacheChecker.checkCache(context)
            CacheChecker.restoreCache(context)
        } catch (_: Throwable) {
        }

        // Neither launch waits for the other, so InitSdk and SyncConsent may run in either order.
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            InitSdk(context, function)
        }

        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            SyncConsent(context)
        }
    }

    @Keep
    fun setPubId(id: String) {
        AdMetricsCounters.publisherId.set(id)
    }

    @Keep
    fun setCoppa(consent: Int) {
        // Any Int is stored as given, with no range check.
        coppaConsent.set(consent)
    }
}
