/*
 * Restores persisted SDK state from SdkPreferences into AdCache, AdQueueUtils, FrequencyCapper and
 * AdStats, triggers CrackleSdk, optionally installs a crash-reporting handler and prunes old
 * extras. It then initializes each enabled SSP from the loaded config, starts Firebase and
 * launches AdUnitSaver on the process lifecycle scope. Order matters because later steps read
 * AdCache.config and AdStats.userData, which the first block fills. An exception escaping the
 * inner blocks ends the remaining steps.
 */
package ad.cache

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.KeyedOptions
import tech.jalvalor.core_sdk.ssp.SSP

suspend fun initialize(context: Context) {
  try {
    // Load local settings first
    val appSettings = SdkPreferences(context)
    // A failure here is reported but does not stop startup; fields assigned before the throwing
    // call keep their loaded values and the rest keep their previous ones.
    try {
      // Initialize country code
      AdCache.countryCodeRef.set(appSettings.getCountryCode(context))

      // Load configuration from local storage
      AdCache.config = appSettings.getAdUnits()
      AdCache.serverInfo = appSettings.getServerInfo()
      AdCache.adMeta = appSettings.getUserInfo()

      // Load other cached data
      with(AdQueueUtils) { appSettings.getInAppBids().enqueueNonEmpty() }
      FrequencyCapper.cache = appSettings.getFreqCap()

      // Restore AdStats' stored data
      AdStats.userData = appSettings.getSdkData()
      AdStats.inHouseData = appSettings.getServerData()
    } catch (e: Throwable) {
      ErrorReporter.reportError(e.stackTraceToString(), "GETTING_LOCAL_DATA_EXCEPTION")
    }

    CrackleSdk.triggerInit(context = context)

    try {
      // * report crashes that involve the SDK, then pass them on *
      if (AdCache.config.ab) {
        val defaultUncaughtExceptionHandler =
          Thread.getDefaultUncaughtExceptionHandler()
        // Installed only when config.ab is set at startup; config.ab is read again for each crash,
        // and the crash is then passed to the handler that was in place before, if there was one.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
          if (throwable.stackTraceToString().contains("tech.jalvalor")) {
            if (AdCache.config.ab) {
              ErrorReporter.reportError(
                "thread=$thread&throwable=${throwable.stackTraceToString()}",
                if (throwable is OutOfMemoryError) "OUT_OF_MEMORY_ERROR" else "UncaughtExceptionHandler_EXCEPTION"
              )
              try {
                // Pauses one second after reporting, before the crash goes on to the previous
                // handler.
                Thread.sleep(1_000L)
              } catch (ignored: Throwable) {
              }
            }
          }
          defaultUncaughtExceptionHandler?.uncaughtException(thread, throwable)
        }
      }
    } catch (e: Throwable) {
      ErrorReporter.reportError(e.stackTraceToString(), "UncaughtExceptionHandler_SETUP_EXCEPTION")
    }

    // Replaces extras with a new concurrent list holding only entries whose key passes
    // isDateWithinDays(15, key); the old list is not edited.
    try {
      // * keep only extras whose key passes the 15-day date check *
      AdStats.userData.extras.backing
        .filter { element: KeyedOptions ->
          SdkStringUtils.isDateWithinDays(15, element.key)
        }
        .also { list: List<KeyedOptions> ->
          AdStats.userData.extras = ConfigFactory.toConcurrentList(list.toMutableList())
        }
    } catch (e: Throwable) {
      ErrorReporter.reportError(e.stackTraceToString(), "REMOVED_DATA_EXCEPTION")
    }

    // * loading the crackle key *
    var crackleKey = AdCache.config.j
    // With no key in the config, the value comes from the manifest meta-data entry crackle_key, or
    // is empty if there is none.
    if (crackleKey.isEmpty()) {
      val info = context.packageManager?.getApplicationInfo(
        /* packageName = */ context.packageName,
        /* flags = */ PackageManager.GET_META_DATA
      )
      val bundle: Bundle? = info?.metaData
      crackleKey = bundle?.getString("crackle_key") ?: ""
    }
    // * specify SDKs for which initialization is performed *
    for (pair in
    AdCache.sspClassExist.toList().filter { AdCache.config.d.backing.contains(it.second.getName()) }) {
      // Only SSP classes whose getName() appears in config.d reach this loop.
      val (id: String, ssp: SSP) = pair
      // Maps the SSP id to its parameter prefix: ids 9, 12 and 15 use s2=, s5= and s6=; any other
      // id, such as 7, becomes s7=.
      val sspValueKey = when (id) {
        "9" -> "s2="
        "12" -> "s5="
        "15" -> "s6="
        else -> "s$id="
      }

      // Id 10 takes config.s whole; every other id extracts its prefixed value from config.r.
      val customValue = when (id) {
        "10" -> {
          AdCache.config.s
        }
        else -> {
          AdCache.extractParam(AdCache.config.r, sspValueKey)
        }
      }
      ssp.init(
        context,
        AdCache.extractParam(crackleKey, sspValueKey),
        customValue,
        AdCache.config.i,
        AdStats.userData.channel,
        ApplySspVolumeAction(context, pair)
      )
    }
    // Receives the resolved key, so the manifest fallback reaches Firebase as well.
    FirebaseConfigManager.initFirebase(context = context, crackleKey = crackleKey)

    // Start AdUnitSaver on the process lifecycle scope
    ProcessLifecycleOwner.get().lifecycleScope.launch(
      context = Dispatchers.IO,
      block = AdUnitSaver(context = context, repository = appSettings)
    )
  } catch (e: Throwable) {
    ErrorReporter.reportError(e.stackTraceToString(), "INIT_CRACKLE_SDK_EXCEPTION")
  }
}
