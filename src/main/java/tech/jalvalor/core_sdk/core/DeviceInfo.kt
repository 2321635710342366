package tech.jalvalor.core_sdk.core

/** The device's Google advertising id as the SDK last read it (getAdvertisingId); "" until then. */
object DeviceInfo {
    @Volatile
    var gaid: String = ""
}
