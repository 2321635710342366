package app.ads

import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import callbacks.ImpressionCallback

class AppOpenAdLoader2(
    receiver: CrackleAppOpenAd,
) : ImpressionCallback {
    private val receiver = receiver
    /**
     * The receiver's fields are read when invoke runs, so later changes to them are used.
     */
    override fun invoke() {
        AppOpenAdLoader.loadAppOpenAd(
            receiver.context,
            receiver.config,
            System.currentTimeMillis().toString(),
            receiver.listener,
            receiver.price,
        )
    }
}
