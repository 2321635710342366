package ad.cache

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient

suspend fun Context.getAdvertisingId(): String {
    // getAdvertisingIdInfo blocks, so this must not run on the main thread; any failure or missing
    // id yields "".
    return try {
        val info = AdvertisingIdClient.getAdvertisingIdInfo(this)
        info.id ?: ""
    } catch (e: Throwable) {
        ""
    }
}
