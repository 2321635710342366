package app.ads2

import callbacks.PaidEventCallback

/** Hands a paid event's value in micros (millionths of the currency unit) to the revenue callback. */
internal object PaidEventReporter {

    fun reportPaidEvent(valueMicros: Long, microsPerUnit: Int, paidEventCallback: PaidEventCallback) {
        paidEventCallback(valueMicros.toDouble() / microsPerUnit)
    }
}
