/*
 * Supplies fallback ad settings: defaultConfig builds an SdkConfig whose ad-unit list holds
 * seventeen fixed AdUnitInfo entries, one per AdFormat variant, each pairing the format's type
 * string with a name and a unit path. The list is a CopyOnWriteArrayList inside
 * CopyOnWriteListWrapper, so it can be read while other threads change it. randomAlphanumeric
 * returns a random ten-character string, and the Context.dataStore extension opens the preferences
 * store named sdk_prefs.
 */
package ad.cache

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import java.util.concurrent.CopyOnWriteArrayList
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.SdkConfig

/**
 * Each of the 10 characters is drawn independently from 62 symbols, repeats allowed, so the length
 * is always 10.
 */
fun randomAlphanumeric(): String {
    // Adding the three CharRanges yields one List<Char> of 26 + 26 + 10 = 62 entries.
    val chars = ('a'..'z') + ('A'..'Z') + ('0'..'9')
    return (1..10).map { chars.random() }.joinToString("")
}

/** Fallback configuration with one placeholder ad unit per ad format. */
fun defaultConfig(): SdkConfig {
    val randomAppOpen = AdUnitInfo(
        AdFormat.AO.type,
        "DefaultAppOpen",
        "/YOUR_NETWORK_CODE/default/APO_9999_9999_1"
    )
    val randomInterstitial = AdUnitInfo(
        AdFormat.I.type,
        "DefaultInterstitial",
        "/YOUR_NETWORK_CODE/default/INT_9999_9999_1"
    )
    val randomRewardedVideo = AdUnitInfo(
        AdFormat.R.type,
        "DefaultRewardedVideo",
        "/YOUR_NETWORK_CODE/default/RWD_9999_9999_1"
    )
    val randomRewardedInterstitial = AdUnitInfo(
        AdFormat.RI.type,
        "DefaultRewardedInterstitial",
        "/YOUR_NETWORK_CODE/default/RWI_9999_9999_1"
    )
    val randomNative = AdUnitInfo(
        AdFormat.N.type,
        "DefaultNative",
        "/YOUR_NETWORK_CODE/default/NAT_0001_0001_1"
    )
    val defaultBanner = AdUnitInfo(
        AdFormat.B().type,
        "DefaultBanner",
        "/YOUR_NETWORK_CODE/default/BAN_0050_0320_1"
    )
    val defaultLargeBanner = AdUnitInfo(
        AdFormat.LB().type,
        "DefaultBanner",
        "/YOUR_NETWORK_CODE/default/BAN_0100_0320_1"
    )
    val defaultRectangularBanner = AdUnitInfo(
        AdFormat.RB.type,
        "DefaultBanner",
        "/YOUR_NETWORK_CODE/default/BAN_0250_0300_1"
    )
    val defaultLeederboardBanner = AdUnitInfo(
        AdFormat.LeB.type,
        "DefaultBanner",
        "/YOUR_NETWORK_CODE/default/BAN_0050_0320_1"
    )
    // AB and CB, like AU and CU below, need arguments; 0 and the empty string fill them only so
    // that type can be read, since AdUnitInfo receives just that string.
    val defaultAdaptiveBanner = AdUnitInfo(
        AdFormat.AB(0, "").type,
        "DefaultBanner",
        "/YOUR_NETWORK_CODE/default/ADP_0001_0001_1"
    )
    val defaultCustomBanner = AdUnitInfo(
        AdFormat.CB(0, 0).type,
        "DefaultBanner",
        "/YOUR_NETWORK_CODE/default/CUS_0001_0001_1"
    )
    val randomUnifiedBanner = AdUnitInfo(
        AdFormat.U().type,
        "DefaultBanner",
        "/YOUR_NETWORK_CODE/default/BAN_0050_0320_1"
    )
    val randomLargeUnifiedBanner = AdUnitInfo(
        AdFormat.LU().type,
        "DefaultBanner",
        "/YOUR_NETWORK_CODE/default/BAN_0100_0320_1"
    )
    val randomRectangularUnifiedBanner = AdUnitInfo(
        AdFormat.RU.type,
        "DefaultBanner",
        "/YOUR_NETWORK_CODE/default/BAN_0250_0300_1"
    )
    val randomLeederboardUnifiedBanner = AdUnitInfo(
        AdFormat.LeU.type,
        "DefaultBanner",
        "/YOUR_NETWORK_CODE/default/BAN_0050_0320_1"
    )
    val randomAdaptiveUnifiedBanner = AdUnitInfo(
        AdFormat.AU(0, "").type,
        "DefaultBanner",
        "/YOUR_NETWORK_CODE/default/ADP_0001_0001_1"
    )
    val randomCustomUnifiedBanner = AdUnitInfo(
        AdFormat.CU(0, 0).type,
        "DefaultBanner",
        "/YOUR_NETWORK_CODE/default/CUS_0001_0001_1"
    )

    // Entries keep this order, app open first and custom unified banner last; later writes copy
    // the backing array rather than disturbing readers.
    val defaultConfig = CopyOnWriteArrayList(
        listOf(
            randomAppOpen,
            randomInterstitial,
            randomRewardedVideo,
            randomRewardedInterstitial,
            randomNative,
            defaultBanner,
            defaultLargeBanner,
            defaultRectangularBanner,
            defaultLeederboardBanner,
            defaultAdaptiveBanner,
            defaultCustomBanner,
            randomUnifiedBanner,
            randomLargeUnifiedBanner,
            randomRectangularUnifiedBanner,
            randomLeederboardUnifiedBanner,
            randomAdaptiveUnifiedBanner,
            randomCustomUnifiedBanner
        )
    )

    // Only b is set; any other SdkConfig parameters keep their defaults.
    return SdkConfig(
        b = CopyOnWriteListWrapper(defaultConfig)
    )
}

/**
 * The delegate creates the DataStore lazily on first access and returns that same instance
 * afterwards.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "sdk_prefs")
