/*
 * Reads the advertising ID through Play services, stores it in DeviceInfo.gaid and returns it; a
 * null ID or any thrown error yields an empty string.
 */
package ad.cache

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import tech.jalvalor.core_sdk.core.DeviceInfo

suspend fun Context.getAdvertisingId(): String {
    return try {
        val info = AdvertisingIdClient.getAdvertisingIdInfo(this)
        // This line runs only if the lookup did not throw, so a failed lookup leaves
        // DeviceInfo.gaid unchanged.
        DeviceInfo.gaid = info.id ?: ""
        info.id ?: ""
    } catch (e: Throwable) {
        ""
    }
}
