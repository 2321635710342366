/*
 * Sets up a separately named Firebase app from parameters pulled out of a key string, fetches
 * Remote Config, and on success launches SdkInitTask with two values read under version-based
 * keys. The initialized flag stops initFirebase from doing this setup a second time. A setup
 * exception, a failed fetch or a missing version key all lead to refreshIfStale. refreshIfStale
 * calls ErrorReporter.initialize unless the cached AdCache config is still within its refresh
 * interval and was stored for this SDK version.
 */
package ad.cache

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal object FirebaseConfigManager {

    val initialized = AtomicBoolean(false)

    fun initFirebase(context: Context, crackleKey: String) {
        // getAndSet flips the flag before any work is done, so a later call returns at once even
        // if this first attempt fails.
        if (initialized.getAndSet(true)) return
        try {
            val options = FirebaseOptions.Builder()
                .setApplicationId(AdCache.extractParam(crackleKey, "fai="))
                .setApiKey(AdCache.extractParam(crackleKey, "fak="))
                .setProjectId(AdCache.extractParam(crackleKey, "fpi="))
                .build()
            val app = FirebaseApp.initializeApp(
                context,
                options,
                "crackle_${context.packageManager}"
            )

            // A failure here skips the fetch and goes straight to the fallback, without the error
            // report sent by the outer catch.
            val remoteConfig = try {
                FirebaseRemoteConfig.getInstance(app)
            } catch (e: Throwable) {
                refreshIfStale(context)
                return
            }

            // With a one-hour minimum fetch interval, fetches within that hour are served from
            // cached values instead of the backend.
            remoteConfig?.setConfigSettingsAsync(
                FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600)
                    .build()
            )

            remoteConfig?.fetchAndActivate()?.addOnCompleteListener { taskResult ->
                onFetchComplete(remoteConfig, context, taskResult)
            }
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(
                throwable.stackTraceToString(),
                "FIREBASE_SETUP_ISSUE",
                crackleKey,
            )
            refreshIfStale(context)
        }
    }

    // Skips the fallback while the cached settings are still fresh and belong to this SDK version.
    fun refreshIfStale(cxt: Context) {
        val now = System.currentTimeMillis()
        // The config's q is the time of its last fetch and c its refresh interval (ms).
        // abs keeps the age positive if the clock moved back. For example, with updatedAt 10000,
        // now 12000 and interval 5000, the age is 2000, which is below 5000, so it returns early.
        if (abs(now - AdCache.config.q) < AdCache.config.c &&
            AdStats.userData.source == "1.2.4"
        ) {
            return
        }
        ErrorReporter.initialize(cxt)
    }

    fun onFetchComplete(
        remoteConfig: FirebaseRemoteConfig,
        context: Context,
        taskResult: Task<*>
    ) {
        if (!taskResult.isSuccessful) {
            refreshIfStale(context)
            return
        }

        // "1.2.4" becomes "1_2_4", so the keys read are csd_1_2_4 and cih_1_2_4.
        val versionKey = "1.2.4".replace(".", "_")
        val showRevenue = remoteConfig.getString("csd_$versionKey")
        val docIdRevenue = remoteConfig.getString("cih_$versionKey")

        // getString returns an empty string for a missing key, so empty here means the key is
        // absent; the report lists every key that does exist.
        if (showRevenue.isEmpty()) {
            val keys = remoteConfig.all.keys
            ErrorReporter.reportError(
                docIdRevenue,
                "FIREBASE_VERSION_NOT_EXIST",
                "?req=$versionKey&exist=" + keys.joinToString(","),
            )
            refreshIfStale(context)
            return
        }

        // Runs SdkInitTask on the IO dispatcher in the process-wide lifecycle scope, so the work
        // is not tied to any one activity and stays off the main thread, where the completion
        // listener runs.
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            SdkInitTask(context, showRevenue, docIdRevenue).run()
        }
    }
}
