package app.ads2

import tech.jalvalor.core_sdk.ssp.SSP

/** Builds the tag of an adapter's error report: "ssp=s<name>&core=1.2.4&sv=" … */
internal object LogMessageBuilder {

    fun appendSspName(ssp: SSP, builder: StringBuilder, text: String): StringBuilder =
        builder.append(ssp.getName()).append(text)
}
