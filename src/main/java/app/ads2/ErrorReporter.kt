package app.ads2

import com.google.android.gms.ads.MobileAds
import tech.jalvalor.core_sdk.core.MediationManager

/** Reports a Google adapter's error: the tag gets the Google SDK version and the adapter version. */
internal object ErrorReporter {

    fun reportError(tag: StringBuilder, adapterVersion: String, mediationManager: MediationManager, message: String) {
        mediationManager.reportSspException(message, tag.append(MobileAds.getVersion()).append(adapterVersion).toString())
    }
}
