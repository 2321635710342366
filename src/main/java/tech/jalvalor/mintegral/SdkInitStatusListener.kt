/*
 * Listens for SDK initialization. On success it sets the shared flag and then runs the callbacks
 * queued in AdConfig.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS5
import com.mbridge.msdk.out.SDKInitStatusListener
import tech.jalvalor.core_sdk.core.MediationManager
import app.reward.AdConfig
import app.reward.ReportSender
import java.util.concurrent.atomic.AtomicBoolean

internal class SdkInitStatusListener(
    private val flag: AtomicBoolean,
    private val retryAttempt: Int,
    private val appKey: String,
    private val adapter: ZZS5
) : SDKInitStatusListener {
    override fun onInitSuccess() {
        flag.set(true)
        // map is used only to call each callback in list order, and the results are discarded.
        AdConfig.initCallbacks.map { it.invoke() }
    }

    override fun onInitFail(errorMsg: String) {
        // Only report once the retries are used up
        if (retryAttempt >= 5) {
            val msg =
                "init:errorMessage=$errorMsg&appKey=$appKey&pubKey=${AdConfig.pubKey}&retryAttempt=$retryAttempt"
            ReportSender.send(
                adapter, ReportSender.append(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0", MediationManager, msg
            )
        }
    }
}
