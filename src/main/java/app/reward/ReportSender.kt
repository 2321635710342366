package app.reward

import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Adapter reports: the query prefix "ssp=s<name><suffix>", then a report of message with the
 * prefix, the SDK version and the adapter suffix through MediationManager.reportSspException.
 */
object ReportSender {
    fun append(ssp: SSP, sb: StringBuilder, suffix: String): StringBuilder = sb.append(ssp.getName()).append(suffix)

    fun send(ssp: SSP, sb: StringBuilder, suffix: String, manager: MediationManager, message: String) {
        manager.reportSspException(message, sb.append(ssp.getSdkVersion()).append(suffix).toString())
    }
}
